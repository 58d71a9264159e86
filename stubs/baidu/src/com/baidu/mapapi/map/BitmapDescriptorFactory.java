// Stand-in for the Baidu map SDK's BitmapDescriptorFactory (not served by any registry): loads nothing; see README.
package com.baidu.mapapi.map;

public class BitmapDescriptorFactory {
    public static BitmapDescriptor fromAsset(String assetName) {
        return new BitmapDescriptor(assetName);
    }
}
