// Stand-in for the Baidu location SDK's BDLocation (not served by any registry): an empty value type; see README.
package com.baidu.location;

public class BDLocation {
}
