/*
 * Parses a home banner's position, link and image; compareTo sorts banners ascending by pos, with
 * a missing pos read as 0.
 */
package com.obrilia.app.model;

import org.json.JSONObject;

public class MainBanner implements Comparable<MainBanner> {
	public int pos;
	public String url;
	public String pic;

	public MainBanner(JSONObject banner) {
		pos = banner.optInt("pos");
		url = banner.optString("url");
		pic = banner.optString("pic");
	}

	@Override
	public int compareTo(MainBanner another) {
		if (another.pos > this.pos) {
			return -1;
		} else if (another.pos < this.pos) {
			return 1;
		}
		return 0;
	}
}
