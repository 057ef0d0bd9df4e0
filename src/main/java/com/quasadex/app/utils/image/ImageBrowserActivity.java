/*
 * Shows a swipeable pager of image URLs and lets the user tick up to nine of them. The URL list,
 * the picks and the current page come from the intent extras "urls", "selected" and "current", or
 * from saved state on recreation. The same three keys are saved again so the state survives
 * recreation. Page swipes and select taps change currentIndex or selected, and updateUI then
 * redraws the counter, tick mark and finish button from that state. Finish returns the picks under
 * "selected" with RESULT_OK, and back or missing extras give RESULT_CANCELED.
 */
package com.quasadex.app.utils.image;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.quasadex.app.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Arrays;

public class ImageBrowserActivity extends Activity implements View.OnClickListener {

	/**
	 * The same array reference is handed to the adapter, so page positions and indexes into urls
	 * match.
	 */
	private String[] urls;
	/**
	 * Keeps picked URLs in the order they were tapped; the contains check before adding keeps each
	 * URL at most once.
	 */
	private ArrayList<String> selected = new ArrayList<String>();
	/**
	 * Zero-based index of the page shown; it is updated by onPageSelected and shown one-based.
	 */
	private int currentIndex;

	private TextView mIndex;
	private ImageView mSelect;
	private Button mFinish;

	private static final int MAX_PICK_COUNT = 9;

	private ImageBrowserAdapter mImageBrowserAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A null state means a fresh launch, so the extras are the only source of data.
		if (savedInstanceState == null) {
			Intent intent = getIntent();
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				urls = bundle.getStringArray("urls");
				String[] array = bundle.getStringArray("selected");
				selected.addAll(Arrays.asList(array));
				currentIndex = bundle.getInt("current");
			} else {
				setResult(RESULT_CANCELED);
				finish();
				return;
			}
		} else {
			urls = savedInstanceState.getStringArray("urls");
			selected = savedInstanceState.getStringArrayList("selected");
			currentIndex = savedInstanceState.getInt("current");
		}

		this.setContentView(R.layout.imagebrowser_layout);

		// back
		View back = this.findViewById(R.id.imagebrowser_back);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}

		});

		mIndex = (TextView) findViewById(R.id.imagebrowser_index);
		mSelect = (ImageView) findViewById(R.id.imagebrowser_selectmark);
		mSelect.setOnClickListener(this);
		mFinish = (Button) findViewById(R.id.imagebrowser_finish);
		mFinish.setOnClickListener(this);

		ViewPager viewPager = (ViewPager) findViewById(R.id.imagebrowser_browser);
		// Keeps two pages on each side alive, so up to five ImageViews exist at once.
		viewPager.setOffscreenPageLimit(2);
		mImageBrowserAdapter = new ImageBrowserAdapter(urls);
		viewPager.setAdapter(mImageBrowserAdapter);

		viewPager.setCurrentItem(currentIndex);
		// The listener is attached after the initial jump, so the first page's UI comes from the
		// explicit updateUI call below.
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				currentIndex = position;
				updateUI();
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});

		updateUI();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putStringArray("urls", urls);
		outState.putStringArrayList("selected", selected);
		outState.putInt("current", currentIndex);
	}

	@Override
	public void onClick(View v) {
		if (v == mFinish) {
			Intent intent = new Intent();
			// The order in which URLs were picked is kept in the returned array.
			String[] array = selected.toArray(new String[] {});
			intent.putExtra("selected", array);
			setResult(RESULT_OK, intent);
			finish();
		} else if (v == mSelect) {
			String url = urls[currentIndex];
			// A new pick stops at MAX_PICK_COUNT; unselecting still works at the limit.
			if (!selected.contains(url)) {
				if (selected.size() >= MAX_PICK_COUNT) {
					return;
				}
				selected.add(url);
			} else {
				selected.remove(url);
			}
			updateUI();
		}
	}

	private void updateUI() {
		// For example, index 0 of five URLs reads "1/5".
		mIndex.setText((currentIndex + 1) + "/" + urls.length);
		mSelect.setImageResource(selected.contains(urls[currentIndex]) ? R.drawable.icon_selected : R.drawable.icon_unselected);
		// With no picks, finish is disabled and shows the plain label; otherwise three picks
		// append "(3/9)".
		if (selected.size() == 0) {
			mFinish.setText(R.string.finish);
			mFinish.setEnabled(false);
		} else {
			mFinish.setText(new StringBuilder(getResources().getString(R.string.finish)).append("(").append(selected.size()).append("/").append(MAX_PICK_COUNT).append(")").toString());
			mFinish.setEnabled(true);
		}
	}

	/**
	 * Builds one full-size ImageView per page and lets ImageLoader fill it asynchronously, showing
	 * placeholders while it loads.
	 */
	private class ImageBrowserAdapter extends PagerAdapter {

		private String[] urls = null;
		private DisplayImageOptions options;

		public ImageBrowserAdapter(String[] urls) {
			this.urls = urls;

			// Uses the ic_empty image for empty URLs and while loading, and ic_error on failure.
			// Images are cached in memory only, EXIF orientation is applied, and decoding uses
			// RGB_565.
			options = new DisplayImageOptions.Builder()
					.showImageForEmptyUri(R.drawable.ic_empty)
					.showImageOnLoading(R.drawable.ic_empty)
					.showImageOnFail(R.drawable.ic_error)
					.cacheInMemory(true)
					.cacheOnDisk(false)
					.considerExifParams(true)
					.bitmapConfig(Bitmap.Config.RGB_565)
					.build();
		}

		@Override
		public int getCount() {
			return urls.length;
		}

		public String getUrlByPosition(int position) {
			return urls[position];
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Each page is keyed by its own ImageView, which instantiateItem returns.
			return view == object;
		}

		@Override
		public Object instantiateItem(View pager, int position) {
			ImageView imageView = new ImageView(pager.getContext());
			ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			imageView.setLayoutParams(params);
			ImageLoader.getInstance().displayImage(getUrlByPosition(position), imageView, options);
			((ViewPager) pager).addView(imageView);
			return imageView;
		}

		@Override
		public void destroyItem(View pager, int position, Object view) {
			((ViewPager) pager).removeView((View) view);
		}

	}
}
