// Stand-in for the Baidu location SDK's BDLocationListener (not served by any registry): the callback interface; see README.
package com.baidu.location;

public interface BDLocationListener {
    void onReceiveLocation(BDLocation location);
}
