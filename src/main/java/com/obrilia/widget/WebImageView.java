/*
 * Image view that loads its picture over HTTP through the application's image service, sized to
 * its current width and height. The three public URL setters differ only in cache time, and all of
 * them go through the private setUrl. setUrl stores the cache time so that onAttachedToWindow can
 * request again, and detaching aborts the pending request. The loading, error and default
 * drawables come from XML attributes, and the finish and fail callbacks act only when their id
 * matches requestID.
 */
package com.obrilia.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import com.obrilia.app.ArtisansApplication;
import com.obrilia.app.R;
import com.quasadex.app.httpservice.HttpRequest;
import com.quasadex.app.httpservice.HttpResponseHandler;
import com.quasadex.app.httpservice.HttpServiceMsg;
import com.quasadex.app.httpservice.ImageHttpServiceSuccessfulMsg;
import com.quasadex.app.httpservice.util.ImageHttpRequestUtil;

public class WebImageView extends ImageView implements HttpResponseHandler {

	/**
	 * Debug logging is on, so each request and each result writes a log line.
	 */
	private static final boolean DEBUG = true;
	private static final String TAG = "WebImageView";
	
	private String url;
	
	private Drawable loadingImage, errorImage, defaultImage;
	/**
	 * Id of the pending image request, compared in the callbacks so that a response for an older
	 * URL cannot replace a newer image.
	 */
	private long requestID;
	private long cacheTime;

	public WebImageView(Context context) {
		super(context);
	}
	
	public WebImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.WebImageView);
		loadingImage = a.getDrawable(R.styleable.WebImageView_loadingImage);
		errorImage = a.getDrawable(R.styleable.WebImageView_errorImage);
		defaultImage = a.getDrawable(R.styleable.WebImageView_defaultImage);
		a.recycle();
		
		// The default image shows until a load succeeds, and it is also the fallback when no error
		// image is set.
		if(defaultImage != null) this.setImageDrawable(defaultImage);
	}
	
	public void setUrlNonCache(String url){
		this.url = url;
		// Not cached; setUrlPermanent never expires, and setUrl(String) keeps the image for one
		// hour.
		setUrl(HttpRequest.CACHE_NEVER);
	}
	
	public void setUrlPermanent(String url){
		this.url = url;
		setUrl(HttpRequest.CACHE_PERMANENT);
	}
	
	public void setUrl(String url){
		this.url = url;
		setUrl(HttpRequest.CACHE_HOURLY);
	}
	
	private void setUrl(long cachetime){
		cacheTime = cachetime;
		// A null or empty URL sends nothing and leaves the current image and requestID as they
		// are.
		if(!TextUtils.isEmpty(url)){
			final int width = this.getWidth();
			final int height = this.getHeight();
			
			if(DEBUG) Log.d(TAG, "setUrl width="+width +" height="+height);
			
			HttpRequest request = new HttpRequest.Builder().setType(HttpRequest.TYPE_GET).setUrl(url).setCacheTime(cachetime).build();
			ImageHttpRequestUtil.Builder builder = new ImageHttpRequestUtil.Builder(request);
			// The size string goes in as params, for example 120*80 for a 120x80 view; before
			// layout both sizes are 0.
			request = builder.setWidth(width).setHeight(height).setParams(String.valueOf(width)+"*"+String.valueOf(height)).build();
			
			// Replacing requestID without aborting the previous request means that request's
			// callbacks are then ignored.
			requestID = ArtisansApplication.getImageHttpService().execute(request, this);
		}
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Re-requests on every attach with the cache time the URL was set with, which also covers a
		// URL set before the view had a size; an empty URL is a no-op.
		setUrl(cacheTime);
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// requestID starts at 0, not INVALID_REQUESTID, so this also runs when no request was ever made.
		if(requestID != HttpRequest.INVALID_REQUESTID){
			ArtisansApplication.getImageHttpService().abort(requestID);
		}
	}

	@Override
	public void onRequestStart(long id) {
		if(DEBUG) Log.i(TAG, "start to fetch image from " + url+" id="+id);
		// This is not checked against requestID, so any request that starts shows the loading
		// image.
		if(loadingImage != null) this.setImageDrawable(loadingImage);
	}

	@Override
	public void onRequestFinish(long id, HttpServiceMsg msg) {
		if(id == requestID){
			requestID = HttpRequest.INVALID_REQUESTID;
			// A success message without a bitmap is shown like a failure.
			if (msg instanceof ImageHttpServiceSuccessfulMsg && ((ImageHttpServiceSuccessfulMsg) msg).bitmap != null) {
				if(DEBUG) Log.i(TAG, "succeed to fetch image from " + url);
				this.setImageBitmap(((ImageHttpServiceSuccessfulMsg) msg).bitmap);
			} else {
				if(errorImage != null) this.setImageDrawable(errorImage);
				else if(defaultImage != null) this.setImageDrawable(defaultImage);
			}
		}
	}

	@Override
	public void onRequestFailed(long id, HttpServiceMsg msg) {
		if(id == requestID){
			requestID = HttpRequest.INVALID_REQUESTID;
			if(DEBUG) Log.w(TAG, "fail to fetch image from " + url);
			// The error image is used first, then the default; with neither set, the previous
			// drawable stays.
			if(errorImage != null) this.setImageDrawable(errorImage);
			else if(defaultImage != null) this.setImageDrawable(defaultImage);
		}
	}
}
