package com.obrilia.app.main.fragment;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.obrilia.app.ArtisansApplication;
import com.obrilia.app.R;
import com.nostra13.universalimageloader.core.ImageLoader;

public class SettingsFragment extends Fragment implements View.OnClickListener
{
	public final static String TAG = "SettingsFragment" ;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.module_settings_layout, container, false);
		final Button logout = (Button)view.findViewById(R.id.logout);		
		
		// Visibility is decided once, when the view is built; after logout the button hides and
		// disables itself without a rebuild.
		if(ArtisansApplication.getAccountService().isSignedin())
		{
			logout.setVisibility(View.VISIBLE);
			logout.setEnabled(true);
			logout.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					ArtisansApplication.getAccountService().logout();
					logout.setVisibility(View.GONE);
					logout.setEnabled(false);
					Toast.makeText(getActivity(), R.string.toast_logout, Toast.LENGTH_SHORT).show() ;
				}
				
			}) ;
		}else
		{
			logout.setVisibility(View.GONE);
			logout.setEnabled(false);
		}
		
		View changePassword = view.findViewById(R.id.settings_changepassword) ;
		changePassword.setOnClickListener(this) ;
		
		View clearCache = view.findViewById(R.id.settings_clearcache) ;
		clearCache.setOnClickListener(this) ;
		
		View feedBack = view.findViewById(R.id.settings_feedback) ;
		feedBack.setOnClickListener(this) ;
		
		View aboutus = view.findViewById(R.id.settings_aboutus) ;
		aboutus.setOnClickListener(this) ;
		
		View commentUs = view.findViewById(R.id.settings_commentus) ;
		commentUs.setOnClickListener(this) ;
		
		return view ;
	}
	
	@Override
	public void onClick(View v)
	{
		int id = v.getId() ;
		if(id == R.id.settings_changepassword)
		{
			// Changing the password needs a signed-in account; otherwise only a toast is shown.
			if(ArtisansApplication.getAccountService().isSignedin() == false)
			{
				Toast.makeText(getActivity(), R.string.toast_login_first, Toast.LENGTH_SHORT).show() ;
			}else
			{
				Intent intent = new Intent(Intent.ACTION_VIEW , Uri.parse("artisans://account?mode=10")) ;
				startActivity(intent) ;
			}
		}else if(id == R.id.settings_clearcache)
		{
			// Both the memory and the disk caches of the shared ImageLoader are cleared before the
			// toast appears.
			ImageLoader.getInstance().clearMemoryCache();
			ImageLoader.getInstance().clearDiskCache();
			Toast.makeText(getActivity(), R.string.toast_clear_cache, Toast.LENGTH_SHORT).show() ;
		}else if(id == R.id.settings_feedback)
		{
			String[] receiver = {"support@mail.example"};
			String mySubject = getResources().getString(R.string.feedback_title);
			String mybody = "";
			Intent myIntent = new Intent(android.content.Intent.ACTION_SEND);
			myIntent.setType("plain/text");
			myIntent.putExtra(android.content.Intent.EXTRA_EMAIL, receiver);
			// The subject also goes in as the title.
			myIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, mySubject);
			myIntent.putExtra(android.content.Intent.EXTRA_TEXT, mybody);
			myIntent.putExtra(android.content.Intent.EXTRA_TITLE, mySubject);
			// If no app can handle the send intent, the exception is only printed and the user
			// sees no message.
			try
			{
				startActivity(myIntent);
			}catch(ActivityNotFoundException e)
			{
				e.printStackTrace();
			}
		}else if(id == R.id.settings_aboutus)
		{
			Intent intent = new Intent(Intent.ACTION_VIEW , Uri.parse("artisans://aboutus")) ;
			startActivity(intent) ;
		}else if(id == R.id.settings_commentus)
		{
			// The store page is looked up by this app's package name. Any failure to start it,
			// such as having no store app, shows a toast instead.
			try
			{
				Uri uri = Uri.parse("market://details?id=" + getActivity().getPackageName());    
		        Intent intent = new Intent(Intent.ACTION_VIEW, uri);    
		        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);    
		        startActivity(intent);
			}catch(Exception e)
			{
				Toast.makeText(getActivity(), R.string.toast_no_appstore, Toast.LENGTH_SHORT).show();
			}
		}
	}

}
