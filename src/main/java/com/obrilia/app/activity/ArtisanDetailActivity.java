/*
 * Shows one artisan's detail page through top, info and comment fragments, fetching the record
 * once at creation by the aid query parameter. The HTTP reply is parsed into an ArtisanResult,
 * kept for getResult, and pushed to every DetailFragment; failures and non-200 codes send null
 * instead. Fragments can start sign-in through signin, and the sign-in activity's result is
 * forwarded back to them. The title bar offers close and share.
 */
package com.obrilia.app.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.obrilia.app.ArtisansApplication;
import com.obrilia.app.Constants;
import com.obrilia.app.R;
import com.obrilia.app.detail.fragment.CommentFragment;
import com.obrilia.app.detail.fragment.DetailFragment;
import com.obrilia.app.detail.fragment.InfoFragment;
import com.obrilia.app.detail.fragment.TopFragment;
import com.obrilia.app.dialog.ShareDialog;
import com.obrilia.app.model.ArtisanResult;
import com.obrilia.util.ShareUtils;
import com.quasadex.app.activity.LinearFragmentActivity;
import com.quasadex.app.httpservice.HttpRequest;
import com.quasadex.app.httpservice.HttpResponseHandler;
import com.quasadex.app.httpservice.HttpServiceMsg;
import com.quasadex.app.httpservice.HttpServiceSuccessfulMsg;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ArtisanDetailActivity extends LinearFragmentActivity
		implements HttpResponseHandler, ShareDialog.ShareListener
{
	private String mAid;

	/**
	 * Id of the in-flight fetch, or INVALID_REQUESTID once it has finished or failed. Callbacks
	 * with any other id are ignored, and onDestroy aborts only a fetch that is still pending.
	 */
	private long mFetchRequestId = HttpRequest.INVALID_REQUESTID;

	/**
	 * Request code returned by the account service when sign-in starts. onActivityResult matches
	 * incoming results against it.
	 */
	private int mSigninRequestCode;

	private ArtisanResult mResult;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setBackground(R.drawable.background_detail);
		// A fresh launch takes aid from the intent URI, while a recreated one takes it from the
		// saved state. The detail is fetched again in both cases.
		if (savedInstanceState == null)
		{
			Intent intent = getIntent();
			mAid = intent.getData().getQueryParameter("aid");
		} else
		{
			mAid = savedInstanceState.getString("aid");
		}

		List<Fragment> fragments = new ArrayList<Fragment>();
		fragments.add(new TopFragment());
		fragments.add(new InfoFragment());
		fragments.add(new CommentFragment());
		addFragments(fragments);

		fetchDetail();

	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		outState.putString("aid", mAid);
	}

	@Override
	protected View getMainTitle()
	{
		// Inflated without a parent and given a transparent background, so the detail background
		// set in onCreate shows behind the title.
		View title = LayoutInflater.from(this).inflate(R.layout.title_custom_layout,
				null);
		title.setBackgroundResource(R.color.transparent);
		View cancel = title.findViewById(R.id.title_custom_leftbutton1);
		cancel.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});

		ImageView share = (ImageView) title.findViewById(R.id.title_custom_rightbutton1);
		share.setImageResource(R.drawable.icon_share);
		share.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Builds a new share dialog on each click, anchored to the tapped view. The chosen
				// share type comes back through onSharing.
				ShareDialog shareDialog = new ShareDialog();
				shareDialog.setShareListener(ArtisanDetailActivity.this);
				shareDialog.show(v.getContext(), v);
			}
		});
		return title;
	}

	public void fetchDetail()
	{
		// aid is URI-encoded into the query string, giving getArtisan.json?aid=<encoded>.
		String url = Constants.HOST + "/artisans/getArtisan.json?aid=" + Uri.encode(mAid);
		HttpRequest request = new HttpRequest.Builder().setType(HttpRequest.TYPE_GET)
				.setUrl(url).setCacheTime(HttpRequest.CACHE_NEVER).build();
		mFetchRequestId = ArtisansApplication.getHttpService().execute(request, this);
	}

	public void signin()
	{
		mSigninRequestCode = ArtisansApplication.getAccountService().startSignin(this);
	}

	/**
	 * Null until a fetch succeeds, and cleared again whenever a fetch starts.
	 */
	public final ArtisanResult getResult()
	{
		return mResult;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// Any result other than RESULT_OK, including a cancel, is reported to the fragments as a
		// failed sign-in.
		if (mSigninRequestCode == requestCode)
		{
			if (resultCode == RESULT_OK)
			{
				notifyDetailFragmentsSignIn(true);
			} else
			{
				notifyDetailFragmentsSignIn(false);
			}
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		if (mFetchRequestId != HttpRequest.INVALID_REQUESTID)
		{
			ArtisansApplication.getHttpService().abort(mFetchRequestId);
		}
	}

	@Override
	public void onRequestStart(long requestId)
	{
		if (requestId == mFetchRequestId)
		{
			// Clearing here means that a non-200 reply or a parse error leaves mResult null when
			// the fragments are notified.
			mResult = null;
		}
	}

	@Override
	public void onRequestFinish(long requestId, HttpServiceMsg msg)
	{
		if (requestId == mFetchRequestId)
		{
			mFetchRequestId = HttpRequest.INVALID_REQUESTID;
			if (msg instanceof HttpServiceSuccessfulMsg)
			{
				JSONObject result = ((HttpServiceSuccessfulMsg) msg).result;
				try
				{
					int code = result.getInt("code");
					if (code == 200)
					{
						JSONObject data = result.getJSONObject("data");
						mResult = new ArtisanResult(data);
					}
				} catch (JSONException e)
				{
					e.printStackTrace();
				}
			}
			// Fragments are notified even when the code was not 200 or parsing threw, and receive
			// null in that case.
			notifyDetailFragments(mResult);
		}
	}

	@Override
	public void onRequestFailed(long requestId, HttpServiceMsg msg)
	{
		if (requestId == mFetchRequestId)
		{
			mFetchRequestId = HttpRequest.INVALID_REQUESTID;
			notifyDetailFragments(null);
		}
	}

	/**
	 * Only fragments that implement DetailFragment are told; any others in the manager are
	 * skipped.
	 */
	private void notifyDetailFragments(ArtisanResult result)
	{
		List<Fragment> fragments = getSupportFragmentManager().getFragments();
		for (Fragment fragment : fragments)
		{
			if (fragment instanceof DetailFragment)
			{
				((DetailFragment) fragment).onDetailFetched(result);
			}
		}
	}

	private void notifyDetailFragmentsSignIn(boolean result)
	{
		List<Fragment> fragments = getSupportFragmentManager().getFragments();
		for (Fragment fragment : fragments)
		{
			if (fragment instanceof DetailFragment)
			{
				((DetailFragment) fragment).onSignin(result);
			}
		}
	}

	@Override
	public void onSharing(ShareDialog.ShareType shareType)
	{
		ShareUtils.share(this, shareType);
	}
}
