/*
 * Parses a category entry, mapping title to name, pic to iconurl and pos to index; compareTo
 * orders ascending by index, so sorting puts lower positions first.
 */
package com.obrilia.app.model;

import org.json.JSONObject;

public class Category implements Comparable<Category> {
	public String url;
	public String name;
	public String iconurl;

	public int index;

	public Category(JSONObject json) {
		url = json.optString("url");
		name = json.optString("title");
		iconurl = json.optString("pic");
		index = json.optInt("pos", 0);
	}

	@Override
	public int compareTo(Category another) {
		if (another.index > this.index) {
			return -1;
		} else if (another.index < this.index) {
			return 1;
		}
		return 0;
	}
}
