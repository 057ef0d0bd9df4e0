package com.quasadex.app.activity;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.List;

/**	
 * 让多个fragment竖行排列
 */
public class LinearFragmentActivity extends CustomTitleActivity {
	/**
	 * Created in getContentView, which CustomTitleActivity.onCreate calls, so addFragments works
	 * only after onCreate.
	 */
	private LinearLayout mContent;
	/**	设置fragment*/
	public void addFragments(List<Fragment> fragments) {
		int count=0;
		if (fragments != null) {
			count = fragments.size();
		}
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		for (int i = 0; i < count; i++) {
			// Container ids start at 1000, which keeps them apart from the small ids
			// CommonTabActivity generates. Calling this again goes on after the frames already added.
			int id = mContent.getChildCount() + 1000;
			FrameLayout frameLayout = new FrameLayout(this);
			frameLayout.setId(id);
			// MATCH_PARENT width and WRAP_CONTENT height, so each fragment is stacked at its
			// natural height.
			mContent.addView(frameLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			
			Fragment f = fragments.get(i);
			ft.add(id, f, f.getTag());
		}
		// All fragments go in one transaction, so they appear together.
		ft.commit();
	}
	@Override
	protected View getMainTitle() {
		return null;
	}
	@Override
	protected Fragment getContentFragment() {
		return null;
	}
	@Override
	protected View getContentView() {
		ScrollView scrollView = new ScrollView(this);
		// Lets the column stretch to fill the screen even when its content is shorter.
		scrollView.setFillViewport(true);
		mContent = new LinearLayout(this);
		mContent.setOrientation(LinearLayout.VERTICAL);
		scrollView.addView(mContent, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		return scrollView;
	}

}
