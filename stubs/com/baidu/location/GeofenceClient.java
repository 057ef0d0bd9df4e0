/*
 * Stand-in for the Baidu location SDK: only the geofence listener BaiduLocationService implements;
 * written from this app's calls. No geofence is ever set, so nothing calls it.
 */
package com.baidu.location;

public class GeofenceClient {

	public interface OnGeofenceTriggerListener {

		void onGeofenceTrigger(String geofenceId);

		void onGeofenceExit(String geofenceId);
	}
}
