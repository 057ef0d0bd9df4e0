/*
 * Keeps the list of cities the server reports as opened, the user's selected city, and listeners
 * for both. The constructor restores the selected city from the "city" preferences.
 * requestOpenedCities fetches the list with daily caching; onRequestStart empties the current list
 * and onRequestFinish refills it and hands it to each RequestOpenedCitiesListener, or hands null
 * on any failure. setSelectCity picks a city from that list, stores it and notifies each
 * CityChangedListener, so it has an effect only once the list is loaded.
 */
package com.obrilia.app.service;

import android.content.Context;
import android.content.SharedPreferences;

import com.obrilia.app.ArtisansApplication;
import com.obrilia.app.Constants;
import com.quasadex.app.httpservice.HttpRequest;
import com.quasadex.app.httpservice.HttpResponseHandler;
import com.quasadex.app.httpservice.HttpServiceMsg;
import com.quasadex.app.httpservice.HttpServiceSuccessfulMsg;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CityService implements HttpResponseHandler {

	public interface RequestOpenedCitiesListener {
		void onRequestOpenedCitiesStart();

		void onRequestOpenedCitiesFinish(ArrayList<City> cities);
	}

	public interface CityChangedListener {
		void onCityChanged(City city);
	}

	private long mOpenedCityListRequestId = HttpRequest.INVALID_REQUESTID;
	private long mLocatedCityListRequestId = HttpRequest.INVALID_REQUESTID;

	private City mSelectedCity = null;
	private City mLocatedCity = null;
	private ArrayList<City> mOpenedCities = new ArrayList<City>();

	private ArrayList<RequestOpenedCitiesListener> mRequestOpenedCitiesListeners = new ArrayList<RequestOpenedCitiesListener>();
	private ArrayList<CityChangedListener> mCityChangedListeners = new ArrayList<CityChangedListener>();

	public CityService() {
		// A city is restored only when id, name, status and type are all stored; -1 (null for the
		// name) stands for missing, so a stored status or type of -1 also counts as missing.
		SharedPreferences sp_city = ArtisansApplication.INSTANCE.getApplicationContext().getSharedPreferences("city",
				Context.MODE_PRIVATE);
		int cityid = sp_city.getInt("id", -1);
		if (cityid != -1) {
			String cityname = sp_city.getString("name", null);
			int citystatus = sp_city.getInt("status", -1);
			int citytype = sp_city.getInt("type", -1);
			if (cityname != null && citystatus != -1 && citytype != -1) {
				mSelectedCity = new City(cityid, cityname, citystatus, citytype);
			}
		}
	}

	public void addRequestOpenedCitiesListener(RequestOpenedCitiesListener l) {
		if (!mRequestOpenedCitiesListeners.contains(l)) {
			mRequestOpenedCitiesListeners.add(l);
		}
	}

	public void removeRequestOpenedCitiesListener(RequestOpenedCitiesListener l) {
		mRequestOpenedCitiesListeners.remove(l);
	}

	public void addCityChangedListener(CityChangedListener l) {
		if (!mCityChangedListeners.contains(l)) {
			mCityChangedListeners.add(l);
		}
	}

	public void removeCityChangedListener(CityChangedListener l) {
		this.mCityChangedListeners.remove(l);
	}

	public void requestOpenedCities() {
		HttpRequest request = new HttpRequest.Builder().setType(HttpRequest.TYPE_GET)
				.setUrl(Constants.HOST + "/basedata/getCityList.json").setCacheTime(HttpRequest.CACHE_DAILY).build();
		mOpenedCityListRequestId = ArtisansApplication.getHttpService().execute(request, this);
	}

	public void requestLocatedCity() {

	}

	/**
	 * Looks the id up in the opened list; an id not in it, or an empty list before the first
	 * fetch, changes nothing and notifies no one. The choice is written with commit,
	 * synchronously, before listeners run.
	 */
	public void setSelectCity(int selectedcity) {
		for (City city : mOpenedCities) {
			if (city.id == selectedcity) {
				SharedPreferences sp_city = ArtisansApplication.INSTANCE.getApplicationContext().getSharedPreferences(
						"city", Context.MODE_PRIVATE);
				sp_city.edit().putInt("id", city.id).putString("name", city.name).putInt("status", city.status)
						.putInt("type", city.type).commit();
				mSelectedCity = city;
				for (CityChangedListener listener : mCityChangedListeners) {
					listener.onCityChanged(mSelectedCity);
				}
				break;
			}
		}
	}

	/**
	 * Returns the live list, the same object handed to listeners, which each fetch clears and
	 * refills.
	 */
	public ArrayList<City> getOpenedCities() {
		return mOpenedCities;
	}

	public City getSelectedCity() {
		return this.mSelectedCity;
	}

	public City getLocatedCity() {
		return this.mLocatedCity;
	}

	/**
	 * Emptied when the request starts so the new response does not append to the previous entries.
	 */
	@Override
	public void onRequestStart(long id) {
		if (id == mOpenedCityListRequestId) {
			mOpenedCities.clear();
		}
	}

	/**
	 * On code 200 each element of data.cities becomes a City built from cid, name, status and
	 * type, and listeners get the filled list before the early return. A non-200 code or a JSON
	 * error falls through to the null notification; an error midway leaves the cities parsed so
	 * far in the list.
	 */
	@Override
	public void onRequestFinish(long id, HttpServiceMsg msg) {
		if (id == mOpenedCityListRequestId) {
			JSONObject result = ((HttpServiceSuccessfulMsg) msg).result;
			try {
				int code = result.getInt("code");
				if (code == 200) {
					JSONObject data = result.getJSONObject("data");
					JSONArray cities = data.getJSONArray("cities");
					if (cities != null) {
						for (int i = 0; i < cities.length(); i++) {
							JSONObject city = cities.getJSONObject(i);
							City cityobj = new City(city.getInt("cid"), city.getString("name"), city.getInt("status"),
									city.getInt("type"));
							mOpenedCities.add(cityobj);
						}
					}
					for (RequestOpenedCitiesListener listener : mRequestOpenedCitiesListeners) {
						listener.onRequestOpenedCitiesFinish(mOpenedCities);
					}
					return;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			for (RequestOpenedCitiesListener listener : mRequestOpenedCitiesListeners) {
				listener.onRequestOpenedCitiesFinish(null);
			}
		} else if (id == mLocatedCityListRequestId) {

		}

	}

	@Override
	public void onRequestFailed(long id, HttpServiceMsg msg) {
		if (id == mOpenedCityListRequestId) {
			for (RequestOpenedCitiesListener listener : mRequestOpenedCitiesListeners) {
				listener.onRequestOpenedCitiesFinish(null);
			}
		} else if (id == mLocatedCityListRequestId) {

		}
	}

	/**
	 * Immutable value describing one city as sent by the server.
	 */
	public static class City {
		public final int id;
		public final String name;
		public final int status;
		public final int type;

		public City(int id, String name, int status, int type) {
			this.id = id;
			this.name = name;
			this.status = status;
			this.type = type;
		}

		/**
		 * Two cities are equal when id and name match; status and type are not compared.
		 */
		@Override
		public boolean equals(Object o) {
			if (o instanceof City) {
				City another = (City) o;
				if (another.id == this.id && another.name.equals(this.name)) {
					return true;
				}
			}
			return false;
		}
	}

}
