/*
 * Hosts a title bar and a left pane beside a main content area, placing fragments into them
 * through support-library transactions. Each fragment added here gets a "tag" argument ("left",
 * "main" or a caller's tag) equal to its transaction tag, and isTopFragment and canFinish read
 * that argument back rather than the fragment's own tag. Title-bar clicks are routed in onCreate
 * to three empty hooks that subclasses override. Content fragments are added, not replaced, so
 * each new one sits above the earlier ones in the same container.
 */
package com.quasadex.app.activity;

import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quasadex.app.R;

import java.util.List;

public class CommonDrawerActivity extends FragmentActivity {
	private static final String TAG = "CommonDrawerActivity";
	private static final String MAIN_FRAGMENT_TAG = "main";
	private static final String LEFT_FRAGMENT_TAG = "left";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The no-title feature must be requested before setContentView or Android throws; the
		// listeners are wired after it because findViewById needs the inflated layout.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.common_drawer_activity_layout);
		setOnLeftButtonClickListener();
		setOnLeft2ButtonClickListener();
		setOnRightButtonClickListener();	
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	protected void setLeftContentLayoutParams(android.widget.LinearLayout.LayoutParams layoutParams) {
		LinearLayout leftlayout = (LinearLayout)findViewById(R.id.layout_left);
		if (layoutParams != null) {
			leftlayout.setLayoutParams(layoutParams);
		}
	}
	protected void setContentLayoutParams(android.widget.LinearLayout.LayoutParams layoutParams) {
		RelativeLayout mainlayout = (RelativeLayout)findViewById(R.id.layout_main);
		if (layoutParams != null) {
			mainlayout.setLayoutParams(layoutParams);
		}
	}
	protected void clearAllFragments() {
		 
	}
	/**
	 * The left fragment gets no back-stack entry, so back navigation never pops it; canFinish
	 * relies on it being the last fragment left.
	 */
	protected void setLeftContentFragment(Fragment fragment) {
		Bundle bundle = new Bundle();
        bundle.putString("tag", LEFT_FRAGMENT_TAG);
        fragment.setArguments(bundle);
		getSupportFragmentManager().beginTransaction().add(R.id.layout_left, fragment, LEFT_FRAGMENT_TAG).commit();
	}
	protected void setContentFragment(Fragment fragment) {
		setContentFragment(fragment, true);
	} 
	/**
	 * Existing arguments are kept and only their "tag" key is set to "main"; with inBackStack the
	 * entry is also named "main", the default target of removeAllFragmentExcept.
	 */
	protected void setContentFragment(Fragment fragment, boolean inBackStack) {
		Bundle bundle = null;
		if (fragment.getArguments() != null) {
			bundle = fragment.getArguments();
		} else {
			bundle = new Bundle();
		}
		bundle.putString("tag", MAIN_FRAGMENT_TAG);
        fragment.setArguments(bundle);
		FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
		fragmentTransaction.add(R.id.layout_content, fragment, MAIN_FRAGMENT_TAG);
		if (inBackStack) {
			fragmentTransaction.addToBackStack(MAIN_FRAGMENT_TAG);
		}
		fragmentTransaction.commit();
	};
	/**
	 * 退出当前fragment
	 * 
	 * @param betweenTag
	 *            此tag之间的fragment不会被退出
	 */
	public void removeAllFragmentExcept(String betweenTag) {
		// With flags 0, popBackStackImmediate pops every entry above the newest one named
		// betweenTag and keeps that entry; if no entry has that name, nothing is popped.
		if (betweenTag == null) {
			betweenTag = MAIN_FRAGMENT_TAG;
		}
		getSupportFragmentManager().popBackStackImmediate(betweenTag, 0);
		getSupportFragmentManager().executePendingTransactions();
	}
	
	/**
	 * The caller's tag serves as fragment tag, "tag" argument and back-stack name, so
	 * removeAllFragmentExcept(tag) can later return to this fragment.
	 */
	public void addContentFragment(Fragment fragment, String tag) {
		 
		Bundle bundle = null;
		if (fragment.getArguments() == null) {
			bundle = new Bundle();
		} else {
			bundle = fragment.getArguments();
		}
		bundle.putString("tag", tag);
        fragment.setArguments(bundle);
		FragmentTransaction fragmentTransaction = getSupportFragmentManager()
				.beginTransaction();
		fragmentTransaction.add(R.id.layout_content, fragment, tag);
		fragmentTransaction.addToBackStack(tag).commit();
	}
	
	/**
	 * Keeps the "tag" argument of the last non-null fragment in the manager's list that has
	 * arguments; fragments without arguments are skipped. tag must not be null, since equals is
	 * called on it.
	 */
	public boolean isTopFragment(String tag) {
		FragmentManager fm = getSupportFragmentManager();
		List<Fragment> fragments = fm.getFragments();
		String lasttag = null;
		for (Fragment f : fragments) {
			if (f != null ) {
				Bundle args = f.getArguments();
				if (args != null) {
					lasttag = args.getString("tag");
				}
			}
		}
		return tag.equals(lasttag);
	}

	public Fragment getFragmentByTag(String tag) {
		return getSupportFragmentManager().findFragmentByTag(tag);
	}

	protected void removeFragmentByTag(String tag) {
		Fragment f = getFragmentByTag(tag);
		if (f != null) {
			FragmentTransaction transaction = getSupportFragmentManager()
					.beginTransaction();
			transaction.remove(f);
			transaction.commit();
		}
	}
	/**
	 * True only when exactly one non-null fragment remains and its "tag" argument is "left".
	 * Example: left plus one main fragment gives size 2 and false; once the main one is popped,
	 * size is 1 with tag "left" and the result is true.
	 */
	protected boolean canFinish() {
		FragmentManager fm = getSupportFragmentManager();
		List<Fragment> fragments = fm.getFragments();
		int size = 0;
		for (Fragment f : fragments) {
			if (f != null) {
				size++;
				Log.d(TAG, size+" fragment tag ="+f.getTag());
			}
		}
		
		Log.d(TAG, "canFinish size="+size);
		
		boolean canFinish = false;
		//left和main的fragment各占有一个size,因此当size=1时说明所有的fragment已清除
		if (size == 1) {
			for (Fragment f : fragments) {
				if (f != null) {
					Bundle args = f.getArguments();
					if (args != null) {
						String tag = args.getString("tag");
						//剩下的fragment为left时可以退出
						if (LEFT_FRAGMENT_TAG.equals(tag)) {
							canFinish = true;
							break;
						}
					}
				}
			}

		}
		return canFinish;
	}
	public void setTitle(String title) {
		TextView titleView = (TextView)findViewById(R.id.title);
		if (titleView != null) {
			titleView.setText(title);
		}
	}
	public void setTitleBackground(int drawableId) {
		View layout_title = findViewById(R.id.layout_title);
		layout_title.setBackgroundResource(drawableId);
	}
    protected void setLeftButtonImage(int drawableId) {
    	ImageView left = (ImageView)findViewById(R.id.left);
    	if (left != null) {
    		left.setImageResource(drawableId);
    	}
    }
    protected void setLeft2Text(String text) {
    	setLeft2Text(text, null);
    }
    /**
     * setCompoundDrawables draws with the drawable's own bounds, so they are set to its minimum
     * size first; a null drawable leaves the view's current compound drawables as they are.
     */
    protected void setLeft2Text(String text, Drawable rightDrawable) {
    	TextView left2 = (TextView)findViewById(R.id.left2);
    	if (left2 != null) {
    		left2.setText(text);
    		if (rightDrawable != null) {
    			rightDrawable.setBounds(0, 0, rightDrawable.getMinimumWidth(), rightDrawable.getMinimumHeight());
    			left2.setCompoundDrawables(null, null, rightDrawable, null);
    		}
    	}
    }
    protected void setRightButtonImage(int drawableId) {
    	ImageView right = (ImageView)findViewById(R.id.right);
    	if (right != null) {
    		right.setImageResource(drawableId);
    	}
    }
    
    /**
     * Each of the three binders skips the listener when the layout has no such view, and forwards
     * clicks to an overridable hook.
     */
    private void setOnLeftButtonClickListener() {
    	ImageView left = (ImageView)findViewById(R.id.left);
    	if (left != null) {
    		left.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					onLeftButtonClickListener();
				}
			});
    	}
    }
    private void setOnLeft2ButtonClickListener() {
    	View left2 = findViewById(R.id.left2);
    	if (left2 != null) {
    		left2.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					onLeft2ButtonClickListener();
				}
			});
    	}
    }
    
    private void setOnRightButtonClickListener() {
    	View right = findViewById(R.id.right);
    	if (right != null) {
    		right.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					onRightButtonClickListener();
				}
			});
    	}
    }
    
    /**
     * Empty by default; subclasses override these hooks to react to the title-bar buttons.
     */
    protected void onLeftButtonClickListener() {
    	
    }
    protected void onLeft2ButtonClickListener() {
    	 
    }
    protected void onRightButtonClickListener() {
    	 
    }
}
