// Stand-in for the Baidu map SDK's BaiduMap (not served by any registry): records what it is given, draws nothing; see README.
package com.baidu.mapapi.map;

import java.util.ArrayList;
import java.util.List;

public class BaiduMap {
    public static final int MAP_TYPE_NORMAL = 1;

    public final List<OverlayOptions> overlays = new ArrayList<OverlayOptions>();
    public int mapType;
    public boolean myLocationEnabled;
    public MapStatusUpdate mapStatus;

    BaiduMap() {
    }

    public void setMyLocationEnabled(boolean enabled) {
        this.myLocationEnabled = enabled;
    }

    public void clear() {
        overlays.clear();
    }

    public void setMapType(int type) {
        this.mapType = type;
    }

    public void setMapStatus(MapStatusUpdate update) {
        this.mapStatus = update;
    }

    public void addOverlay(OverlayOptions options) {
        overlays.add(options);
    }
}
