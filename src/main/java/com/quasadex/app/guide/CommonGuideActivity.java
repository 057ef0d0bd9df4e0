/*
 * Shows a swipeable guide built from page layouts that the subclass supplies, with an optional
 * indicator image per page and an optional overlay per page that opens a URI when tapped. onCreate
 * reads the four hooks once, checks them, inflates every page up front into a pager adapter, and,
 * when navigator images exist, inflates the overlays and updates the indicator and the overlay on
 * each page change. The navigator, intent and intent-layout arrays run in parallel and are indexed
 * by page position. Only the content list is required; the other hooks return null by default.
 */
package com.quasadex.app.guide;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.quasadex.app.R;

public abstract class CommonGuideActivity extends Activity
{

	private ImageView mNavigator;
	private int[] mGuideContentList;
	private int[] mGuideNavigators;
	private String[] mIntents;
	private int[] mIntentsLayout;
	private FrameLayout mIntentlayoutContainer;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.commonguide_layout);
		this.mGuideContentList = getGuideContentList();
		this.mGuideNavigators = getGuideNavigatorList();
		this.mIntents = getIntents();
		this.mIntentsLayout = getIntentsLayout();
		
		checkContent();

        mNavigator = (ImageView) this.findViewById(R.id.guide_index);
        mIntentlayoutContainer = (FrameLayout) this.findViewById(R.id.guide_intent_layout);
        ViewPager viewPager = (ViewPager) this.findViewById(R.id.guide_viewpager);

		ImagePageAdapter adapter = new ImagePageAdapter(this, this.mGuideContentList);
		viewPager.setAdapter(adapter);
		// Keeps every page attached, because each page view is inflated once in the adapter and
		// then reused.
		viewPager.setOffscreenPageLimit(mGuideContentList.length - 1);

		// Overlays and the indicator are set up only when navigator images are given; without
		// them, any intent layouts are never inflated.
		if (this.mGuideNavigators != null && this.mGuideNavigators.length > 0)
		{
			initIntentLayout();
			setIndex(0);
			viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
			{

				@Override
				public void onPageScrollStateChanged(int arg0)
				{
				}

				@Override
				public void onPageScrolled(int arg0, float arg1, int arg2)
				{
				}

				@Override
				public void onPageSelected(int position)
				{
					setIndex(position);
				}

			});
		}
		
	}
	
	/**
	 * Lengths are compared only when all three optional arrays are non-null. The navigator list is
	 * not checked against the content list, yet setIndex indexes it by page position, so it needs
	 * at least one entry per page.
	 */
	private void checkContent()
	{
	    if (mGuideContentList == null || mGuideContentList.length == 0)
	    {
	        throw new IllegalArgumentException("No contents are provided!");
	    }
	    
	    if (mGuideNavigators != null && mIntents != null && mIntentsLayout != null)
	    {
	        if (mGuideNavigators.length != mIntents.length || mGuideNavigators.length != mIntentsLayout.length)
	        {
	            throw new IllegalArgumentException("The count of navigators (" + mGuideNavigators.length 
	                    + "), the count of intents (" + mIntents.length 
	                    + ") and the count of intent layouts (" + mIntentsLayout.length
	                    + ") do not match.");
	        }
	    }
	}

	/**
	 * Adds one child to the container for each non-zero layout ID, in array order, so child
	 * positions skip zero entries. For layouts {A, 0, B}, child 0 is A and child 1 is B. setIndex
	 * repeats the same skipping to map an array index to a child.
	 */
	private void initIntentLayout()
	{
        LayoutInflater inflater = LayoutInflater.from(this);
        
        int count = mIntentsLayout == null ? 0 : mIntentsLayout.length;
        
        for (int i=0;i<count;i++)
        {
            if (this.mIntentsLayout[i] != 0)
            {
                View layout = inflater.inflate(this.mIntentsLayout[i], null);
                this.mIntentlayoutContainer.addView(layout);
                layout.setVisibility(View.INVISIBLE);
                
                // No intents, or an empty intent string, leave the overlay visible but not clickable.
                if (mIntents != null && !TextUtils.isEmpty(mIntents[i]))
                {
                    final String action = mIntents[i];
                    layout.setOnClickListener(new View.OnClickListener(){

                    @Override
                    public void onClick(View arg0)
                    {
                        // The stored string is parsed as a URI and opened with ACTION_VIEW. The
                        // guide closes only when an activity is found; otherwise the stack trace
                        // is printed and the guide stays open.
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(action));
                        try
                        {
                            startActivity(intent);
                            finish();
                        }
                        catch (ActivityNotFoundException e)
                        {
                            e.printStackTrace();
                        }
                    }});
                }
            }
        }
	}
	
	private void setIndex(int index)
	{
	    // realIndex counts only the non-zero layouts, matching initIntentLayout. For layouts {A,
	    // 0, B} and index 2, child 0 (A) is hidden and child 1 (B) is shown; on page 1 both are
	    // hidden, since that page has no overlay.
	    int count = mIntentsLayout == null ? 0 : mIntentsLayout.length;
	    
	    int realIndex = 0;
	    for (int i=0;i<count;i++)
        {
            if (this.mIntentsLayout[i] != 0)
            {
                this.mIntentlayoutContainer.getChildAt(realIndex).setVisibility(i == index ? View.VISIBLE : View.INVISIBLE);
                realIndex++;
            }
        }
	    
		if (this.mGuideNavigators != null)
		{
			// A zero navigator entry hides the indicator for that page.
			if (this.mGuideNavigators[index] != 0)
			{
				this.mNavigator.setImageResource(this.mGuideNavigators[index]);
				mNavigator.setVisibility(View.VISIBLE);
			}
			else
			{
				mNavigator.setVisibility(View.INVISIBLE);
			}
		}
	}
	
	/**
	 * Layout resource IDs for the pages; an empty or null result makes onCreate throw.
	 */
	protected abstract int[] getGuideContentList();

	/**
	 * Optional indicator image per page; a zero entry hides the indicator on that page.
	 */
	protected int[] getGuideNavigatorList()
	{
		return null;
	}

	/**
	 * Runs in parallel with the navigator list; each entry is parsed as a URI when its overlay is
	 * tapped.
	 */
	protected String[] getIntents()
	{
		return null;
	}
	
	/**
	 * Optional overlay layout ID per page; zero means that page has no overlay.
	 */
	protected int[] getIntentsLayout()
	{
	    return null;
	}

	/**
	 * Serves views inflated in advance, so the same view instance is added and removed as pages
	 * move in and out; the position indexes mViewList directly.
	 */
	private static class ImagePageAdapter extends PagerAdapter
	{
		private View[] mViewList;

		public ImagePageAdapter(Context context, int[] layoutids)
		{
			LayoutInflater inflater = LayoutInflater.from(context);

			int count = layoutids == null ? 0 : layoutids.length;
			mViewList = new View[count];
			for (int i = 0; i < count; i++)
			{
				mViewList[i] = inflater.inflate(layoutids[i], null);
			}
		}

		@Override
		public void destroyItem(View container, int position, Object object)
		{
			((ViewPager) container).removeView(mViewList[position]);
		}

		@Override
		public int getCount()
		{
			return mViewList == null ? 0 : mViewList.length;
		}

		@Override
		public Object instantiateItem(View container, int position)
		{
			((ViewPager) container).addView(mViewList[position], 0);
			// The page view itself is returned as the key, which lets isViewFromObject compare by
			// identity.
			return mViewList[position];
		}

		@Override
		public boolean isViewFromObject(View view, Object object)
		{
			return view == object;
		}
	}

}
