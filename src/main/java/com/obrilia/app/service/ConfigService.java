/*
 * Fetches the app configuration from the server and serves typed lookups from it. fetchConfigs
 * sends an uncached GET; on code 200 the string at data.config is itself parsed as JSON and kept.
 * The getters read keys from that object and return null, 0 or false when nothing is loaded yet or
 * the key is missing or of another type.
 */
package com.obrilia.app.service;

import com.obrilia.app.ArtisansApplication;
import com.obrilia.app.Constants;
import com.quasadex.app.httpservice.HttpRequest;
import com.quasadex.app.httpservice.HttpResponseHandler;
import com.quasadex.app.httpservice.HttpServiceMsg;
import com.quasadex.app.httpservice.HttpServiceSuccessfulMsg;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfigService implements HttpResponseHandler {

	private boolean fetched = false;

	private JSONObject config = null;

	public void fetchConfigs() {
		HttpRequest request = new HttpRequest.Builder().setType(HttpRequest.TYPE_GET)
				.setUrl(Constants.HOST + "/basedata/getAppConfig.json").setCacheTime(HttpRequest.CACHE_NEVER).build();
		ArtisansApplication.getHttpService().execute(request, this);
	}

	@Override
	public void onRequestStart(long id) {
		// Each start marks the config as not fetched; only a successful parse sets it back to
		// true. This handler serves one kind of request, so the id is not checked.
		fetched = false;
	}

	@Override
	public void onRequestFinish(long id, HttpServiceMsg msg) {
		JSONObject result = ((HttpServiceSuccessfulMsg) msg).result;
		try {
			int code = result.getInt("code");
			if (code == 200) {
				JSONObject data = result.getJSONObject("data");
				// The config arrives as a JSON-encoded string inside data, so it is parsed a
				// second time; a failed fetch keeps any previously loaded config.
				config = new JSONObject(data.getString("config"));
				fetched = true;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onRequestFailed(long id, HttpServiceMsg msg) {

	}

	public String getString(String key) {
		String s = null;
		if (config != null) {
			try {
				s = config.getString(key);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return s;
	}

	public int getInt(String key) {
		int i = 0;
		if (config != null) {
			try {
				i = config.getInt(key);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return i;
	}

	public boolean getBoolean(String key) {
		boolean b = false;
		if (config != null) {
			try {
				b = config.getBoolean(key);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return b;
	}

}
