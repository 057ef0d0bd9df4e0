/*
 * Builds a craftsman record from a server JSON object, flattening the nested province, jobTypes
 * and regions objects to their name strings; getRegions joins the region names once and caches
 * them in regionsStr.
 */
package com.obrilia.app.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Artisan {

	public String name;

	public int star;
	public String pic;

	public int age;
	public int workAge;
	public int sex;
	public String province;
	public String aid;

	public String mobileNum;
	public double lng;
	public double lat;

	public String[] jobTypes; // 工种
	public String[] regions;// 区域
	public String regionsStr;

	public Artisan() {
	}

	/**
	 * One try block covers every step, so a JSONException from a nested getString or getJSONObject
	 * leaves all later fields, such as mobileNum and the coordinates, at their Java defaults.
	 */
	public Artisan(JSONObject artisan) {
		try {
			aid = artisan.optString("aid");

			star = artisan.optInt("star", 0);
			name = artisan.optString("name");
			age = artisan.optInt("age", 0);
			workAge = artisan.optInt("workAge", 0);
			// A missing sex defaults to 1, which isMale treats as male.
			sex = artisan.optInt("sex", 1);

			pic = artisan.optString("pic");

			province = artisan.optJSONObject("province") != null ? artisan.optJSONObject("province").getString("name") : null;

			JSONArray jobtypes = artisan.optJSONArray("jobTypes");
			if (jobtypes != null && jobtypes.length() > 0) {
				final int length = jobtypes.length();
				jobTypes = new String[length];
				for (int i = 0; i < length; i++) {
					jobTypes[i] = (jobtypes.getJSONObject(i).getString("name"));
				}
			}
			JSONArray regionsArray = artisan.optJSONArray("regions");
			if (regionsArray != null && regionsArray.length() > 0) {
				final int length = regionsArray.length();
				regions = new String[length];
				for (int i = 0; i < length; i++) {
					regions[i] = (regionsArray.getJSONObject(i).getString("name"));
				}
			}
			mobileNum = artisan.optString("mobileNum");
			lng = artisan.optDouble("lng", 0);
			lat = artisan.optDouble("lat", 0);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public boolean isMale() {
		return sex == 1;
	}

	public String getRegions() {
		if (regionsStr == null) {
			int length = regions == null ? 0 : regions.length;
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < length; i++) {
				// Each name gets a trailing space, so regions A and B give "A B "; null regions
				// give an empty string, which is cached as well.
				sb.append(regions[i]).append(" ");
			}
			regionsStr = sb.toString();
		}

		return regionsStr;
	}

}
