package com.quasadex.app.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.quasadex.app.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Tab host in which each tab owns a generated FrameLayout holding its fragments; only the current
 * tab's container is visible.
 */
public abstract class CommonTabActivity extends FragmentActivity implements View.OnClickListener{
	private static final String TAG = "CommonTabActivity";
	private static final boolean DEBUG = true;
	private static final int INVALID_TAB_INDEX = -1;
	private static final int DEFAULT_TABS = 4;
	private ArrayList<FrameLayout> mFragmentContainers = new ArrayList<FrameLayout>(DEFAULT_TABS);
	private ArrayList<View> mTabContainers = new ArrayList<View>(DEFAULT_TABS);
	private FrameLayout mTabFragmentContainer;
	private LinearLayout mTabContainer;
	private int mTabCount = 0;
	private int mCurrentIndex = INVALID_TAB_INDEX;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.common_tabactivity_layout);
		mTabFragmentContainer = (FrameLayout) findViewById(R.id.common_tabactivity_fragment_container);
		mTabContainer = (LinearLayout) findViewById(R.id.common_tabactivity_tab_container);
		View title = getMainTitle();
		if (title != null) {
			FrameLayout maintitle_container = (FrameLayout) findViewById(R.id.common_tabactivity_title);
			maintitle_container.addView(title);
		}
	}

	public void addTabFragment(View tabview, Fragment fragment, String tag) {
		// Tags that addFragment creates start with the tab index, and onBackPressed uses that
		// prefix to find fragments stacked on the current tab. A tab's root tag must not start
		// with its own index, the one this tab gets, or it would look like a stacked fragment.
		if (tag.startsWith(String.valueOf(mTabCount))) {
			throw new IllegalArgumentException(
					"tag name can't start with index " + "tag=" + tag
							+ " newIndex=" + mTabCount);
		}
		mTabCount++;
		int lastIndex = mCurrentIndex;
		// Each newly added tab becomes current; the previous tab's container is hidden.
		mCurrentIndex = mTabCount - 1;
		// create a new container
		FrameLayout container = new FrameLayout(this);
		container.setVisibility(View.VISIBLE);
		container.setId(getLayoutIdByIndex(mCurrentIndex));
		mTabFragmentContainer.addView(container, new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));
		mFragmentContainers.add(container);
		if (lastIndex != INVALID_TAB_INDEX) {
			mFragmentContainers.get(lastIndex).setVisibility(View.INVISIBLE);
		}
		
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.add(getLayoutIdByIndex(mCurrentIndex), fragment, tag).commit();
		
		// tab
		if (tabview != null) {
			mTabContainer.addView(tabview, new LinearLayout.LayoutParams(0,
					LinearLayout.LayoutParams.MATCH_PARENT, 1));
			// The integer view tag stores the tab index that onClick reads back.
			tabview.setTag(mCurrentIndex);
			tabview.setOnClickListener(this);
			mTabContainers.add(tabview);
		}
		if (DEBUG) {
			Log.d(TAG, "addTabFragment tag=" + tag + " total=" + mTabCount
					+ " currentIndex=" + mCurrentIndex);
		}
	}

	private int getLayoutIdByIndex(int index) {
		// The tab index is shifted by one so it is never zero, the value of View.NO_ID. For
		// example, tab 0 gets id 1 and tab 2 gets id 3.
		return index + 1;
	}

	public void addFragment(Fragment fragment, String tag, boolean addToBackStack) {
		// Prefixing with the current index, for example index 1 and "detail" giving "1detail",
		// marks the fragment as belonging to that tab.
		tag = mCurrentIndex + tag;
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.add(getLayoutIdByIndex(mCurrentIndex), fragment, tag);
		if (addToBackStack ) {
			ft.addToBackStack(tag);
		}
		ft.commit();
	}

	/**
	 * 选择tab的某个fragemnt(即选择此fragment对应的tab并显示此已存在的fragment)
	 */
	protected void selectTabFragment(int index) {
		if (DEBUG) {
			Log.d(TAG, "selectTabFragment currentIndex=" + mCurrentIndex
					+ " intent to=" + index);
		}
		if (index != mCurrentIndex) {
			if (mCurrentIndex != INVALID_TAB_INDEX) {
				mFragmentContainers.get(mCurrentIndex).setVisibility(
						View.INVISIBLE);
			}
			// Assumes every tab was added with a non-null tab view, so that both lists share the
			// same indexes.
			mTabContainers.get(mCurrentIndex).setSelected(false);
			mCurrentIndex = index;
			mFragmentContainers.get(mCurrentIndex).setVisibility(View.VISIBLE);
			mTabContainers.get(mCurrentIndex).setSelected(true);
		}
	}
	public void goback() {
	}

	protected abstract View getMainTitle();

	public int getCurrentTabIndex() {
		return mCurrentIndex;
	}

	@Override
	public void onClick(View v) {
		Object indexObj = v.getTag();
		if (indexObj instanceof Integer) {
			int index = ((Integer) indexObj).intValue();
			if (index != mCurrentIndex) {
				selectTabFragment(index);
			}
		}
	}
	@Override
	public void onBackPressed() {
		FragmentManager fmanager = getSupportFragmentManager();
		//if the current tab has no fragments of its own, finish the activity
		List<Fragment> list = fmanager.getFragments();
    	if (list != null) {
    		for (Fragment f : list) {
        		if (f != null) {
        			String tag = f.getTag();
        			// A fragment whose tag starts with the current index is stacked on this tab.
        			// All tabs share one back stack: this tab's latest entry is popped when it is
        			// on top, else its fragment is removed and the hidden tabs' entries stay. When
        			// the tab has no such fragment, the activity finishes. getTag() must not be
        			// null here.
        			if (tag.startsWith(String.valueOf(mCurrentIndex))) {
        				int top = fmanager.getBackStackEntryCount() - 1;
        				for (int i = top; i >= 0; i--) {
        					Fragment stacked = fmanager.findFragmentByTag(fmanager.getBackStackEntryAt(i).getName());
        					if (stacked != null && stacked.isAdded() && stacked.getTag().startsWith(String.valueOf(mCurrentIndex))) {
        						if (i == top) {
        							super.onBackPressed();
        						} else {
        							fmanager.beginTransaction().remove(stacked).commit();
        						}
        						return;
        					}
        				}
        				break;
        			}
        		}
    		}
    		finish();
    	} else {
    		super.onBackPressed();
    	}
	}
}
