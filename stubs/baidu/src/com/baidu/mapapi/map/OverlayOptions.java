// Stand-in for the Baidu map SDK's OverlayOptions (not served by any registry): common type of the option builders; see README.
package com.baidu.mapapi.map;

public abstract class OverlayOptions {
}
