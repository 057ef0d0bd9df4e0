package com.obrilia.app.main.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obrilia.app.ArtisansApplication;
import com.obrilia.app.R;
import com.obrilia.app.main.activity.MainActivity;
import com.obrilia.app.model.UserInfo;
import com.obrilia.app.service.AccountService;
import com.obrilia.app.service.UserInfoService;
import com.obrilia.widget.RoundedImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

public class MyFragment extends Fragment implements View.OnClickListener, UserInfoService.UserInfoChangedListener, AccountService.AccountChangedListener {
    private RoundedImageView headView;
    private TextView nameView;
    private View loginView;
    private View unloggedinView;
    private View registerView;
    /**
     * Panel width from setWidth; 0 means the layout's own width is kept.
     */
    private int mWidth;
    private DisplayImageOptions options = new DisplayImageOptions.Builder()
            .showImageForEmptyUri(R.drawable.icon_defaultavater)
            .showImageOnFail(R.drawable.icon_defaultavater)
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .considerExifParams(true)
            .bitmapConfig(Bitmap.Config.RGB_565)
            .build();

    public MyFragment() {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Registered before the fetch starts, so a user-info change reported by that fetch reaches
        // updateUI.
        ArtisansApplication.getUserInfoService().addUserInfoChangedListener(this);
        if(ArtisansApplication.getAccountService().isSignedin()) {
            // Account type 0 fetches plain user info; any other type fetches artisan info.
            if(AccountService.getType() == 0) {
                ArtisansApplication.getUserInfoService().fetchUserInfo();
            } else {
                ArtisansApplication.getUserInfoService().fetchArtisanInfo();
            }
        }
        ArtisansApplication.getAccountService().addAccountChangedListener(this);
        updateUI();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View root = inflater.inflate(R.layout.fragment_my_layout, container, false);
        // Applied only when setWidth was called with a nonzero value before the view was created.
        if(mWidth != 0) {
            root.getLayoutParams().width = mWidth;
        }
        headView = (RoundedImageView)root.findViewById(R.id.my_pic);
        headView.setOnClickListener(this);
        nameView = (TextView)root.findViewById(R.id.my_name);
        nameView.setOnClickListener(this);
        unloggedinView = root.findViewById(R.id.my_unloggedin_layout);
        registerView = root.findViewById(R.id.my_register);
        registerView.setOnClickListener(this);
        loginView = root.findViewById(R.id.my_login);
        loginView.setOnClickListener(this);
        View myDiscovery = root.findViewById(R.id.my_discovery);
        myDiscovery.setOnClickListener(this);
        View myComment = root.findViewById(R.id.my_comment);
        myComment.setOnClickListener(this);
        View myFavorite = root.findViewById(R.id.my_favorite);
        myFavorite.setOnClickListener(this);
        View mySettings = root.findViewById(R.id.my_settings);
        mySettings.setOnClickListener(this);
        View register = root.findViewById(R.id.register);
        register.setOnClickListener(this);
        return root;
    }

    /**
     * The signed-in check runs last, so being signed out hides the name even when cached user info
     * exists. With no user info, a null URI makes the avatar show the default drawable.
     */
    private void updateUI() {
        UserInfo userInfo = ArtisansApplication.getUserInfoService().getUserInfo();
        if(userInfo != null) {
            ImageLoader.getInstance().displayImage(userInfo.pic, headView, options);
            nameView.setText(userInfo.name);
            nameView.setVisibility(View.VISIBLE);
        } else {
            ImageLoader.getInstance().displayImage(null, headView, options);
        }
        if(ArtisansApplication.getAccountService().isSignedin()) {
            unloggedinView.setVisibility(View.GONE);
        } else {
            unloggedinView.setVisibility(View.VISIBLE);
            nameView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // These four entries need a signed-in account; otherwise they open the account screen with
        // mode 0, the same target as the login button.
        if(id == R.id.my_pic || id == R.id.my_comment || id == R.id.my_favorite || id == R.id.my_name) {
            if(!ArtisansApplication.getAccountService().isSignedin()) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("artisans://account?mode=0"));
                startActivity(intent);
            } else {
                int index = MyMainFragment.INDEX_PROFILE; //index 0 means "我的头像", index 1 means "我的收藏", index 2 means "我的评论"
                if(id == R.id.my_pic || id == R.id.my_name) {
                    index = MyMainFragment.INDEX_PROFILE;
                } else if(id == R.id.my_comment) {
                    index = MyMainFragment.INDEX_MYCOMMENTS;
                } else if(id == R.id.my_favorite) {
                    index = MyMainFragment.INDEX_MYFAVORITES;
                }
                if(!((MainActivity)getActivity()).isTopFragment("MyMainFragment")){//如果不存在MyMainFragment,则添加之
                    ((MainActivity)getActivity()).removeAllFragmentExcept(null);
                    // The index is set before the fragment is added, so it opens on the chosen
                    // tab.
                    MyMainFragment myMainFragment = new MyMainFragment();
                    myMainFragment.setIndex(index);
                    ((MainActivity)getActivity()).addContentFragment(myMainFragment, "MyMainFragment");
                } else {//如果存在，则修改index
                    // MyMainFragment is already on top, so it is reused and only its tab index
                    // changes.
                    MyMainFragment myMainFragment = (MyMainFragment)((MainActivity)getActivity()).getFragmentByTag("MyMainFragment");
                    myMainFragment.setIndex(index);
                }
                ((MainActivity)getActivity()).hideLeft();
            }
        } else if(id == R.id.my_login) {
            // Same target as the taps that require sign-in.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("artisans://account?mode=0"));
            startActivity(intent);
        } else if(id == R.id.my_discovery) {
            ((MainActivity)getActivity()).removeAllFragmentExcept(null);
            ((MainActivity)getActivity()).hideLeft();
        } else if(id == R.id.my_register) {
            // Mode 1 of the account screen, unlike the mode 0 used for login.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("artisans://account?mode=1"));
            startActivity(intent);
        } else if(id == R.id.my_settings) {
            if(!((MainActivity)getActivity()).isTopFragment("SettingsFragment")){//如果不存在SettingsFragment,则添加之
                ((MainActivity)getActivity()).removeAllFragmentExcept(null);
                // Added only when settings is not already on top; the panel is hidden in both
                // cases.
                SettingsFragment settingsFragment = new SettingsFragment();
                ((MainActivity)getActivity()).addContentFragment(settingsFragment, "SettingsFragment");
            } 
            ((MainActivity)getActivity()).hideLeft();
        } else if(id == R.id.register) {
            // Opens a separate "register2" screen, not the account screen used by my_register.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("artisans://register2"));
            startActivity(intent);
        }
    }

    /**
     * Must be called before onCreateView for the width to be applied.
     */
    public void setWidth(int width) {
        mWidth = width;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws so changes to sign-in or user info made while the fragment was not resumed are
        // shown.
        updateUI();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Both listeners are removed so neither service keeps calling or holding this fragment
        // after it is destroyed.
        ArtisansApplication.getAccountService().removeAccountChangedListener(this);
        ArtisansApplication.getUserInfoService().removeUserInfoChangedListener(this);
    }

    @Override
    public void onAccountChanged(boolean loggedin) {
        // On sign-in the profile is fetched by account type, as in onActivityCreated; on sign-out
        // the panel is only redrawn.
        if(loggedin) {
            if(AccountService.getType() == 0) {
                ArtisansApplication.getUserInfoService().fetchUserInfo();
            } else {
                ArtisansApplication.getUserInfoService().fetchArtisanInfo();
            }
        }
        updateUI();
    }

    @Override
    public void onUserInfoChangedListener(UserInfo userinfo) {
        updateUI();
    }

    @Override
    public void onUserInfoUpdatedListener(boolean success) {

    }
}
