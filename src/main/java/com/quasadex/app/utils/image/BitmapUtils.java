/*
 * Shrinks images into smaller bitmaps to save memory. The two methods that take a target size and
 * scale type get an integer sample size from ImageSizeUtils. The file variant decodes at that
 * subsampling, while the bitmap variant scales an already decoded bitmap by its reciprocal. The
 * one-argument file variant fits the image within 700 pixels on its longer side. It retries with
 * coarser sampling when a decode yields nothing or throws, and returns null when no decode
 * succeeds.
 */
package com.quasadex.app.utils.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.Log;
import android.widget.ImageView;

public class BitmapUtils {

	private static final String TAG = "BitmapUtils";
	
	private static final boolean DEBUG = true;
	
	public static Bitmap getShrinkedBitmapFromFile(String filepath, int targetWidth, int targetHeight, ImageView.ScaleType targetScaleType) {
		if (DEBUG) Log.d(TAG, "getShrinkedBitmapFromFile filepath=" + filepath + " targetWidth=" + targetWidth + " targetHeight=" + targetHeight);
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// With inJustDecodeBounds set, decodeFile allocates no pixels and only fills outWidth and
		// outHeight, which feed the sample size computation.
		opts.inJustDecodeBounds = true;
		Bitmap bitmap = BitmapFactory.decodeFile(filepath, opts);
		if (DEBUG) Log.d(TAG, "getShrinkedBitmapFromFile srcWidth=" + opts.outWidth + " srcHeight=" + opts.outHeight);
		opts.inSampleSize = ImageSizeUtils.computeImageSampleSize(new ImageSize(opts.outWidth, opts.outHeight), new ImageSize(targetWidth, targetHeight), ViewScaleType.fromImageViewScaleType(targetScaleType), true);
		// The flag must be cleared, or the second decode would again return no pixels.
		opts.inJustDecodeBounds = false;
		bitmap = BitmapFactory.decodeFile(filepath, opts);
		if (DEBUG) Log.d(TAG, "getShrinkedBitmapFromFile get a smaller one width=" + opts.outWidth + " height=" + opts.outHeight + " sampleSize=" + opts.inSampleSize);
		
		return bitmap;
	}
	
	public static Bitmap getShrinkedBitmapFromBitmap(Bitmap sourceBitmap, int targetWidth, int targetHeight, ImageView.ScaleType targetScaleType) {
		if (DEBUG) Log.d(TAG, "getShrinkedBitmapFromBitmap sourceBitmap=" + sourceBitmap + " targetWidth=" + targetWidth + " targetHeight=" + targetHeight);
		int sampleSize = ImageSizeUtils.computeImageSampleSize(new ImageSize(sourceBitmap.getWidth(), sourceBitmap.getHeight()), new ImageSize(targetWidth, targetHeight), ViewScaleType.fromImageViewScaleType(targetScaleType), true);
		Matrix matrix = new Matrix();
		// Scaling by the reciprocal mimics subsampling; for example, sample size 2 turns a
		// 2000x1000 source into 1000x500.
		matrix.postScale(1.0f / sampleSize, 1.0f / sampleSize);
		Bitmap bitmap = Bitmap.createBitmap(sourceBitmap, 0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight(), matrix, true);
		
		return bitmap;
	}

	public static Bitmap getShrinkedBitmapFromFile(String filepath) {
		Bitmap bitmap = null;
		Bitmap resizedBitmap = null;
		int sampling = 1;
		int maxWidth = 700;
		int maxHeight = 700;
		// Holds the longer source side, or -1 if the bounds decode cannot read the file.
		int size;

		// Get image's size
		BitmapFactory.Options opt = null;
		try {
			opt = new BitmapFactory.Options();
			opt.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(filepath, opt);
			size = Math.max(opt.outWidth, opt.outHeight);

			// Calculate sampling
			if (size > maxHeight) {
				// Integer division rounds down, so e.g. 1500/700 gives 2 and 1400/700 gives 2,
				// while 1399 stays at 1; at most 8, so the decode loop below runs.
				sampling = Math.min(size / maxHeight, 8);
			}
		} catch (Exception e) {
			return resizedBitmap;
		}

		// Decode the original image
		while (sampling <= 8) {
			// Stops at the first successful decode, so sampling keeps the value that failed last,
			// doubled.
			if (bitmap != null)
				break;
			try {
				opt = new BitmapFactory.Options();
				// RGB_565 takes 2 bytes per pixel instead of 4 and drops alpha.
				opt.inPreferredConfig = Bitmap.Config.RGB_565;
				opt.inPurgeable = true;
				opt.inInputShareable = true;
				opt.inSampleSize = sampling;

				bitmap = BitmapFactory.decodeFile(filepath, opt);
			} catch (Throwable e) {
				if (maxWidth > 700) {
					maxWidth = 700;
					maxHeight = 700;
					sampling = size / maxHeight;
				}
			}
			// Doubles after each pass, so a start of 2 tries 2, 4 and 8 before giving up; a decode
			// that returns null without throwing is retried the same way.
			sampling *= 2;
		}
		if (bitmap == null) {
			return resizedBitmap;
		}

		try {
			// Compute image rate
			float w = (float) Math.min(bitmap.getWidth(), bitmap.getHeight());
			float h = (float) Math.max(bitmap.getWidth(), bitmap.getHeight());

			// Just resize, don't crop
			float scaleW = (float) maxWidth / w;
			float scaleH = (float) maxHeight / h;
			// Because h is the longer side, scale equals 700/h; for example, 1600x1200 decodes at
			// sampling 2 to 800x600, and 0.875 gives 700x525.
			float scale = Math.min(scaleH, scaleW);

			resizedBitmap = bitmap;
			if (scale < 1.0f) {
				resizedBitmap = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * scale), (int) (bitmap.getHeight() * scale), true);
			}
		} catch (Throwable e) {
			// This fallback ignores aspect ratio and forces a square 700x700 result.
			resizedBitmap = Bitmap.createScaledBitmap(bitmap, 700, 700, true);
		}
		return resizedBitmap;
	}
}
