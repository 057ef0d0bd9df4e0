/*
 * Parses one review JSON object into fields, splitting the picture list and formatting the create
 * and update timestamps into strings through DateUtil.
 */
package com.obrilia.app.model;

import com.quasadex.app.utils.DateUtil;

import org.json.JSONObject;

public class Comment {

	public double price;
	public int star;
	public String upic;
	public String[] pics;
	public String aname;
	public String uname;
	public long updateTime;
	public String updateTimeString;
	public long createTime;
	public String createTimeString;
	public int aid;
	public int uid;
	public String content;
	public int rid;

	public Comment(JSONObject json) {
		price = json.optDouble("price", 0);
		star = json.optInt("star", 0);
		upic = json.optString("upic");
		// comma-separated picture list
		String pic = json.optString("pic");
		pics = null;
		// An empty pic value leaves pics null, while "a.jpg,b.jpg" yields two entries.
		if (pic != null && pic.length() > 0) {
			pics = pic.split(",");
		}
		aname = json.optString("aname");
		uname = json.optString("uname");
		// Absent timestamps read as 0, and that 0 is still passed to DateUtil.
		updateTime = json.optLong("updateTime");
		createTime = json.optLong("createTime");

		updateTimeString = DateUtil.getUpdateTimeString(updateTime);
		createTimeString = DateUtil.getUpdateTimeString(createTime);

		aid = json.optInt("aid");
		uid = json.optInt("uid");
		content = json.optString("content");
		rid = json.optInt("rid");
	}

}
