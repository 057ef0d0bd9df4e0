/*
 * Stores image sizing hints as name-value pairs in an HttpRequest's entity list and reads them
 * back when the image is decoded. Builder writes width, height, scale and params pairs into the
 * request it wraps; the static getters scan that same list, and getDecodeOptions turns the three
 * sizing values into a bitmap sample size.
 */
package com.quasadex.app.httpservice.util;

import android.graphics.BitmapFactory;
import android.util.Log;
import android.widget.ImageView;

import com.quasadex.app.httpservice.HttpRequest;
import com.quasadex.app.utils.image.ImageSize;
import com.quasadex.app.utils.image.ImageSizeUtils;
import com.quasadex.app.utils.image.ViewScaleType;

import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class ImageHttpRequestUtil {
	
	private static final String TAG = ImageHttpRequestUtil.class.getSimpleName();
	private static final boolean DEBUG = true;

	/**
	 * Changes the wrapped request in place, so build returns the same object it was given; calling
	 * a setter twice adds a second pair, and the getters below return only the first match.
	 */
	public static class Builder {
		
		private final HttpRequest request;
		
		public Builder(HttpRequest request) {
			this.request = request;
		}
		
		public Builder setWidth(int width) {
			request.addEntity(new BasicNameValuePair("width", String.valueOf(width)));
			return this;
		}
		
		public Builder setHeight(int height) {
			request.addEntity(new BasicNameValuePair("height", String.valueOf(height)));
			return this;
		}
		
		public Builder setScaleType(ImageView.ScaleType scaleType) {
			request.getEntity().add(new BasicNameValuePair("scale", scaleType.toString()));
			return this;
		}
		
		public Builder setParams(String params) {
			request.getEntity().add(new BasicNameValuePair("params", params));
			return this;
		}
		
		public HttpRequest build() {
			return request;
		}
	}
	
	/**
	 * Only the URL and the params value form the key, so requests differing just in width, height
	 * or scale share one key; URL "/img" with params "id=7" gives "/imgid=7".
	 */
	public static String getKey(HttpRequest request) {
		StringBuilder key = new StringBuilder(request.getUrl());
		List<NameValuePair> nvps = request.getEntity();
		
		if (nvps != null) {
			for (NameValuePair nvp : nvps) {
				if ("params".equals(nvp.getName())) {
					key.append(nvp.getValue());
					break;
				}
			}
		}
		return key.toString();
	}
	
	/**
	 * A missing pair or null list gives 0; a value that is not a decimal integer makes parseInt
	 * throw NumberFormatException.
	 */
	public static int getWidth(HttpRequest request) {
		List<NameValuePair> nvps = request.getEntity();
		if (nvps != null) {
			for (NameValuePair nvp : nvps) {
				if ("width".equals(nvp.getName())) {
					return Integer.parseInt(nvp.getValue());
				}
			}
		}
		return 0;
	}
	
	public static int getHeight(HttpRequest request) {
		List<NameValuePair> nvps = request.getEntity();
		if (nvps != null) {
			for (NameValuePair nvp : nvps) {
				if ("height".equals(nvp.getName())) {
					return Integer.parseInt(nvp.getValue());
				}
			}
		}
		return 0;
	}
	
	/**
	 * Falls back to CENTER when no scale pair exists; a stored value naming no ScaleType constant
	 * makes valueOf throw IllegalArgumentException.
	 */
	public static ImageView.ScaleType getScaleType(HttpRequest request) {
		List<NameValuePair> nvps = request.getEntity();
		if (nvps != null) {
			for (NameValuePair nvp : nvps) {
				if ("scale".equals(nvp.getName())) {
					return ImageView.ScaleType.valueOf(nvp.getValue());
				}
			}
		}
		
		return ImageView.ScaleType.CENTER;
	}
	
	/**
	 * srcOptions must already hold the source outWidth and outHeight; only inSampleSize is set, on
	 * the same object that is returned.
	 */
	public static BitmapFactory.Options getDecodeOptions(HttpRequest request, BitmapFactory.Options srcOptions) {
		int targetHeight = getHeight(request);
		int targetWidth = getWidth(request);
		ImageView.ScaleType scaleType = getScaleType(request);
		
		if (DEBUG) {
			Log.d(TAG, "getDecodeOptions targetWidth=" + targetWidth + " targetHeight=" + targetHeight + 
				" srcWidth=" + srcOptions.outWidth + " srcHeight=" + srcOptions.outHeight);
		}
		
		srcOptions.inSampleSize = ImageSizeUtils.computeImageSampleSize(new ImageSize(srcOptions.outWidth, srcOptions.outHeight),
				new ImageSize(targetWidth, targetHeight), ViewScaleType.fromImageViewScaleType(scaleType), true);
		
		return srcOptions;
	}
	
}
