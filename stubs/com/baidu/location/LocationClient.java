/*
 * Stand-in for the Baidu location SDK: the location client, handing on to Android's
 * LocationManager for the fix; written from this app's calls (BaiduLocationService).
 */
package com.baidu.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class LocationClient {

	private static final String TAG = "LocationClient";

	private final Context mContext;
	private final LocationManager mLocationManager;
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	private final List<BDLocationListener> mListeners = new ArrayList<BDLocationListener>();
	private LocationClientOption mOption = new LocationClientOption();

	private final LocationListener mUpdateListener = new LocationListener() {

		@Override
		public void onLocationChanged(Location location) {
			deliver(toBDLocation(location));
		}
	};

	public LocationClient(Context context) {
		mContext = context;
		mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public void registerLocationListener(BDLocationListener listener) {
		mListeners.add(listener);
	}

	public void setLocOption(LocationClientOption option) {
		mOption = option;
	}

	/**
	 * The newest fix Android already has from the mode's providers, or null when there is none.
	 */
	public BDLocation getLastKnownLocation() {
		Location last = lastKnownLocation();
		return last == null ? null : toBDLocation(last);
	}

	/**
	 * Hands the last known fix to the listeners first, then asks for updates every scan span.
	 * Listeners are called on the main thread.
	 */
	public void start() {
		final Location last = lastKnownLocation();
		if (last != null) {
			mMainHandler.post(new Runnable() {

				@Override
				public void run() {
					deliver(toBDLocation(last));
				}
			});
		}
		// Baidu's client takes a single fix when the scan span is under 1000 ms. This stub instead
		// asks Android for repeating updates at the span as given, even 0.
		for (String provider : mOption.mLocationMode.providers) {
			if (mLocationManager.getAllProviders().contains(provider)) {
				mLocationManager.requestLocationUpdates(provider, mOption.mScanSpan, 0, mUpdateListener,
						Looper.getMainLooper());
			}
		}
	}

	public void stop() {
		mMainHandler.removeCallbacksAndMessages(null);
		mLocationManager.removeUpdates(mUpdateListener);
	}

	private Location lastKnownLocation() {
		Location newest = null;
		for (String provider : mOption.mLocationMode.providers) {
			Location location = mLocationManager.getLastKnownLocation(provider);
			if (location != null && (newest == null || location.getTime() > newest.getTime())) {
				newest = location;
			}
		}
		return newest;
	}

	private BDLocation toBDLocation(Location location) {
		Address address = null;
		// Baidu's client gets the address from Baidu's own service. Here Android's Geocoder looks
		// it up with a blocking call, on the main thread that delivers the fix.
		if (mOption.mIsNeedAddress && Geocoder.isPresent()) {
			try {
				List<Address> addresses = new Geocoder(mContext).getFromLocation(location.getLatitude(),
						location.getLongitude(), 1);
				if (addresses != null && !addresses.isEmpty()) {
					address = addresses.get(0);
				}
			} catch (IOException e) {
				Log.w(TAG, "no address for " + location, e);
			}
		}
		return new BDLocation(location, address);
	}

	private void deliver(BDLocation location) {
		for (BDLocationListener listener : mListeners) {
			listener.onReceiveLocation(location);
		}
	}
}
