// Stand-in for the Baidu map SDK's BitmapDescriptor (not served by any registry): holds the asset name only; see README.
package com.baidu.mapapi.map;

public class BitmapDescriptor {
    public final String assetName;

    BitmapDescriptor(String assetName) {
        this.assetName = assetName;
    }
}
