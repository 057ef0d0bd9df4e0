/*
 * Handles sign-in, sign-up, password reset, password change and logout against the server, and
 * keeps the signed-in token, uid and account type in static fields backed by the "account"
 * SharedPreferences file. Each request method builds a form request, passes it to the app's HTTP
 * service with this object as handler, and stores the returned id. The three HttpResponseHandler
 * callbacks compare the incoming id with those stored ids and route the outcome to the single
 * AccountListener. A successful sign-in or sign-up stores the credentials and tells each
 * AccountChangedListener the user is logged in, and a confirmed logout clears them and reports
 * logged out. The static getters load lazily from preferences, so they can be read without an
 * instance.
 */
package com.obrilia.app.service;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.v4.app.Fragment;

import com.obrilia.app.ArtisansApplication;
import com.obrilia.app.Constants;
import com.obrilia.app.activity.AccountActivity;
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

public class AccountService implements HttpResponseHandler {

	/**
	 * Gets a start and a finish callback for each user-facing request; finish carries success plus
	 * the server's "message" text, or null when it could not be read.
	 */
	public static interface AccountListener {
		void onSigninStart();

		void onSigninFinish(boolean success, String message);

		void onSignupStart();

		void onSignupFinish(boolean success, String message);

		void onResetStart();

		void onResetFinish(boolean success, String message);

		void onChangePasswordStart();

		void onChangePasswordFinish(boolean success, String message);
	}

	/**
	 * Called when sign-in state changes: true after a successful sign-in or sign-up, false after
	 * the server confirms a logout.
	 */
	public static interface AccountChangedListener {
		void onAccountChanged(boolean loggedin);
	}

	private static final boolean DEBUG = true;
	private static final String TAG = "AccountService";

	/**
	 * Cached token; null means either not loaded yet or signed out, so getToken goes back to
	 * preferences whenever it is null.
	 */
	private static String TOKEN = null;

	private static final String SP_ACCOUNT = "account";
	private static final String SP_ACCOUNT_KEY_TOKEN = "token";

	private static String UID = null;
	/**
	 * -1 marks the type as not yet loaded; getType replaces it with the stored value, or with 0
	 * when nothing is stored.
	 */
	private static int TYPE = -1;

	private static final String SP_ACCOUNT_KEY_UID = "uid";
	private static final String SP_ACCOUNT_KEY_TYPE = "type";

	/**
	 * Id of the pending request of each kind, matched against the id passed to every callback;
	 * INVALID_REQUESTID when none is pending.
	 */
	private long mSigninRequestId = HttpRequest.INVALID_REQUESTID;
	private long mSignupRequestId = HttpRequest.INVALID_REQUESTID;
	private long mResetRequestId = HttpRequest.INVALID_REQUESTID;
	private long mLogoutRequestId = HttpRequest.INVALID_REQUESTID;
	private long mChangePasswordRequestId = HttpRequest.INVALID_REQUESTID;

	/**
	 * Only one AccountListener is held; setListener replaces any earlier one.
	 */
	private AccountListener listener = null;
	private ArrayList<AccountChangedListener> accountChangedListeners = new ArrayList<AccountChangedListener>();

	public AccountService() {
	}

	public void setListener(AccountListener l) {
		listener = l;
	}

	/**
	 * Clears only when l is the current listener, so an older screen detaching cannot remove the
	 * listener that replaced it.
	 */
	public void removeListener(AccountListener l) {
		if (listener == l) {
			listener = null;
		}
	}

	/**
	 * Duplicates are skipped, so each listener hears a change once.
	 */
	public void addAccountChangedListener(AccountChangedListener l) {
		if (!accountChangedListeners.contains(l)) {
			accountChangedListeners.add(l);
		}
	}

	public void removeAccountChangedListener(AccountChangedListener l) {
		accountChangedListeners.remove(l);
	}

	private void notifyAccountChange(boolean loggedin) {
		for (AccountChangedListener listener : accountChangedListeners) {
			listener.onAccountChanged(loggedin);
		}
	}

	public int startSignin(Activity context) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("artisans://account"));
		context.startActivityForResult(intent, AccountActivity.SIGN_REQUESTCODE);
		return AccountActivity.SIGN_REQUESTCODE;
	}

	public int startSignin(Fragment fragment) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("artisans://account"));
		fragment.startActivityForResult(intent, AccountActivity.SIGN_REQUESTCODE);
		return AccountActivity.SIGN_REQUESTCODE;
	}

	/**
	 * Sends phone and password as POST form fields; the outcome comes back through the handler
	 * callbacks matched by mSigninRequestId. Calling again before the first completes overwrites
	 * the id, so only the newest request's callbacks reach the listener.
	 */
	public void signin(String username, String password) {
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		nvps.add(new BasicNameValuePair("phone", username));
		nvps.add(new BasicNameValuePair("pwd", password));

		HttpRequest request = new HttpRequest.Builder().setType(HttpRequest.TYPE_POST)
				.setUrl(Constants.HOST + "/user/login.json").addEntity(nvps).setCacheTime(HttpRequest.CACHE_NEVER).build();
		mSigninRequestId = ArtisansApplication.getHttpService().execute(request, this);
	}

	/**
	 * Same flow as signin plus the verification code; a successful reply signs the user in
	 * directly.
	 */
	public void signup(String username, String verifycode, String password) {
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		nvps.add(new BasicNameValuePair("phone", username));
		nvps.add(new BasicNameValuePair("verifyCode", verifycode));
		nvps.add(new BasicNameValuePair("pwd", password));

		HttpRequest request = new HttpRequest.Builder().setType(HttpRequest.TYPE_POST)
				.setUrl(Constants.HOST + "/user/register.json").addEntity(nvps).setCacheTime(HttpRequest.CACHE_NEVER).build();
		mSignupRequestId = ArtisansApplication.getHttpService().execute(request, this);
	}

	/**
	 * Sets a new password for the phone number using a verification code; unlike signup, success
	 * stores no credentials.
	 */
	public void reset(String username, String verifycode, String newpassword) {
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		nvps.add(new BasicNameValuePair("phone", username));
		nvps.add(new BasicNameValuePair("verifyCode", verifycode));
		nvps.add(new BasicNameValuePair("pwd", newpassword));

		HttpRequest request = new HttpRequest.Builder().setType(HttpRequest.TYPE_POST)
				.setUrl(Constants.HOST + "/user/forgetpwd.json").addEntity(nvps).setCacheTime(HttpRequest.CACHE_NEVER).build();
		mResetRequestId = ArtisansApplication.getHttpService().execute(request, this);
	}

	/**
	 * Sends only the old and new password as form fields; no token or phone field is added here.
	 */
	public void changePassword(String oldpassword, String newpassword) {
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		nvps.add(new BasicNameValuePair("origPwd", oldpassword));
		nvps.add(new BasicNameValuePair("nowPwd", newpassword));

		HttpRequest request = new HttpRequest.Builder().setType(HttpRequest.TYPE_POST)
				.setUrl(Constants.HOST + "/user/updatepwd.json").addEntity(nvps).setCacheTime(HttpRequest.CACHE_NEVER).build();
		mChangePasswordRequestId = ArtisansApplication.getHttpService().execute(request, this);
	}

	/**
	 * Local credentials are cleared right after the request is queued, without waiting for the
	 * server, so isSignedin is false at once; account listeners hear about it only when the server
	 * answers with code 200.
	 */
	public void logout() {
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		HttpRequest request = new HttpRequest.Builder().setType(HttpRequest.TYPE_GET)
				.setUrl(Constants.HOST + "/user/logout.json").addEntity(nvps).setCacheTime(HttpRequest.CACHE_NEVER).build();
		mLogoutRequestId = ArtisansApplication.getHttpService().execute(request, this);
		// setToken(null) clears every key in the account file, so uid and type are removed from
		// storage too.
		setToken(null);
		setUID(null);
	}

	/**
	 * True when a token is cached or can be loaded from preferences.
	 */
	public boolean isSignedin() {
		return getToken() != null;
	}

	public static String getToken() {
		if (TOKEN == null) {
			SharedPreferences sp = ArtisansApplication.INSTANCE.getSharedPreferences(SP_ACCOUNT, Context.MODE_PRIVATE);
			TOKEN = sp.getString(SP_ACCOUNT_KEY_TOKEN, null);
		}
		return TOKEN;
	}

	/**
	 * The write uses apply, so it is asynchronous, but the cache is updated at once, so getToken
	 * sees the new value immediately. A null token clears the whole account file, not just this
	 * key.
	 */
	private static void setToken(String token) {
		SharedPreferences sp = ArtisansApplication.INSTANCE.getSharedPreferences(SP_ACCOUNT, Context.MODE_PRIVATE);
		if (token != null) {
			sp.edit().putString(SP_ACCOUNT_KEY_TOKEN, token).apply();
		} else {
			sp.edit().clear().apply();
		}
		TOKEN = token;
	}

	public static String getUID() {
		if (UID == null) {
			SharedPreferences sp = ArtisansApplication.INSTANCE.getSharedPreferences(SP_ACCOUNT, Context.MODE_PRIVATE);
			UID = sp.getString(SP_ACCOUNT_KEY_UID, null);
		}
		return UID;
	}

	public static int getType() {
		if (TYPE == -1) {
			SharedPreferences sp = ArtisansApplication.INSTANCE.getSharedPreferences(SP_ACCOUNT, Context.MODE_PRIVATE);
			TYPE = sp.getInt(SP_ACCOUNT_KEY_TYPE, 0);
		}
		return TYPE;
	}

	/**
	 * Like setToken, a null value clears the entire account file.
	 */
	private static void setUID(String uid) {
		SharedPreferences sp = ArtisansApplication.INSTANCE.getSharedPreferences(SP_ACCOUNT, Context.MODE_PRIVATE);
		if (uid != null) {
			sp.edit().putString(SP_ACCOUNT_KEY_UID, uid).apply();
		} else {
			sp.edit().clear().apply();
		}
		UID = uid;
	}

	private static void setType(int type) {
		SharedPreferences sp = ArtisansApplication.INSTANCE.getSharedPreferences(SP_ACCOUNT, Context.MODE_PRIVATE);
		sp.edit().putInt(SP_ACCOUNT_KEY_TYPE, type).apply();
		TYPE = type;
	}

	/**
	 * Start events are forwarded only for the four user-facing requests; a logout start is not
	 * reported.
	 */
	@Override
	public void onRequestStart(long id) {
		if (id == mSigninRequestId) {
			if (listener != null) {
				listener.onSigninStart();
			}
		} else if (id == mSignupRequestId) {
			if (listener != null) {
				listener.onSignupStart();
			}
		} else if (id == mResetRequestId) {
			if (listener != null) {
				listener.onResetStart();
			}
		} else if (id == mChangePasswordRequestId) {
			if (listener != null) {
				listener.onChangePasswordStart();
			}
		}
	}

	/**
	 * Each branch first resets its id, so the request counts as finished. For sign-in and sign-up,
	 * code 200 reads data.token.token, data.uid and data.type, stores each, reports success and
	 * notifies account listeners; any other code reports failure with the server's message; a
	 * missing field or malformed JSON reports failure with a null message.
	 */
	@Override
	public void onRequestFinish(long id, HttpServiceMsg msg) {
		if (id == mSigninRequestId) {
			mSigninRequestId = HttpRequest.INVALID_REQUESTID;
			if (msg instanceof HttpServiceSuccessfulMsg) {
				JSONObject result = ((HttpServiceSuccessfulMsg) msg).result;
				try {
					int code = result.getInt("code");
					if (code == 200) {
						JSONObject data = result.getJSONObject("data");
						String token = data.getJSONObject("token").getString("token");
						// Credentials are stored before the listener and account listeners run, so
						// their callbacks already see isSignedin as true.
						setToken(token);
						String uid = data.getString("uid");
						setUID(uid);
						int type = data.getInt("type");
						setType(type);
						if (listener != null) {
							listener.onSigninFinish(true, null);
						}
						notifyAccountChange(true);
					} else {
						if (listener != null) {
							listener.onSigninFinish(false, result.getString("message"));
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
					if (listener != null) {
						listener.onSigninFinish(false, null);
					}
				}
			}

		} else if (id == mSignupRequestId) {
			mSignupRequestId = HttpRequest.INVALID_REQUESTID;
			if (msg instanceof HttpServiceSuccessfulMsg) {
				JSONObject result = ((HttpServiceSuccessfulMsg) msg).result;
				try {
					int code = result.getInt("code");
					if (code == 200) {
						JSONObject data = result.getJSONObject("data");
						String token = data.getJSONObject("token").getString("token");
						setToken(token);
						String uid = data.getString("uid");
						setUID(uid);
						int type = data.getInt("type");
						setType(type);
						if (listener != null) {
							// Unlike sign-in, a successful sign-up passes the server's message on.
							listener.onSignupFinish(true, result.getString("message"));
						}
						notifyAccountChange(true);
					} else {
						if (listener != null) {
							listener.onSignupFinish(false, result.getString("message"));
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
					if (listener != null) {
						listener.onSignupFinish(false, null);
					}
				}
			}
		} else if (id == mResetRequestId) {
			mResetRequestId = HttpRequest.INVALID_REQUESTID;
			JSONObject result = ((HttpServiceSuccessfulMsg) msg).result;
			try {
				int code = result.getInt("code");
				// Code 200 reports success and any other code failure, both carrying the server's
				// message.
				if (code == 200) {
					if (listener != null) {
						listener.onResetFinish(true, result.getString("message"));
					}
				} else {
					if (listener != null) {
						listener.onResetFinish(false, result.getString("message"));
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
				if (listener != null) {
					listener.onResetFinish(false, null);
				}
			}

		} else if (id == mLogoutRequestId) {
			mLogoutRequestId = HttpRequest.INVALID_REQUESTID;
			JSONObject result = ((HttpServiceSuccessfulMsg) msg).result;
			try {
				int code = result.getInt("code");
				// Only a confirmed logout clears credentials again and notifies account listeners
				// with false; other codes leave the already cleared local state and notify nobody.
				if (code == 200) {
					setToken(null);
					setUID(null);
					notifyAccountChange(false);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else if (id == mChangePasswordRequestId) {
			mChangePasswordRequestId = HttpRequest.INVALID_REQUESTID;
			JSONObject result = ((HttpServiceSuccessfulMsg) msg).result;
			try {
				int code = result.getInt("code");
				// The message is read before the code is checked, so a reply without "message"
				// ends in the catch and reports failure even when the code is 200.
				String message = result.getString("message");
				if (code == 200) {
					if (listener != null) {
						listener.onChangePasswordFinish(true, message);
					}
				} else {
					if (listener != null) {
						listener.onChangePasswordFinish(false, message);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
				if (listener != null) {
					listener.onChangePasswordFinish(false, null);
				}
			}
		}
	}

	/**
	 * Each branch resets its id and reports failure; the message is read from the body only when
	 * msg carries a parsed result, otherwise it stays null. A failed logout matches no branch and
	 * changes nothing further.
	 */
	@Override
	public void onRequestFailed(long id, HttpServiceMsg msg) {
		if (id == mSigninRequestId) {
			mSigninRequestId = HttpRequest.INVALID_REQUESTID;

			JSONObject result = msg instanceof HttpServiceSuccessfulMsg ? ((HttpServiceSuccessfulMsg) msg).result : null;
			String message = null;
			try {
				message = result != null ? result.getString("message") : null;
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (listener != null) {
				listener.onSigninFinish(false, message);
			}

		} else if (id == mSignupRequestId) {
			mSignupRequestId = HttpRequest.INVALID_REQUESTID;
			JSONObject result = msg instanceof HttpServiceSuccessfulMsg ? ((HttpServiceSuccessfulMsg) msg).result : null;
			String message = null;
			try {
				message = result != null ? result.getString("message") : null;
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (listener != null) {
				listener.onSignupFinish(false, message);
			}
		} else if (id == mResetRequestId) {
			mResetRequestId = HttpRequest.INVALID_REQUESTID;
			JSONObject result = msg instanceof HttpServiceSuccessfulMsg ? ((HttpServiceSuccessfulMsg) msg).result : null;
			String message = null;
			try {
				message = result != null ? result.getString("message") : null;
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (listener != null) {
				listener.onResetFinish(false, message);
			}

		} else if (id == mChangePasswordRequestId) {
			mChangePasswordRequestId = HttpRequest.INVALID_REQUESTID;
			JSONObject result = msg instanceof HttpServiceSuccessfulMsg ? ((HttpServiceSuccessfulMsg) msg).result : null;
			String message = null;
			try {
				message = result != null ? result.getString("message") : null;
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (listener != null) {
				listener.onChangePasswordFinish(false, message);
			}

		}

	}

}
