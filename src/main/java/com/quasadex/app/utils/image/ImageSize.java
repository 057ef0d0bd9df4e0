package com.quasadex.app.utils.image;

/**
 * A width and height in pixels; 0 stands for a side that is not set.
 */
public class ImageSize {

	/**
	 * Fixed once built. computeImageSampleSize treats a negative side like 0.
	 */
	private final int width;
	private final int height;

	public ImageSize(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}
}
