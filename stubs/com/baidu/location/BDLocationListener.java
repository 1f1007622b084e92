// Stand-in for the location service SDK (not rebuilt here): the listener that LocationClient calls.
package com.baidu.location;

public interface BDLocationListener {
	void onReceiveLocation(BDLocation location);
}
