/*
 * Stand-in for the Baidu location SDK: the receiver of location fixes; written from this app's
 * calls (BaiduLocationService).
 */
package com.baidu.location;

public interface BDLocationListener {

	/**
	 * Called on the main thread with each fix.
	 */
	void onReceiveLocation(BDLocation location);
}
