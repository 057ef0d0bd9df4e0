/*
 * Stand-in for the Baidu location SDK: the options of a LocationClient, only those this app's
 * BaiduLocationService sets; written from this app's calls.
 */
package com.baidu.location;

import android.location.LocationManager;

public class LocationClientOption {

	/**
	 * How a fix is taken: the Android location providers asked for it.
	 */
	public enum LocationMode {
		/** Satellite and network fixes, whichever comes. */
		Hight_Accuracy(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER);

		final String[] providers;

		LocationMode(String... providers) {
			this.providers = providers;
		}
	}

	LocationMode mLocationMode = LocationMode.Hight_Accuracy;
	int mScanSpan;
	boolean mIsNeedAddress;

	public void setLocationMode(LocationMode mode) {
		mLocationMode = mode;
	}

	/**
	 * Coordinates are handed on as Android's location providers give them; no conversion is done.
	 */
	public void setCoorType(String coorType) {
	}

	/**
	 * Milliseconds between location updates once the client is started.
	 */
	public void setScanSpan(int scanSpan) {
		mScanSpan = scanSpan;
	}

	/**
	 * Asks for the city and the address of each fix (looked up with Android's Geocoder).
	 */
	public void setIsNeedAddress(boolean isNeedAddress) {
		mIsNeedAddress = isNeedAddress;
	}

	/**
	 * Every part the Geocoder gives is kept, so the type changes nothing.
	 */
	public void setAddrType(String addrType) {
	}
}
