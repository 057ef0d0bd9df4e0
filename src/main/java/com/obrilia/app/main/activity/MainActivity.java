package com.obrilia.app.main.activity;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;

import com.obrilia.app.ArtisansApplication;
import com.obrilia.app.R;
import com.obrilia.app.dialog.ShareDialog;
import com.obrilia.app.main.fragment.MainFragment;
import com.obrilia.app.main.fragment.MyFragment;
import com.obrilia.app.service.CityService;
import com.obrilia.util.ShareUtils;
import com.quasadex.app.activity.CommonDrawerActivity;
import com.quasadex.app.utils.ScreenUtils;
import com.quasadex.app.widget.TouchRelativeLayout;

/**
 * Main screen with a slide-out left menu. Opening it slides the main layout right by mLeftWidth to
 * reveal the menu underneath.
 */
public class MainActivity extends CommonDrawerActivity implements ShareDialog.ShareListener {
	
	private static final String TAG = "MainActivity";
	private static final boolean DEBUG = false;
	
	private static final int REQUEST_CODE_CITYLIST = 100;
	
	// flag for the left menu status
	
	private static final int STATUS_MOVING 	= -1;
	private static final int STATUS_CLOSED 	= 0;
	private static final int STATUS_OPENED 	= 1;
	
	private TouchRelativeLayout mMainLayout;
	private View mLeftLayout;
	/**
	 * The status changes as soon as a slide animation starts, not when it ends.
	 */
	private int status = STATUS_CLOSED; // the default status is closed
	private int mLeftWidth; // the width of the left fragment
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setTitle(getString(R.string.app_name));
		setTitleBackground(R.color.background_blue);
		
		setLeftButtonImage(R.drawable.icon_menu);
		// add a click listener to the main layout, when the left menu show
		// and click the main layout, it should hide the left menu
		mMainLayout = (TouchRelativeLayout) findViewById(R.id.layout_main);
		mMainLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				hideLeft();
			}
		});
		
		mLeftLayout = findViewById(R.id.layout_left);
		// The menu stays invisible while closed. showLeft makes it visible before sliding, and it
		// is hidden again only after the close animation ends.
		mLeftLayout.setVisibility(View.INVISIBLE); // default is not visible
		
		// get screen size
		int screenWidth = ScreenUtils.getScreenWidth(this);
		// The menu takes three quarters of the screen width. For example, 1080 px gives 810.
		// Multiplying first keeps the integer division from truncating 3/4 to 0.
		mLeftWidth = screenWidth * 3 / 4;

		// On recreation the fragment manager restores the fragments itself, so adding them again
		// would create duplicates.
		if (savedInstanceState == null) { // only create activity first time
			Fragment mainfragment = new MainFragment();
			MyFragment leftfragment = new MyFragment();
			leftfragment.setWidth(mLeftWidth);
			
			setContentFragment(mainfragment);
			setLeftContentFragment(leftfragment);
		}
		
	   	// Get city information
	  	// If city is not selected, should goto the select city
	  	// Otherwise, set service name
    	CityService.City selectedCity = ArtisansApplication.getCityService().getSelectedCity();
    	
    	// With no city yet, the city list opens. The result is handled in onActivityResult.
    	if (selectedCity == null) {
    		// city is not selected, request to open the city list
    		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("artisans://citylist"));
    		startActivityForResult(intent, REQUEST_CODE_CITYLIST);
    	}
    	else {
    		setLeft2Text(selectedCity.name, getResources().getDrawable(R.drawable.icon_home_down_arrow));
    	}
    	
    	// set right button
		setRightButtonImage(R.drawable.icon_share);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// A cancelled city list leaves the current city text unchanged.
		if (requestCode == REQUEST_CODE_CITYLIST && resultCode == RESULT_OK) {
			// city list response OK
			CityService.City selectedCity = ArtisansApplication.getCityService().getSelectedCity();
			if (selectedCity != null) {
				setLeft2Text(selectedCity.name);
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected void onLeftButtonClickListener() {
		if (status == STATUS_CLOSED) {
			showLeft();
		}
		else if (status == STATUS_OPENED) {
			// hide left menu when click on the left menu and status is opened
			hideLeft();
		}
	}
	
	@Override
	protected void onLeft2ButtonClickListener() {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("artisans://citylist"));
		startActivityForResult(intent, REQUEST_CODE_CITYLIST);
	}
	
	@Override
	protected void onRightButtonClickListener() {
		// A new dialog is created on each press. The chosen target comes back through onSharing.
		ShareDialog dialog = new ShareDialog();
		dialog.setShareListener(this);
		dialog.show(this, getWindow().getDecorView());
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A repeat count of 0 ignores auto-repeat from a held key. Back is always consumed here.
		// With the menu closed it pops the fragment back stack and finishes only when canFinish()
		// allows it.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
			if (status == STATUS_CLOSED) {
				getSupportFragmentManager().popBackStackImmediate();
				
				if (canFinish()) {
					finish();
				}
			}
			else {
				// hide left menu
				hideLeft();
			}
			return true;
		}
		else {
			return super.onKeyDown(keyCode, event);
		}
	}
	
	private void showLeft() {
		if (status == STATUS_CLOSED) {
			// clear all the animations
			mMainLayout.clearAnimation();
			mLeftLayout.clearAnimation();
			mLeftLayout.setVisibility(View.VISIBLE);
			
			// set animation to move to right
			ObjectAnimator animation = ObjectAnimator.ofFloat(mMainLayout, "translationX", 0, mLeftWidth);
			animation.setDuration(300);
			animation.start();
			mMainLayout.setTouchable(true);
			
			status = STATUS_OPENED;
		}
	}
	
	public void hideLeft() {
		if (status == STATUS_OPENED) {
			// clear all the animations
			mMainLayout.clearAnimation();
			mLeftLayout.clearAnimation();
			
			// set animation to move to left
			ObjectAnimator animation = ObjectAnimator.ofFloat(mMainLayout, "translationX", mLeftWidth, 0);
			animation.setDuration(300);
			animation.start();
			// The end callback comes on a later frame, so adding the listener after start() still
			// receives it.
			animation.addListener(new Animator.AnimatorListener() {
				
				@Override
				public void onAnimationStart(Animator animation) {
					
				}
				
				@Override
				public void onAnimationRepeat(Animator animation) {
					
				}
				
				@Override
				public void onAnimationEnd(Animator animation) {
					// the menu may have been opened again while it was closing
					if (status == STATUS_CLOSED) {
						mLeftLayout.setVisibility(View.INVISIBLE);
					}
				}
				
				@Override
				public void onAnimationCancel(Animator animation) {
					
				}
			});
			mMainLayout.setTouchable(false);
			
			// Setting CLOSED right away lets showLeft run before the animation ends. That is why
			// the end callback checks the status again.
			status = STATUS_CLOSED;
		}
	}

	@Override
	public void onSharing(ShareDialog.ShareType shareType) {
		ShareUtils.share(this, shareType);
	}
	
}
