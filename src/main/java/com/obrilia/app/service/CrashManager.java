/*
 * Sends the crash report held by the base class to the server as a form POST, and clears it once
 * the server confirms receipt. Only one instance is built, from the context of the first call. A
 * static flag stops a second upload from starting while one is in flight. Both the finish and the
 * failure callback reset that flag.
 */
package com.obrilia.app.service;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.obrilia.app.ArtisansApplication;
import com.obrilia.app.Constants;
import com.quasadex.app.httpservice.HttpRequest;
import com.quasadex.app.httpservice.HttpResponseHandler;
import com.quasadex.app.httpservice.HttpServiceMsg;
import com.quasadex.app.httpservice.HttpServiceSuccessfulMsg;
import com.quasadex.app.service.AbstractCrashManager;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class CrashManager extends AbstractCrashManager {
	private static final boolean DEBUG = true;
	private final static String TAG = "CrashManager";

	private static CrashManager instance;

	/**
	 * Set just before the request is queued and cleared in either callback; while it is true,
	 * reportCrash returns without doing anything.
	 */
	private static boolean reporting = false;

	private CrashManager(Context applicationContext) {
		super(applicationContext);
	}

	/**
	 * Later calls ignore their context argument and return the instance built by the first call.
	 */
	public static CrashManager getCrashManager(Context applicationContext) {
		if (instance == null) {
			instance = new CrashManager(applicationContext);
		}
		return instance;
	}

	@Override
	public void reportCrash() {
		if (!reporting) {
			String crashreport = getCrashDetail();
			// A null or empty report sends nothing and leaves the flag false.
			if (!TextUtils.isEmpty(crashreport)) {
				reporting = true;

				if (DEBUG) {
					Log.w(TAG, "reportCrash " + crashreport);
				}
				String url = Constants.HOST + "/log/crashlog.json";
				List<NameValuePair> nvps = new ArrayList<NameValuePair>();
				nvps.add(new BasicNameValuePair("details", crashreport));

				HttpRequest request = new HttpRequest.Builder().setType(HttpRequest.TYPE_POST)
						.setUrl(url).addEntity(nvps).setCacheTime(HttpRequest.CACHE_NEVER).build();
				ArtisansApplication.getHttpService().execute(request,
						new HttpResponseHandler() {

							@Override
							public void onRequestStart(long id) {
							}

							@Override
							public void onRequestFinish(long id,
									HttpServiceMsg result) {
								// Cleared before parsing, so a body without a "code" field still
								// lets the next report go out.
								reporting = false;
								if (result instanceof HttpServiceSuccessfulMsg) {
									JSONObject json = ((HttpServiceSuccessfulMsg) result).result;
									try {
										int code = json.getInt("code");

										if (DEBUG) {
											Log.w(TAG, "reportCrash complete."
													+ "(" + code + ")");
										}

										// Only a 200 inside the JSON body calls cleanup(). With
										// any other code the stored report stays, and a later
										// reportCrash sends it again.
										if (code == 200) {
											cleanup();
										}
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
							}

							@Override
							public void onRequestFailed(long id,
									HttpServiceMsg result) {
								reporting = false;
							}
						});
			}
		}
	}
}
