/*
 * Builds a screen with an optional title view above one content area, both supplied by subclass
 * hooks that run inside onCreate after the layout is inflated. A content view takes precedence,
 * and the content fragment is added only when getContentView returns null.
 */
package com.quasadex.app.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.quasadex.app.R;

/**	
 * 此类自定义titile，内容为单个fragment时使用
 * 可多个fragment时添加
 */
public abstract class CustomTitleActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.customtitle_activity_layout);
		View title = getMainTitle();
		if (title != null) {
			FrameLayout title_container = (FrameLayout) findViewById(R.id.customtitle_activity_title);
			title_container.addView(title);
		}
		View content = getContentView();
		// getContentFragment is called even when a content view was returned; its result is then
		// dropped.
		Fragment fragment = getContentFragment();
		if (content != null) {
			FrameLayout container = (FrameLayout) findViewById(R.id.customtitle_activity_container);
			if (content != null) {
				container.addView(content);
			}
		} else if (fragment != null) {
			// add a content fragment to activity
			FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
			// The tag "content" lets subclasses find this fragment later with findFragmentByTag.
			fragmentTransaction.add(R.id.customtitle_activity_container, fragment, "content");
			fragmentTransaction.commit();
		}
	}

	protected abstract View getMainTitle();

	protected abstract View getContentView();

	protected abstract Fragment getContentFragment();
	/**
	 * 设置背景，使用图片
	 */
	public void setBackground(int resId) {
		// Works only after onCreate has inflated the layout that holds this view.
		ImageView backgroundView = (ImageView)findViewById(R.id.customtitle_activity_background);
		backgroundView.setImageResource(resId);
	}

}
