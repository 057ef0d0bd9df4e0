/*
 * Holds star, like and favourite counts read from a stats JSON object, each defaulting to 0 when
 * absent.
 */
package com.obrilia.app.model;

import org.json.JSONObject;

/**
 * 签约师傅统计信息
 * 
 */
public class ArtisanStatResult {

	public int star;
	public int likeCount;
	public int favCount;

	public ArtisanStatResult(JSONObject statResult) {
		star = statResult.optInt("star", 0);
		likeCount = statResult.optInt("likeCount", 0);
		favCount = statResult.optInt("favCount", 0);
	}
}
