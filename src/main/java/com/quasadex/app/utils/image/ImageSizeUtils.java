package com.quasadex.app.utils.image;

public class ImageSizeUtils {

	/**
	 * Returns the BitmapFactory.Options.inSampleSize that shrinks srcSize towards targetSize
	 * without going below it: each side's ratio is source / target rounded down; FIT_INSIDE takes
	 * the larger ratio, CROP the smaller one. A target side of 0 does not limit that side (both 0
	 * give 1). With powerOf2Scale the result is rounded down to a power of two, e.g. 2000x1000
	 * into 300x300 gives 6 for FIT_INSIDE, 4 with powerOf2Scale, and 3 (2) for CROP. Never below 1.
	 */
	public static int computeImageSampleSize(ImageSize srcSize, ImageSize targetSize, ViewScaleType viewScaleType,
			boolean powerOf2Scale) {
		int srcWidth = srcSize.getWidth();
		int srcHeight = srcSize.getHeight();
		int targetWidth = targetSize.getWidth();
		int targetHeight = targetSize.getHeight();
		// An unknown source size means no shrinking.
		if (srcWidth <= 0 || srcHeight <= 0) {
			return 1;
		}

		// Integer division rounds down, so the sample never shrinks below the target, e.g. 999/300
		// gives 3.
		int widthScale = targetWidth > 0 ? srcWidth / targetWidth : 0;
		int heightScale = targetHeight > 0 ? srcHeight / targetHeight : 0;

		int scale;
		// Only the height limits here. With both sides unset, heightScale is 0 and the result is
		// 1.
		if (targetWidth <= 0) {
			scale = heightScale;
		} else if (targetHeight <= 0) {
			scale = widthScale;
		} else if (viewScaleType == ViewScaleType.FIT_INSIDE) {
			scale = Math.max(widthScale, heightScale);
		} else {
			scale = Math.min(widthScale, heightScale);
		}

		if (scale < 1) {
			return 1;
		}
		if (powerOf2Scale) {
			// Rounds down, so the picture still stays at or above the target.
			scale = Integer.highestOneBit(scale);
		}
		return scale;
	}
}
