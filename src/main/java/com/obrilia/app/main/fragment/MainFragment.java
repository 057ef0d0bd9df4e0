/*
 * Builds the home screen: an image banner and a grid of category icons, each of which opens its
 * URL through an ACTION_VIEW intent. Once the activity exists, it registers for city changes and
 * sends two daily-cached GET requests. onRequestFinish tells the replies apart by the stored
 * request ids, parses the JSON, sorts the entries and hands them to the banner view or the grid
 * adapter. A city change resends only the category request. onDestroy aborts any request whose id
 * is still set and removes the city listener.
 */
package com.obrilia.app.main.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.obrilia.app.ArtisansApplication;
import com.obrilia.app.Constants;
import com.obrilia.app.Environment;
import com.obrilia.app.R;
import com.obrilia.app.model.Category;
import com.obrilia.app.model.MainBanner;
import com.obrilia.app.service.CityService;
import com.obrilia.widget.ImageBannerView;
import com.quasadex.app.httpservice.HttpRequest;
import com.quasadex.app.httpservice.HttpResponseHandler;
import com.quasadex.app.httpservice.HttpServiceMsg;
import com.quasadex.app.httpservice.HttpServiceSuccessfulMsg;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainFragment extends Fragment implements HttpResponseHandler, CityService.CityChangedListener {
	
	private static final String TAG = "MainFragment";
	private static final boolean DEBUG = true;
	
	/**
	 * The grid height is split across this many rows. For a 600px grid, each cell is 150px tall
	 * and each icon is 75px square.
	 */
	private static final int ROWS = 4;
	
	/**
	 * Ids of pending requests; INVALID_REQUESTID means none is pending. onRequestFinish resets
	 * them, so onDestroy aborts only requests still running.
	 */
	private long mCategoryRequestId = HttpRequest.INVALID_REQUESTID;
	private long mBannersRequestId = HttpRequest.INVALID_REQUESTID;
	
	private ViewGroup root;
	private ImageBannerView mBannerView;
	private GridView mIcons;
	private IconsAdapter mIconsAdapter;
	
	/**
	 * Banners in the order given to mBannerView. The click handler indexes this list by banner
	 * position, so it has to stay in step with the URLs passed to setUrls.
	 */
	private ArrayList<MainBanner> mBanners = new ArrayList<MainBanner>();
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Removed again in onDestroy.
		ArtisansApplication.getCityService().addCityChangedListener(this);
		
		requestCategory();
		requestBanners();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		
		// create the root container, and boolean is false because it will auto add to container when returning
		root = (ViewGroup) inflater.inflate(R.layout.fragment_main_layout, container, false);
		
		// set the banner view
		// set on banner clicked listener
		mBannerView = (ImageBannerView) root.findViewById(R.id.main_banner);
		// index is used directly as a list index. A bad URL, an out-of-range index or a missing
		// activity is caught and only logged.
		mBannerView.setOnBannerClickedListener(new ImageBannerView.OnBannerClickedListener() {
			
			@Override
			public void onBannerClicked(int index) {
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mBanners.get(index).url));
					startActivity(intent);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		
		// set the adapter
		mIcons = (GridView) root.findViewById(R.id.main_icons);
		mIconsAdapter = new IconsAdapter();
		mIcons.setAdapter(mIconsAdapter);
		mIcons.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The category name is appended to the category's URL as the title query parameter
				// before launching; launch failures are logged.
				Category category = (Category) mIconsAdapter.getItem(position);
				
				try {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(category.url).buildUpon().appendQueryParameter("title", category.name).build()));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		
		return root;
	}
	
	// request data
	
	private void requestCategory() {
		StringBuilder url = new StringBuilder(Constants.HOST + "/index/getIcons.json");
		// The cache is keyed by URL, so the city goes into it: another city gets its own icons.
		url.append("?cid=").append(Environment.getSelectedCityid());
		
		HttpRequest request = new HttpRequest.Builder().setType(HttpRequest.TYPE_GET).setUrl(url.toString()).setCacheTime(HttpRequest.CACHE_DAILY).build();
		// The id is kept so onRequestFinish can tell this reply from the banner reply. A new call
		// overwrites the id of any earlier category request.
		mCategoryRequestId = ArtisansApplication.getHttpService().execute(request, this);
	}
	
	/**
	 * The banner URL carries no city, and onCityChanged does not resend this request.
	 */
	private void requestBanners () {
		StringBuilder url = new StringBuilder(Constants.HOST + "/index/getBanners.json");
		
		HttpRequest request = new HttpRequest.Builder().setType(HttpRequest.TYPE_GET).setUrl(url.toString()).setCacheTime(HttpRequest.CACHE_DAILY).build();
		mBannersRequestId = ArtisansApplication.getHttpService().execute(request, this);
	}

	@Override
	public void onRequestStart(long requestid) {

	}

	@Override
	public void onRequestFinish(long requestid, HttpServiceMsg msg) {
		// Replies are matched by id. A reply whose id is no longer held, such as one from a
		// category request replaced by a city change, falls through both branches and is ignored.
		if (mCategoryRequestId == requestid) {
			// for category
			mCategoryRequestId = HttpRequest.INVALID_REQUESTID;
			
			if (msg instanceof HttpServiceSuccessfulMsg) {
				JSONObject result = ((HttpServiceSuccessfulMsg) msg).result;
				try {
					// Only a body code of 200 is used. Any other code leaves the grid as it was,
					// and a missing key raises a JSONException that is only logged.
					if (result.getInt("code") == 200) {
						JSONArray list = result.getJSONObject("data").getJSONArray("homeIconList");
						int length = list.length();
						ArrayList<Category> icons = new ArrayList<Category>(length);
						for (int i = 0; i < length; i++) {
							icons.add(new Category(list.getJSONObject(i)));
						}
						// Sorting uses Category's natural order, which decides the grid order.
						Collections.sort(icons);
						// Replaces the adapter contents rather than appending to them.
						mIconsAdapter.addIcons(icons);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		else if (mBannersRequestId == requestid) {
			// for banners
			mBannersRequestId = HttpRequest.INVALID_REQUESTID;
			
			if (msg instanceof HttpServiceSuccessfulMsg) {
				JSONObject result = ((HttpServiceSuccessfulMsg) msg).result;
				try {
					if (result.getInt("code") == 200) {
						JSONObject data = result.getJSONObject("data");
						JSONArray banners = data.getJSONArray("indexBanners");
						if(banners != null){
							mBanners.clear();
							for(int i = 0;i< banners.length();i++){
								MainBanner banner = new MainBanner(banners.getJSONObject(i));
								mBanners.add(banner);
							}
							
							// The list is sorted before the picture URLs are copied out, so
							// pics[i] and mBanners.get(i) describe the same banner when it is
							// clicked.
							Collections.sort(mBanners);
							String[] pics = new String[mBanners.size()];
							for(int i = 0;i< pics.length;i++){
								pics[i] = mBanners.get(i).pic;
							}
							mBannerView.setUrls(pics, new int[] { R.drawable.banner1, R.drawable.banner2, R.drawable.banner3 });
						}

					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		
		}
	}

	@Override
	public void onRequestFailed(long requestid, HttpServiceMsg msg) {
		if (mCategoryRequestId == requestid) {
			mCategoryRequestId = HttpRequest.INVALID_REQUESTID;
		}
	}

	@Override
	public void onCityChanged(CityService.City newcity) {
		requestCategory();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// An id is still set only while its request is pending, because onRequestFinish resets it.
		if (mCategoryRequestId != HttpRequest.INVALID_REQUESTID) {
			ArtisansApplication.getHttpService().abort(mCategoryRequestId);
		}
		if (mBannersRequestId != HttpRequest.INVALID_REQUESTID) {
			ArtisansApplication.getHttpService().abort(mBannersRequestId);
		}
		ArtisansApplication.getCityService().removeCityChangedListener(this);
	}
	
	/**
	 * Grid adapter over the sorted categories; item ids are simply positions.
	 */
	private class IconsAdapter extends BaseAdapter {
		
		private ArrayList<Category> categories = new ArrayList<Category>();
		private DisplayImageOptions options;
		
		public IconsAdapter() {
			// set the display image options
			options = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).build();
		}
		
		public void addIcons(List<Category> categories) {
			this.categories.clear();
			this.categories.addAll(categories);
			notifyDataSetChanged();
		}
		
		@Override
		public int getCount() {
			return categories.size();
		}

		@Override
		public Object getItem(int position) {
			return categories.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View root;
			
			// Reuses the recycled cell when the grid offers one; otherwise inflates a new one.
			if (convertView == null) {
				root = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_main_icon_layout, parent, false);
			}
			else {
				root = convertView;
			}
			
			Category category = (Category) getItem(position);
			
			ImageView icon = ((ImageView) root.findViewById(R.id.main_item_icon));
			ImageLoader.getInstance().displayImage(category.iconurl, icon, options);
			
			TextView title = ((TextView) root.findViewById(R.id.main_item_text));
			title.setText(category.name);
			
			View rightline = root.findViewById(R.id.main_item_right_line);
			// Even positions show the right divider and odd ones hide it: position 4 shows it,
			// position 5 does not.
			rightline.setVisibility((position & 0x0001) == 0x0000 ? View.VISIBLE : View.INVISIBLE);
			
			// Sizes are recomputed from the grid's current height every time a cell is bound.
			root.getLayoutParams().height = mIcons.getHeight() / ROWS;
			
			icon.getLayoutParams().height = mIcons.getHeight() / ROWS / 2;
			icon.getLayoutParams().width = mIcons.getHeight() / ROWS / 2;
			
			return root;
		}
		
	}

}
