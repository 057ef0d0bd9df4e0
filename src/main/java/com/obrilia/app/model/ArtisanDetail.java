/*
 * Parses the full craftsman profile JSON into public fields, adding like and favourite counts,
 * price, phone and description to the basic fields; nested province, jobTypes and regions objects
 * are reduced to their name strings. regionsStr is never filled here; ArtisanResult.getRegions
 * builds and caches it.
 */
package com.obrilia.app.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ArtisanDetail {

	public String name;

	public int star;
	public int likeCount;
	public int favCount;
	public String pic;

	public int age;
	public int workAge;
	public int sex;
	public String province;
	public String aid;

	public String mobileNum;

	public String[] jobTypes; // 工种
	public String[] regions;// 区域
	public String phone;

	public String desc;

	public String price;

	public String regionsStr;

	public ArtisanDetail() {
	}

	/**
	 * All parsing shares one try block, so a JSONException, such as a jobTypes or regions entry
	 * without a name, skips every later field, including phone, mobileNum and desc.
	 */
	public ArtisanDetail(JSONObject artisan) {
		try {
			aid = artisan.optString("aid");

			star = artisan.optInt("star", 0);
			likeCount = artisan.optInt("likeCount", 0);
			favCount = artisan.optInt("favCount", 0);
			// Unlike the other strings, an absent price stays null rather than becoming an empty
			// string.
			price = artisan.optString("price", null);
			name = artisan.optString("name");
			age = artisan.optInt("age", 0);
			workAge = artisan.optInt("workAge", 0);
			sex = artisan.optInt("sex", 1);

			pic = artisan.optString("pic");

			province = artisan.optJSONObject("province") != null ? artisan.getJSONObject("province").getString("name") : null;

			JSONArray jobtypes = artisan.optJSONArray("jobTypes");
			// An absent or empty array leaves the field null.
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
			phone = artisan.optString("phone");
			mobileNum = artisan.optString("mobileNum");
			desc = artisan.optString("desc");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public boolean isMale() {
		return sex == 1;
	}

}
