/*
 * Adapts the Baidu location SDK to the app's LocationService base class. The constructor sets up a
 * LocationClient and seeds the base class with the SDK's last known fix. start and stop switch
 * periodic locating on and off, and each fix the SDK delivers is copied into a
 * LocationService.Location and passed to onLocationReceived.
 */
package com.obrilia.app.service;

import android.content.Context;
import android.util.Log;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.GeofenceClient;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.quasadex.app.location.LocationService;

public class BaiduLocationService extends LocationService implements BDLocationListener,
		GeofenceClient.OnGeofenceTriggerListener {

	private static final boolean DEBUG = true;

	private static final String TAG = "BaiduLocationService";

	private LocationClient mLocationClient;

	public BaiduLocationService(Context context) {
		super(context);
		if (DEBUG) {
			Log.d(TAG, "initialize Baidu Location Service");
		}
		mLocationClient = new LocationClient(context);
		// Registering before start ensures every fix the client produces reaches
		// onReceiveLocation.
		mLocationClient.registerLocationListener(this);
		LocationClientOption option = new LocationClientOption();
		option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
		// Coordinates are requested in the gcj02 system.
		option.setCoorType("gcj02");
		// While started, a fix is requested every 30000 ms, that is every 30 seconds; address
		// lookup is on so fixes carry a city and address string.
		option.setScanSpan(30000);
		option.setIsNeedAddress(true);
		option.setAddrType("all");
		mLocationClient.setLocOption(option);

		// Seeds the base class so a position is available before the first fix arrives; only
		// coordinates, radius and city are copied, not the address.
		BDLocation lastBDLocation = mLocationClient.getLastKnownLocation();
		if (lastBDLocation != null) {
			LocationService.Location location = new LocationService.Location(lastBDLocation.getLatitude(),
					lastBDLocation.getLongitude());
			location.radius = lastBDLocation.getRadius();
			location.city = lastBDLocation.getCity();
			this.setLastLocation(location);
		}

	}

	@Override
	public void onGeofenceExit(String arg0) {

	}

	@Override
	public void onGeofenceTrigger(String arg0) {

	}

	@Override
	public void onReceiveLocation(BDLocation bdLocation) {
		// Copies latitude, longitude, accuracy radius, city and the full address string, then
		// hands the result to the base class.
		LocationService.Location location = new LocationService.Location(bdLocation.getLatitude(), bdLocation.getLongitude());
		location.radius = bdLocation.getRadius();
		location.city = bdLocation.getCity();
		location.address = bdLocation.getAddrStr();
		if (DEBUG) {
			Log.d(TAG, "receive location " + location);
		}
		onLocationReceived(location);
	}

	@Override
	public void start() {
		if (DEBUG) {
			Log.d(TAG, "start to locate");
		}
		mLocationClient.start();
	}

	@Override
	public void stop() {
		if (DEBUG) {
			Log.d(TAG, "stop locating");
		}
		mLocationClient.stop();
	}

}
