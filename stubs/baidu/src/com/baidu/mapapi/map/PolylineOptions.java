// Stand-in for the Baidu map SDK's PolylineOptions (not served by any registry): fluent setters into plain fields; see README.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;
import java.util.List;

public class PolylineOptions extends OverlayOptions {
    public List<Integer> textureIndex;
    public List<BitmapDescriptor> customTextureList;
    public boolean dottedLine;
    public int color;
    public int width;
    public List<LatLng> points;

    public PolylineOptions textureIndex(List<Integer> textureIndex) {
        this.textureIndex = textureIndex;
        return this;
    }

    public PolylineOptions customTextureList(List<BitmapDescriptor> customTextureList) {
        this.customTextureList = customTextureList;
        return this;
    }

    public PolylineOptions dottedLine(boolean dottedLine) {
        this.dottedLine = dottedLine;
        return this;
    }

    public PolylineOptions color(int color) {
        this.color = color;
        return this;
    }

    public PolylineOptions width(int width) {
        this.width = width;
        return this;
    }

    /**
     * Keeps the given list with no check; the SDK's points rejects a null list or one with fewer
     * than two points.
     */
    public PolylineOptions points(List<LatLng> points) {
        this.points = points;
        return this;
    }
}
