// Stand-in for the Baidu map SDK's SDKInitializer (not served by any registry): initialize does nothing; see README.
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {
    public static void initialize(Context context) {
    }
}
