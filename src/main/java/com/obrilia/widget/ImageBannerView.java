/*
 * Pages the banner's pictures by replacing the pager's adapter on each setUrls call. The adapter
 * makes one new ImageView per page, starts its load through ImageLoader with memory and disk
 * caching, and adds it to the pager. destroyItem removes the page again, and the page view is
 * itself the page key. Click handlers read mListener when a tap happens, so setting a listener
 * after setUrls also applies to pages that already exist.
 */
package com.obrilia.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * Banner pager: one page per picture URL, each loaded through ImageLoader. Page i shows
 * placeholders[i % placeholders.length] while it loads or when its URL is empty or fails; with no
 * URLs at all it shows one page per placeholder. A tap on a URL page reports its index.
 */
public class ImageBannerView extends ViewPager {

    /**
     * The index passed is the page's position in the URL array given to setUrls.
     */
    public interface OnBannerClickedListener {
        void onBannerClicked(int index);
    }

    /**
     * May be null; taps are then ignored.
     */
    private OnBannerClickedListener mListener;

    public ImageBannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnBannerClickedListener(OnBannerClickedListener listener) {
        mListener = listener;
    }

    /**
     * Null arrays become empty ones; with both empty getCount is 0 and the banner shows no page.
     */
    public void setUrls(String[] urls, int[] placeholders) {
        // A new adapter, so pages made for the previous URLs are not reused.
        setAdapter(new BannerAdapter(urls == null ? new String[0] : urls,
                placeholders == null ? new int[0] : placeholders));
    }

    private class BannerAdapter extends PagerAdapter {

        private final String[] mUrls;
        private final int[] mPlaceholders;

        BannerAdapter(String[] urls, int[] placeholders) {
            mUrls = urls;
            mPlaceholders = placeholders;
        }

        @Override
        public int getCount() {
            // For example, with 3 URLs and 2 placeholders there are 3 pages, and they wait on
            // placeholders 0, 1 and 0.
            return mUrls.length > 0 ? mUrls.length : mPlaceholders.length;
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            ImageView image = new ImageView(container.getContext());
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // Here the count equals the placeholder count, so position always indexes
            // mPlaceholders. These pages get no click listener.
            if (mUrls.length == 0) {
                image.setImageResource(mPlaceholders[position]);
            } else {
                // RGB_565 uses half the memory of ARGB_8888 but has no alpha channel.
                DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder()
                        .cacheInMemory(true)
                        .cacheOnDisk(true)
                        .bitmapConfig(Bitmap.Config.RGB_565);
                // The check avoids a modulo by zero; with no placeholders the page stays blank
                // until its picture arrives.
                if (mPlaceholders.length > 0) {
                    int placeholder = mPlaceholders[position % mPlaceholders.length];
                    builder.showImageOnLoading(placeholder)
                            .showImageForEmptyUri(placeholder)
                            .showImageOnFail(placeholder);
                }
                // The load is asynchronous; the placeholder set above shows until the picture
                // arrives or the load fails.
                ImageLoader.getInstance().displayImage(mUrls[position], image, builder.build());
                image.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mListener != null) {
                            // position is captured as final, so each page reports its own index.
                            mListener.onBannerClicked(position);
                        }
                    }
                });
            }
            // Each page fills the whole pager.
            container.addView(image, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            return image;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // A removed page is not reused; instantiateItem builds and loads a new view when the
            // pager needs it again.
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the view itself as the key, so identity is the test.
            return view == object;
        }
    }
}
