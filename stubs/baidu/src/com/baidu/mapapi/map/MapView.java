// Stand-in for the Baidu map SDK's MapView (not served by any registry): a plain View; see README.
package com.baidu.mapapi.map;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class MapView extends View {
    private final BaiduMap map = new BaiduMap();

    public MapView(Context context) {
        super(context);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BaiduMap getMap() {
        return map;
    }

    // The map's own lifecycle: a plain View holds nothing to pause or release.
    public void onPause() {
    }

    public void onResume() {
    }

    public void onDestroy() {
    }
}
