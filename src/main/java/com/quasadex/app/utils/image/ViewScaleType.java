package com.quasadex.app.utils.image;

import android.widget.ImageView;

/**
 * How a picture is fitted into its view, as far as decoding cares.
 */
public enum ViewScaleType {
	/** The whole picture shows inside the view, so the larger ratio decides. */
	FIT_INSIDE,
	/** The picture fills the view on both sides (cropped or stretched), so the smaller ratio decides. */
	CROP;

	/**
	 * imageView must not be null.
	 */
	public static ViewScaleType fromImageView(ImageView imageView) {
		return fromImageViewScaleType(imageView.getScaleType());
	}

	/**
	 * FIT_CENTER, FIT_START, FIT_END and CENTER_INSIDE show the whole picture; CENTER,
	 * CENTER_CROP, FIT_XY and MATRIX fill the view on both sides.
	 */
	public static ViewScaleType fromImageViewScaleType(ImageView.ScaleType scaleType) {
		// A null scale type throws NullPointerException from the switch.
		switch (scaleType) {
			case FIT_CENTER:
			case FIT_START:
			case FIT_END:
			case CENTER_INSIDE:
				return FIT_INSIDE;
			// Every other scale type counts as CROP.
			default:
				return CROP;
		}
	}
}
