// Stand-in for the Baidu map SDK's MapStatusUpdate (not served by any registry): holds a zoom or a target, the other null; see README.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public class MapStatusUpdate {
    public final Float zoom;
    public final LatLng target;

    MapStatusUpdate(Float zoom, LatLng target) {
        this.zoom = zoom;
        this.target = target;
    }
}
