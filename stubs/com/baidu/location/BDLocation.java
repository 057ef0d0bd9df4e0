/*
 * Stand-in for the Baidu location SDK: one location fix as BaiduLocationService reads it; written
 * from this app's calls.
 */
package com.baidu.location;

import android.location.Address;
import android.location.Location;

public class BDLocation {

	private final double mLatitude;
	private final double mLongitude;
	private final float mRadius;
	private String mCity;
	private String mAddrStr;

	/**
	 * @param address the Geocoder's address of the fix, or null when none was looked up or found
	 */
	BDLocation(Location location, Address address) {
		mLatitude = location.getLatitude();
		mLongitude = location.getLongitude();
		mRadius = location.getAccuracy();
		if (address != null) {
			mCity = address.getLocality();
			StringBuilder addrStr = new StringBuilder();
			for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
				addrStr.append(address.getAddressLine(i));
			}
			mAddrStr = addrStr.toString();
		}
	}

	public double getLatitude() {
		return mLatitude;
	}

	public double getLongitude() {
		return mLongitude;
	}

	/**
	 * The accuracy of the fix in metres.
	 */
	public float getRadius() {
		return mRadius;
	}

	public String getCity() {
		return mCity;
	}

	public String getAddrStr() {
		return mAddrStr;
	}
}
