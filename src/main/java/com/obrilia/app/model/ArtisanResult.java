/*
 * Wraps the detail response: the fav and like flags plus an ArtisanDetail and an ArtisanStatResult
 * parsed from nested objects.
 */
package com.obrilia.app.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 工匠详情（签约师傅详情接口返回）
 * 
 */
public class ArtisanResult {

	public ArtisanDetail artisanDetail;

	public ArtisanStatResult artisanStatResult;

	public boolean isFav;
	public boolean isLike;

	public ArtisanResult(JSONObject result) {
		try {
			isFav = result.optBoolean("fav", false);
			isLike = result.optBoolean("like", false);
			// A missing "artisan" object throws before either field is set, leaving both null; a
			// missing stats object leaves only artisanStatResult null.
			artisanDetail = new ArtisanDetail(result.getJSONObject("artisan"));
			artisanStatResult = new ArtisanStatResult(result.getJSONObject("artisanStatResult"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Requires artisanDetail to be non-null; caches the space-joined region names in that detail
	 * object.
	 */
	public String getRegions() {
		if (artisanDetail.regionsStr == null) {
			int length = artisanDetail.regions == null ? 0 : artisanDetail.regions.length;
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < length; i++) {
				sb.append(artisanDetail.regions[i]).append(" ");
			}
			artisanDetail.regionsStr = sb.toString();
		}

		return artisanDetail.regionsStr;
	}
}
