/*
 * Builds a user's profile from a JSON object whose top-level fields may be overridden or completed
 * by a nested artisan object, and carries it between Android components as a Parcelable.
 * writeToParcel and CREATOR.createFromParcel must write and read the same fields in the same
 * order. The update methods apply edited key/value pairs to the matching fields.
 */
package com.obrilia.app.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo implements Parcelable {

	public static final Parcelable.Creator<UserInfo> CREATOR = new Parcelable.Creator<UserInfo>() {
		public UserInfo createFromParcel(Parcel source) {
			UserInfo u = new UserInfo();
			u.name = source.readString();
			u.pic = source.readString();
			u.phone = source.readString();
			u.sex = source.readInt();
			u.age = source.readInt();
			u.workage = source.readInt();
			// Both array lengths come before either array, matching writeToParcel, so the reader
			// can allocate the arrays first.
			final int jobTypesLength = source.readInt();
			final int regionsLength = source.readInt();
			u.jobTypes = new String[jobTypesLength];
			u.regions = new String[regionsLength];
			// A zero count means the writer sent no array, so nothing is read; a null array
			// therefore comes back as an empty array, not null.
			if (jobTypesLength != 0) {
				source.readStringArray(u.jobTypes);
			}
			if (regionsLength != 0) {
				source.readStringArray(u.regions);
			}
			u.province = source.readString();
			u.mobileNum = source.readString();
			u.desc = source.readString();
			u.id = source.readString();
			u.address = source.readString();

			return u;
		}

		public UserInfo[] newArray(int size) {
			return null;
		}
	};

	public String name;

	public String id;

	public String pic;
	public String phone;
	public int sex;
	public String address;

	public int age;
	public int workage;
	public String[] jobTypes;
	public String[] regions;
	public String province;

	public String mobileNum;
	public String desc;

	public UserInfo() {
	}

	public UserInfo(JSONObject json) {
		JSONObject artisan = json.optJSONObject("artisan");
		// Top-level keys win: name is nick if present, else the artisan's name, else null; sex
		// falls back the same way and finally to 1, meaning male.
		name = json.has("nick") ? json.optString("nick") : artisan != null ? artisan.optString("name") : null;
		pic = json.has("pic") ? json.optString("pic") : artisan != null ? artisan.optString("pic") : null;
		phone = json.has("phone") ? json.optString("phone") : artisan != null ? artisan.optString("phone") : null;
		sex = json.has("sex") ? json.optInt("sex") : artisan != null ? artisan.optInt("sex") : 1;
		if (artisan != null) {
			// When an artisan object exists, its pic and, further down, its phone replace any
			// top-level values, becoming empty strings if the artisan lacks them.
			pic = artisan.optString("pic");
			// Separate try blocks let province, job types and regions fail independently; a
			// failure in one block does not stop the others or the fields after them.
			try {
				province = artisan.optJSONObject("province") != null ? artisan.optJSONObject("province").getString("name") : null;
			} catch (JSONException e) {
				e.printStackTrace();
			}

			try {
				JSONArray jobtypes = artisan.optJSONArray("jobTypes");
				if (jobtypes != null && jobtypes.length() > 0) {
					final int length = jobtypes.length();
					jobTypes = new String[length];
					for (int i = 0; i < length; i++) {
						jobTypes[i] = (jobtypes.getJSONObject(i).getString("name"));
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			try {
				JSONArray regionsArray = artisan.optJSONArray("regions");
				if (regionsArray != null && regionsArray.length() > 0) {
					final int length = regionsArray.length();
					regions = new String[length];
					for (int i = 0; i < length; i++) {
						regions[i] = (regionsArray.getJSONObject(i).getString("name"));
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			age = artisan.optInt("age", 0);
			workage = artisan.optInt("workAge", 0);
			phone = artisan.optString("phone");
			mobileNum = artisan.optString("mobileNum");
			desc = artisan.optString("desc");
			address = artisan.optString("address");
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(name);
		dest.writeString(pic);
		dest.writeString(phone);
		dest.writeInt(sex);
		dest.writeInt(age);
		dest.writeInt(workage);
		// Lengths are written even for null arrays, as 0, so the reader always knows how many
		// strings follow.
		dest.writeInt(jobTypes != null ? jobTypes.length : 0);
		dest.writeInt(regions != null ? regions.length : 0);
		if (jobTypes != null) {
			dest.writeStringArray(jobTypes);
		}
		if (regions != null) {
			dest.writeStringArray(regions);
		}
		dest.writeString(province);
		dest.writeString(mobileNum);
		dest.writeString(desc);
		dest.writeString(id);
		dest.writeString(address);
	}

	public boolean isMale() {
		return sex == 1;
	}

	/**
	 * Unknown keys are ignored; "sex" must be a decimal integer or Integer.parseInt throws
	 * NumberFormatException.
	 */
	public void update(String key, String value) {
		if ("nick".equals(key)) {
			name = value;
		} else if ("mobileNum".equals(key)) {
			mobileNum = value;
		} else if ("phone".equals(key)) {
			phone = value;
		} else if ("desc".equals(key)) {
			desc = value;
		} else if ("address".equals(key)) {
			address = value;
		} else if ("sex".equals(key)) {
			sex = Integer.parseInt(value);
		} else if ("pic".equals(key)) {
			pic = value;
		}
	}

	/**
	 * A null list does nothing; pairs apply in list order, so a repeated key keeps its last value.
	 */
	public void update(List<NameValuePair> newinfos) {
		if (newinfos != null) {
			String name, value;
			for (NameValuePair nvp : newinfos) {
				name = nvp.getName();
				value = nvp.getValue();
				update(name, value);
			}
		}
	}
}
