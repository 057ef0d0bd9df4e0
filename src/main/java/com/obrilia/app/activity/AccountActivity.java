/*
 * Runs one account screen that switches between sign-in, sign-up, forgot-password, reset-password
 * and change-password forms, showing and hiding views in setMode. Button clicks check the fields
 * and hand the work to the shared AccountService. The service's listener callbacks come back here
 * to toggle the action button's busy state, show result toasts and finish with RESULT_OK on
 * success. The forgot step only collects the phone and verification code into mCurrentUsername and
 * mCurrentVerifycode, and the reset step later sends them with the new password. A Handler-driven
 * countdown keeps the get-code button disabled after each code request.
 */
package com.obrilia.app.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.obrilia.app.ArtisansApplication;
import com.obrilia.app.Constants;
import com.obrilia.app.R;
import com.obrilia.app.dialog.Dialogs;
import com.obrilia.app.service.AccountService;
import com.quasadex.app.httpservice.HttpRequest;
import com.quasadex.app.httpservice.HttpResponseHandler;
import com.quasadex.app.httpservice.HttpServiceMsg;
import com.quasadex.app.httpservice.HttpServiceSuccessfulMsg;

import org.json.JSONObject;

public class AccountActivity extends Activity implements AccountService.AccountListener,
	View.OnClickListener
{
	/**
	 * Modes 0 to 3 and 10 each lay out a whole form. The START_ values only disable the action
	 * button while a service call runs. FINISH_SIGNIN and FINISH_SIGNUP re-enable it and fall back
	 * to their form mode without clearing the fields.
	 */
	private static final int MODE_SIGNIN = 0;
	private static final int MODE_SIGNUP = 1;
	private static final int MODE_FORGOT = 2;
	private static final int MODE_RESET = 3;
	private static final int MODE_START_RESET = 4;
	private static final int MODE_FINISH_RESET = 5;
	private static final int MODE_START_SIGNIN = 6;
	private static final int MODE_FINISH_SIGNIN = 7;
	private static final int MODE_START_SIGNUP = 8;
	private static final int MODE_FINISH_SIGNUP = 9;
	private static final int MODE_CHANGEPASSWORD = 10;

	/**
	 * Starting value of the get-code countdown. Each tick subtracts one before display, so the
	 * button shows 59 down to 1 and is re-enabled when the count reaches 0.
	 */
	private static final int COUNTDOWN = 60;

	private static final int MSG_COUNTDOWN = 0;

	public static final int SIGN_REQUESTCODE = 1000;

	private TextView mTitle;

	private Button mButton1;
	private Button mButton2;

	private View mVerifyLayout;
	private View mOldPasswordLayout;
	private View mPasswordLayout;
	private View mNewPasswordAgainLayout;

	private View mAgreementlayout;
	private View mAgreement;

	private View mForgot;

	EditText mUsername;
	EditText mOldPassword;
	EditText mPassword;
	EditText mPasswordAgain;
	View mPasswordExplanation;

	private TextView mVerifyButton;

	private EditText mVerifyText;

	/**
	 * Seconds left on the countdown. It is reset to COUNTDOWN when it expires, so the next code
	 * request starts again from the top.
	 */
	private int mCurrentCountDown = COUNTDOWN;

	/**
	 * Phone and verification code captured by the forgot step and sent with the new password by
	 * the reset step. They are saved in onSaveInstanceState, so the reset form still has them
	 * after the activity is recreated.
	 */
	private String mCurrentUsername;
	private String mCurrentVerifycode;

	private AccountService mAccountService;

	/**
	 * onClick and onBackPressed branch on this value. While a START_ mode is set, neither action
	 * button matches any branch.
	 */
	int mMode = MODE_SIGNIN;

	/**
	 * Each MSG_COUNTDOWN message runs one countdown tick. The tick reposts itself a second later
	 * until the count reaches zero, and onDestroy removes any pending tick.
	 */
	private Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				case MSG_COUNTDOWN:
					setVerifyEnable();
					break;
				default:
					break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_account_layout);

		mTitle = (TextView) findViewById(R.id.account_title);

		View close = findViewById(R.id.account_close);
		close.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				setResult(Activity.RESULT_CANCELED);
				finish();
			}
		});

		mButton1 = (Button) findViewById(R.id.account_button1);
		mButton1.setOnClickListener(this);
		mButton2 = (Button) findViewById(R.id.account_button2);
		mButton2.setOnClickListener(this);

		mUsername = (EditText) findViewById(R.id.account_username);
		mOldPasswordLayout = findViewById(R.id.account_old_password_layout);
		mOldPassword = (EditText) findViewById(R.id.account_old_password);
		mPasswordLayout = findViewById(R.id.account_password_layout);
		mPassword = (EditText) findViewById(R.id.account_password);
		// The explanation hint is shown only in sign-up mode while the password field has focus,
		// and is hidden in every other mode.
		mPassword.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				if (getMode() == MODE_SIGNUP)
				{
					mPasswordExplanation
							.setVisibility((hasFocus ? View.VISIBLE : View.GONE));
				} else
				{
					mPasswordExplanation.setVisibility(View.GONE);
				}
			}
		});

		mPasswordExplanation = findViewById(R.id.account_password_hint);
		mPasswordAgain = (EditText) findViewById(R.id.account_password_again);
		mNewPasswordAgainLayout = findViewById(R.id.account_password_again_layout);
		mAgreementlayout = findViewById(R.id.account_agreement_layout);
		mAgreement = findViewById(R.id.account_agreement);
		mAgreement.setOnClickListener(this);
		mForgot = findViewById(R.id.account_forgot);
		mForgot.setOnClickListener(this);

		mVerifyLayout = findViewById(R.id.account_verify);
		mVerifyButton = (TextView) findViewById(R.id.account_getverifycode);
		mVerifyButton.setOnClickListener(this);
		mVerifyText = (EditText) findViewById(R.id.account_verifycode);

		// A restored instance keeps its mode and the captured reset credentials. A fresh launch
		// reads the mode number from the launch URI's mode query parameter: mode=1 opens sign-up,
		// and a missing or non-numeric value leaves sign-in.
		if (savedInstanceState != null)
		{
			mMode = savedInstanceState.getInt("mode", MODE_SIGNIN);
			mCurrentUsername = savedInstanceState.getString("username");
			mCurrentVerifycode = savedInstanceState.getString("verifycode");
		} else
		{
			String mode = getIntent().getData().getQueryParameter("mode");
			if (mode != null)
			{
				try
				{
					mMode = Integer.parseInt(mode);
				} catch (NumberFormatException e)
				{
					e.printStackTrace();
				}
			}
		}

		// Applies the chosen mode to the views, then registers for AccountService callbacks, which
		// onDestroy unregisters.
		setMode(mMode);
		mAccountService = ArtisansApplication.getAccountService();
		mAccountService.setListener(this);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putInt("mode", mMode);
		outState.putString("username", mCurrentUsername);
		outState.putString("verifycode", mCurrentVerifycode);
	}

	private int getMode()
	{
		return mMode;
	}

	/**
	 * For the four form modes and change-password, this rewrites the title, hints, visibility and
	 * text of the form views. Entered text is cleared, except in the forgot form, whose username
	 * is refilled from mCurrentUsername. The START_ and FINISH_ modes touch only the action
	 * button, so a failed attempt keeps what the user typed.
	 */
	private void setMode(int mode)
	{
		mMode = mode;
		if (mMode == MODE_SIGNIN)
		{
			mTitle.setText(R.string.signin);
			mUsername.setText(null);
			mUsername.setVisibility(View.VISIBLE);
			mVerifyText.setText(null);
			mVerifyLayout.setVisibility(View.GONE);
			mPassword.setText(null);
			mPassword.setHint(R.string.password_hint);
			mPasswordExplanation.setVisibility(View.GONE);
			mPasswordLayout.setVisibility(View.VISIBLE);
			mPasswordAgain.setText(null);
			mNewPasswordAgainLayout.setVisibility(View.GONE);
			mButton1.setText(R.string.signin);
			mButton2.setText(R.string.signup_first);
			mButton2.setVisibility(View.VISIBLE);
			mAgreementlayout.setVisibility(View.GONE);
			mForgot.setVisibility(View.VISIBLE);

		} else if (mMode == MODE_SIGNUP)
		{
			mTitle.setText(R.string.signup);
			mUsername.setText(null);
			mUsername.setVisibility(View.VISIBLE);
			mVerifyText.setText(null);
			mVerifyLayout.setVisibility(View.VISIBLE);
			mPassword.setText(null);
			mPassword.setHint(R.string.password_hint);
			mPasswordLayout.setVisibility(View.VISIBLE);
			// The focus listener fires only when focus changes. When the form switches to sign-up
			// while the password field already has focus, the hint must be shown here.
			if (mPassword.hasFocus())
			{
				mPasswordExplanation.setVisibility(View.VISIBLE);
			}
			mPasswordAgain.setText(null);
			mNewPasswordAgainLayout.setVisibility(View.GONE);
			mButton1.setText(R.string.signup);
			mButton2.setText(R.string.signin_first);
			mButton2.setVisibility(View.VISIBLE);
			mAgreementlayout.setVisibility(View.VISIBLE);
			mForgot.setVisibility(View.GONE);
		} else if (mMode == MODE_FORGOT)
		{
			mTitle.setText(R.string.forgot_password);
			mUsername.setText(mCurrentUsername);
			mUsername.setVisibility(View.VISIBLE);
			mVerifyText.setText(null);
			mVerifyLayout.setVisibility(View.VISIBLE);
			mPassword.setText(null);
			mPassword.setHint(R.string.password_hint);
			mPasswordExplanation.setVisibility(View.GONE);
			mPasswordLayout.setVisibility(View.GONE);
			mPasswordAgain.setText(null);
			mNewPasswordAgainLayout.setVisibility(View.GONE);
			mButton1.setText(R.string.ok);
			mButton2.setText(R.string.back);
			mButton2.setVisibility(View.VISIBLE);
			mAgreementlayout.setVisibility(View.GONE);
			mForgot.setVisibility(View.GONE);
		} else if (mMode == MODE_RESET)
		{
			mTitle.setText(R.string.reset_password);
			mUsername.setText(null);
			mUsername.setVisibility(View.GONE);
			mVerifyText.setText(null);
			mVerifyLayout.setVisibility(View.GONE);
			mPassword.setText(null);
			mPassword.setHint(R.string.new_password_hint);
			mPasswordExplanation.setVisibility(View.GONE);
			mPasswordLayout.setVisibility(View.VISIBLE);
			mPasswordAgain.setText(null);
			mNewPasswordAgainLayout.setVisibility(View.VISIBLE);
			mButton1.setText(R.string.finish);
			mButton2.setVisibility(View.GONE);
			mAgreementlayout.setVisibility(View.GONE);
			mForgot.setVisibility(View.GONE);
		} else if (mMode == MODE_START_SIGNIN)
		{
			mButton1.setEnabled(false);
			mButton1.setText(R.string.signingin);
		} else if (mMode == MODE_FINISH_SIGNIN)
		{
			mButton1.setText(R.string.signin);
			mButton1.setEnabled(true);
			// Stores the plain form mode again, so the next click on the action button is handled
			// as a sign-in.
			mMode = MODE_SIGNIN;
		} else if (mMode == MODE_START_SIGNUP)
		{
			mButton1.setEnabled(false);
			mButton1.setText(R.string.signingup);
		} else if (mMode == MODE_FINISH_SIGNUP)
		{
			mButton1.setText(R.string.signup);
			mButton1.setEnabled(true);
			mMode = MODE_SIGNUP;
		} else if (mMode == MODE_START_RESET)
		{
			mButton1.setEnabled(false);
		} else if (mMode == MODE_FINISH_RESET)
		{
			// FINISH_RESET leaves mMode unchanged. onResetFinish always follows it with
			// setMode(MODE_SIGNIN) or setMode(MODE_FORGOT), which overwrites it.
			mButton1.setEnabled(true);
		} else if (mMode == MODE_CHANGEPASSWORD)
		{
			mTitle.setText(R.string.changepassword);
			mUsername.setText(null);
			mUsername.setVisibility(View.GONE);
			mVerifyText.setText(null);
			mVerifyLayout.setVisibility(View.GONE);

			mOldPasswordLayout.setVisibility(View.VISIBLE);
			mOldPassword.setVisibility(View.VISIBLE);
			mOldPassword.setText(null);

			mPassword.setText(null);
			mPassword.setHint(R.string.new_password_hint);
			mPasswordExplanation.setVisibility(View.GONE);
			mPasswordLayout.setVisibility(View.VISIBLE);
			mPasswordAgain.setText(null);
			mNewPasswordAgainLayout.setVisibility(View.VISIBLE);
			mButton1.setText(R.string.ok);
			mButton2.setVisibility(View.GONE);
			mAgreementlayout.setVisibility(View.GONE);
			mForgot.setVisibility(View.GONE);
		}
	}

	/**
	 * Runs one countdown tick. After a request, the first tick takes 60 to 59, disables the
	 * button, shows the remains text with %t replaced by 59, and reposts itself. The 60th tick
	 * reaches 0, re-enables the button, restores its label and resets the counter to 60.
	 */
	private void setVerifyEnable()
	{
		--mCurrentCountDown;
		if (mCurrentCountDown == 0)
		{
			if (!mVerifyButton.isEnabled())
			{
				mVerifyButton.setEnabled(true);
			}
			mVerifyButton.setText(R.string.getverifycode);
			mCurrentCountDown = COUNTDOWN;
		} else
		{
			if (mVerifyButton.isEnabled())
			{
				mVerifyButton.setEnabled(false);
			}
			mVerifyButton
					.setText(getResources().getString(R.string.remains)
							.replace("%t", String.valueOf(mCurrentCountDown)));
			mHandler.sendEmptyMessageDelayed(MSG_COUNTDOWN, 1000L);
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Drops pending ticks and detaches from the shared service, so neither the countdown nor
		// the service calls back into this activity after it is destroyed.
		mHandler.removeMessages(MSG_COUNTDOWN);
		mAccountService.removeListener(this);
	}

	@Override
	public void onSigninStart()
	{
		setMode(MODE_START_SIGNIN);
	}

	/**
	 * Re-enables the action button first. On success the caller gets RESULT_OK; otherwise any
	 * non-empty server message is toasted and the entered fields stay.
	 */
	@Override
	public void onSigninFinish(boolean success, String message)
	{
		setMode(MODE_FINISH_SIGNIN);
		if (success)
		{
			setResult(RESULT_OK);
			finish();
		} else if (!TextUtils.isEmpty(message))
		{
			Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onSignupStart()
	{
		setMode(MODE_START_SIGNUP);
	}

	@Override
	public void onSignupFinish(boolean success, String message)
	{
		setMode(MODE_FINISH_SIGNUP);

		if (success)
		{
			setResult(RESULT_OK);
			finish();
		} else if (!TextUtils.isEmpty(message))
		{
			Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onResetStart()
	{
		setMode(MODE_START_RESET);
	}

	/**
	 * Success returns to the sign-in form. Failure returns to the forgot form with the saved
	 * username refilled, so the user can request a new code.
	 */
	@Override
	public void onResetFinish(boolean success, String message)
	{
		setMode(MODE_FINISH_RESET);

		if (success)
		{
			Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
			setMode(MODE_SIGNIN);
		} else
		{
			if (!TextUtils.isEmpty(message))
			{
				Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
			}
			setMode(MODE_FORGOT);
		}
	}

	@Override
	public void onChangePasswordStart()
	{
		mButton1.setEnabled(false);
	}

	/**
	 * A fixed success or failure string is used only when the service gave no message. The screen
	 * closes either way, without setting a result.
	 */
	@Override
	public void onChangePasswordFinish(boolean success, String message)
	{
		if (!TextUtils.isEmpty(message))
		{
			Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
		} else
		{
			Toast.makeText(
					this,
					(success ? R.string.toast_changed_password
							: R.string.toast_change_password_failed),
					Toast.LENGTH_SHORT).show();
		}

		finish();
	}

	/**
	 * Back from the reset form returns to the forgot form instead of leaving the screen.
	 */
	@Override
	public void onBackPressed()
	{
		if (mMode == MODE_RESET)
		{
			setMode(MODE_FORGOT);
		} else
		{
			super.onBackPressed();
		}
	}

	/**
	 * Handles clicks from both action buttons, the agreement and forgot links, and the get-code
	 * button. The action buttons act according to the current mode.
	 */
	@Override
	public void onClick(View v)
	{
		if (v == mButton1)
		{
			if (mMode == MODE_SIGNIN)
			{
				String username = mUsername.getText().toString();
				String password = mPassword.getText().toString();
				if (TextUtils.isEmpty(username))
				{
					Dialogs.showInfoDialog(this, R.string.dialog_title_invalid_username, R.string.dialog_message_invalid_username);
				} else if (TextUtils.isEmpty(password))
				{
					Dialogs.showInfoDialog(this, 0, R.string.dialog_message_emptypassword);
				} else
				{
					mAccountService.signin(username, password);
				}

			} else if (mMode == MODE_SIGNUP)
			{
				String username = mUsername.getText().toString();
				String verifycode = mVerifyText.getText().toString();
				String password = mPassword.getText().toString();

				if (TextUtils.isEmpty(username))
				{
					Dialogs.showInfoDialog(this, R.string.dialog_title_invalid_username, R.string.dialog_message_invalid_username);
				} else if (TextUtils.isEmpty(verifycode))
				{
					Dialogs.showInfoDialog(this, 0, R.string.dialog_message_emptyverifycode);
				} else if (TextUtils.isEmpty(password))
				{
					Dialogs.showInfoDialog(this, 0, R.string.dialog_message_emptypassword);
				} else
				{
					mAccountService.signup(username, verifycode, password);
				}
			} else if (mMode == MODE_FORGOT)
			{
				String username = mUsername.getText().toString();
				String verifycode = mVerifyText.getText().toString();
				if (TextUtils.isEmpty(username))
				{
					Dialogs.showInfoDialog(this, R.string.dialog_title_invalid_username, R.string.dialog_message_invalid_username);
				} else if (TextUtils.isEmpty(verifycode))
				{
					Dialogs.showInfoDialog(this, 0, R.string.dialog_message_emptyverifycode);
				} else
				{
					// The forgot step makes no network call. It only stores the phone and code for
					// the later reset request.
					mCurrentUsername = username;
					mCurrentVerifycode = verifycode;
					setMode(MODE_RESET);
				}
			} else if (mMode == MODE_RESET)
			{
				String password = mPassword.getText().toString();
				String newpassword = mPasswordAgain.getText().toString();
				if (TextUtils.isEmpty(password))
				{
					Dialogs.showInfoDialog(this, 0, R.string.dialog_inputpassword);
				} else if (TextUtils.isEmpty(newpassword))
				{
					Dialogs.showInfoDialog(this, 0, R.string.dialog_inputpasswordagain);
				} else if (!password.equals(newpassword))
				{
					Dialogs.showInfoDialog(this, 0, R.string.dialog_passworddismatch);
				} else
				{
					// Sends the code captured in the forgot step. At this point password and
					// newpassword are equal.
					mAccountService.reset(mCurrentUsername, mCurrentVerifycode, newpassword);
				}
			} else if (mMode == MODE_CHANGEPASSWORD)
			{
				String oldpassword = mOldPassword.getText().toString();
				String newpassword = mPassword.getText().toString();
				String newpasswordagain = mPasswordAgain.getText().toString();

				// Only the two new-password entries must be non-empty and match. The old password
				// is passed on as typed.
				if (!TextUtils.isEmpty(newpassword) && !TextUtils.isEmpty(newpasswordagain))
				{
					if (!newpasswordagain.equals(newpassword))
					{
						Toast.makeText(this, R.string.toast_new_password_not_equal,
								Toast.LENGTH_SHORT).show();
					} else
					{
						mAccountService.changePassword(oldpassword, newpassword);
					}
				} else
				{
					Toast.makeText(this, R.string.toast_new_password_empty,
							Toast.LENGTH_SHORT).show();
				}
			}
		} else if (v == mButton2)
		{
			// The secondary button toggles between sign-in and sign-up, and leads back to sign-in
			// from the forgot form. In any other mode it does nothing.
			if (mMode == MODE_SIGNIN)
			{
				setMode(MODE_SIGNUP);
			} else if (mMode == MODE_SIGNUP)
			{
				setMode(MODE_SIGNIN);
			} else if (mMode == MODE_FORGOT)
			{
				setMode(MODE_SIGNIN);
			}
		} else if (v == mAgreement)
		{
			Intent intent = new Intent(Intent.ACTION_VIEW,
					Uri.parse("artisans://agreement"));
			startActivity(intent);
		} else if (v == mForgot)
		{
			setMode(MODE_FORGOT);
		}else if (v == mVerifyButton)
		{
			String username = mUsername.getText().toString();

			if (TextUtils.isEmpty(username))
			{
				Dialogs.showInfoDialog(this, R.string.dialog_title_invalid_username, R.string.dialog_message_invalid_username);
			}else
			{
				// The button is disabled and the countdown started before the request is sent,
				// whatever the request's outcome.
				mVerifyButton.setEnabled(false);
				mHandler.sendEmptyMessage(MSG_COUNTDOWN);

				// verify code type: 1 for signup, 2 otherwise
				int type = 1;
				if (mMode != MODE_SIGNUP)
				{
					type = 2;
				}

				// The phone is URI-encoded into the query string even though the request is a
				// POST. From the forgot form this gives getverifycode.json?phone=<encoded>&type=2.
				StringBuilder url = new StringBuilder(Constants.HOST + "/user/getverifycode.json");
				url.append("?phone=").append(Uri.encode(username));
				url.append("&type=").append(type);

				HttpRequest request = new HttpRequest.Builder().setType(HttpRequest.TYPE_POST).setUrl(url.toString()).setCacheTime(HttpRequest.CACHE_NEVER).build();
				ArtisansApplication.getHttpService().execute(request, new HttpResponseHandler()
				{

					@Override
					public void onRequestStart(long requestId)
					{

					}

					@Override
					public void onRequestFinish(long requestId, HttpServiceMsg msg)
					{
						if (msg instanceof HttpServiceSuccessfulMsg)
						{
							JSONObject result = ((HttpServiceSuccessfulMsg) msg).result;
							try
							{
								// Reading code only checks that the reply has one. A reply missing
								// code or message throws and is ignored, so no toast appears;
								// request failures are ignored as well.
								result.getInt("code");
								Toast.makeText(AccountActivity.this, result.getString("message"), Toast.LENGTH_SHORT).show();
							} catch (Exception e)
							{
							}
						}
					}

					@Override
					public void onRequestFailed(long requestId, HttpServiceMsg msg)
					{

					}
				});
			}
		}
	}
}
