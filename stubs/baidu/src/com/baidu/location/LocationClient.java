// Stand-in for the Baidu location SDK's LocationClient (not served by any registry): keeps its listener and option, delivers no location; see README.
package com.baidu.location;

import android.content.Context;

public class LocationClient {
    public BDLocationListener listener;
    public LocationClientOption option;

    public LocationClient(Context context) {
    }

    public void registerLocationListener(BDLocationListener listener) {
        this.listener = listener;
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    public void start() {
    }

    public void stop() {
    }
}
