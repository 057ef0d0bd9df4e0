/*
 * Caches the signed-in user's profile in memory, tied to the AccountService token that was current
 * when it was fetched, and loads and saves it through the shared HTTP service. Each fetch or save
 * stores the id of the request it starts. The callbacks match the incoming id against these to
 * tell replies apart, then reset it. A successful fetch replaces the cached UserInfo and notifies
 * listeners. A confirmed save applies the submitted pairs to the cache, shows a toast and reports
 * the outcome to listeners.
 */
package com.obrilia.app.service;

import android.util.Log;
import android.widget.Toast;

import com.obrilia.app.ArtisansApplication;
import com.obrilia.app.Constants;
import com.obrilia.app.R;
import com.obrilia.app.model.UserInfo;
import com.quasadex.app.httpservice.HttpRequest;
import com.quasadex.app.httpservice.HttpResponseHandler;
import com.quasadex.app.httpservice.HttpServiceMsg;
import com.quasadex.app.httpservice.HttpServiceSuccessfulMsg;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class UserInfoService implements HttpResponseHandler {
	private static final boolean DEBUG = true;
	private final static String TAG = "UserInfoService";

	/**
	 * INVALID_REQUESTID in any of these ids means no such request is in flight.
	 */
	private long mFetchUserInfoRequestId = HttpRequest.INVALID_REQUESTID;
	private long mFetchArtisanInfoRequestId = HttpRequest.INVALID_REQUESTID;
	private long mSaveUserInfoRequestId = HttpRequest.INVALID_REQUESTID;
	private long mSaveArtisanInfoRequestId = HttpRequest.INVALID_REQUESTID;

	/**
	 * The token in force when the cache was filled. Each read compares it with the current account
	 * token.
	 */
	private String currentToken = null;
	private UserInfo currentUserInfo = null;
	/**
	 * Pairs from the latest save, waiting for the server's confirmation. Both save kinds share
	 * this field, so a second save before the first reply replaces them.
	 */
	private List<NameValuePair> pendinginfos = null;

	private ArrayList<UserInfoChangedListener> listeners = new ArrayList<UserInfoChangedListener>();

	public static interface UserInfoChangedListener {
		public void onUserInfoChangedListener(UserInfo userinfo);

		public void onUserInfoUpdatedListener(boolean success);
	}

	/**
	 * Adding a listener that is already registered does nothing.
	 */
	public void addUserInfoChangedListener(UserInfoChangedListener listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void removeUserInfoChangedListener(UserInfoChangedListener listener) {
		listeners.remove(listener);
	}

	public void fetchUserInfo() {
		if (DEBUG) {
			Log.d(TAG, "fetchUserInfo");
		}
		// A changed token drops the old account's profile before the new fetch, so getUserInfo
		// returns null meanwhile.
		if (currentToken == null
				|| !currentToken.equals(AccountService.getToken())) {
			currentUserInfo = null;
		}
		setCurrentToken(AccountService.getToken());

		// An unfinished earlier fetch is aborted, so only the newest reply fills the cache.
		if (mFetchUserInfoRequestId != HttpRequest.INVALID_REQUESTID) {
			ArtisansApplication.getHttpService().abort(mFetchUserInfoRequestId);
			mFetchUserInfoRequestId = HttpRequest.INVALID_REQUESTID;
		}
		HttpRequest request = new HttpRequest.Builder().setType(HttpRequest.TYPE_GET)
				.setUrl(Constants.HOST + "/user/getuserinfo.json")
				.setCacheTime(HttpRequest.CACHE_NEVER).build();
		
		mFetchUserInfoRequestId = ArtisansApplication.getHttpService().execute(request,
				this);
	}
	
	public void fetchArtisanInfo() {
		if (DEBUG) {
			Log.d(TAG, "fetchArtisanInfo");
		}
		if (currentToken == null
				|| !currentToken.equals(AccountService.getToken())) {
			currentUserInfo = null;
		}
		setCurrentToken(AccountService.getToken());
		
		if (mFetchArtisanInfoRequestId != HttpRequest.INVALID_REQUESTID) {
			ArtisansApplication.getHttpService().abort(mFetchArtisanInfoRequestId);
			mFetchArtisanInfoRequestId = HttpRequest.INVALID_REQUESTID;
		}
		
		StringBuilder builder = new StringBuilder();
		// The account UID goes into the query string as is, for example HOST +
		// "/artisans/getArtisan.json?aid=42".
		builder.append(Constants.HOST + "/artisans/getArtisan.json")
			   .append("?aid=").append(AccountService.getUID());
		
		HttpRequest request = new HttpRequest.Builder().setType(HttpRequest.TYPE_GET)
				.setUrl(builder.toString())
				.setCacheTime(HttpRequest.CACHE_NEVER).build();
		
		mFetchArtisanInfoRequestId = ArtisansApplication.getHttpService().execute(request,
				this);
		
	}

	/**
	 * An earlier save still in flight is not aborted; its id is simply overwritten.
	 */
	public void saveUserInfo(List<NameValuePair> newinfos) {
		pendinginfos = newinfos;
		HttpRequest request = new HttpRequest.Builder().setType(HttpRequest.TYPE_POST)
				.setUrl(Constants.HOST + "/user/updateUser.json")
				.addEntity(newinfos).setCacheTime(HttpRequest.CACHE_NEVER).build();
		mSaveUserInfoRequestId = ArtisansApplication.getHttpService().execute(request,
				this);
	}
	
	public void saveArtisanInfo(List<NameValuePair> newinfos) {
		pendinginfos = newinfos;
		// Modifies the caller's list, which is also pendinginfos, so the aid pair is later applied
		// to the cache too.
		newinfos.add(new BasicNameValuePair("aid", AccountService.getUID()));
		HttpRequest request = new HttpRequest.Builder().setType(HttpRequest.TYPE_POST)
				.setUrl(Constants.HOST + "/artisans/updateArtisan.json")
				.addEntity(newinfos).setCacheTime(HttpRequest.CACHE_NEVER).build();
		mSaveArtisanInfoRequestId = ArtisansApplication.getHttpService().execute(request,
				this);
	}

	/**
	 * After this, getUserInfo returns null until a fetch succeeds under a token.
	 */
	public void cleanup() {
		setCurrentToken(null);
		currentUserInfo = null;
	}

	/**
	 * With no cached profile, the saved values are not kept locally; the next fetch brings them
	 * back.
	 */
	private void updateUserInfo(List<NameValuePair> newinfos){
		if (currentUserInfo != null) {
			currentUserInfo.update(newinfos);
		}
	}
	
	/**
	 * Checked on every call, so after a logout or an account switch this returns null instead of
	 * the previous user.
	 */
	public UserInfo getUserInfo() {
		if (currentToken == null
				|| !currentToken.equals(AccountService.getToken())) {
			currentUserInfo = null;
		}
		return currentUserInfo;
	}

	@Override
	public void onRequestStart(long id) {
		if (id == mFetchUserInfoRequestId) {

		} else if (id == mSaveUserInfoRequestId) {

		}
	}

	@Override
	public void onRequestFinish(long id, HttpServiceMsg result) {
		// Both fetch kinds fill currentUserInfo from the "data" object of the reply.
		if (id == mFetchUserInfoRequestId || id == mFetchArtisanInfoRequestId) {
			if (id == mFetchUserInfoRequestId) {
				mFetchUserInfoRequestId = HttpRequest.INVALID_REQUESTID;
			} else if (id == mFetchArtisanInfoRequestId) {
				mFetchArtisanInfoRequestId = HttpRequest.INVALID_REQUESTID;
			}
			if (result instanceof HttpServiceSuccessfulMsg) {
				JSONObject json = ((HttpServiceSuccessfulMsg) result).result;
				try {
					int code = json.getInt("code");
					// The reply is applied only if the account token has not changed since the
					// fetch started. If it has, for example after a logout during the request, the
					// reply is dropped.
					if (code == 200 && currentToken != null
							&& currentToken.equals(AccountService.getToken())) {
						currentUserInfo = new UserInfo(json.getJSONObject("data"));
						notifyUserInfoChanged(currentUserInfo);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} else if (id == mSaveUserInfoRequestId || id == mSaveArtisanInfoRequestId) {
			// A reply with another code is a refusal: nothing was saved, as when the request fails.
			if (!(result instanceof HttpServiceSuccessfulMsg)
					|| ((HttpServiceSuccessfulMsg) result).result.optInt("code") != 200) {
				// Reuses the failure path, which resets the id, drops the pending pairs and
				// notifies false; the return skips the success steps.
				onRequestFailed(id, result);
				return;
			}
			if (id == mSaveUserInfoRequestId) {
				mSaveUserInfoRequestId = HttpRequest.INVALID_REQUESTID;
			} else {
				mSaveArtisanInfoRequestId = HttpRequest.INVALID_REQUESTID;
			}
			Toast.makeText(ArtisansApplication.INSTANCE, R.string.toast_saveinfo_success, Toast.LENGTH_SHORT).show();
			
			// Pairs reach the cache only after the server has confirmed the save.
			if (pendinginfos != null) {
				updateUserInfo(pendinginfos);
				pendinginfos = null;
			}
			
			notifyUserInfoUpdated(true);
		}
	}

	@Override
	public void onRequestFailed(long id, HttpServiceMsg result) {
		// Clearing the stored token makes getUserInfo return null, and any fetch reply that
		// arrives before the next fetch is ignored.
		if (id == mFetchUserInfoRequestId) {
			mFetchUserInfoRequestId = HttpRequest.INVALID_REQUESTID;
			setCurrentToken(null);
		} else if (id == mSaveUserInfoRequestId || id == mSaveArtisanInfoRequestId) {
			if (id == mSaveUserInfoRequestId) {
				mSaveUserInfoRequestId = HttpRequest.INVALID_REQUESTID;
			} else {
				mSaveArtisanInfoRequestId = HttpRequest.INVALID_REQUESTID;
			}
			Toast.makeText(ArtisansApplication.INSTANCE, R.string.toast_saveinfo_failed, Toast.LENGTH_SHORT).show();
			
			if (pendinginfos != null) {
				pendinginfos = null;
			}
			
			notifyUserInfoUpdated(false);
		}
	}

	private void setCurrentToken(String token) {
		currentToken = token;
	}

	private void notifyUserInfoChanged(UserInfo userinfo) {
		// Listeners are called in the order they were added, on whichever thread delivered the
		// callback.
		for (UserInfoChangedListener listener : listeners) {
			listener.onUserInfoChangedListener(userinfo);
		}
	}
	
	private void notifyUserInfoUpdated (boolean success) {
		for (UserInfoChangedListener listener : listeners) {
			listener.onUserInfoUpdatedListener(success);
		}
	}
}
