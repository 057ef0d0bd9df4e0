/*
 * Shows the account detail layout and logs the user out through the application's account service
 * when the view with id accountdetail_title is tapped.
 */
package com.obrilia.app.main.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obrilia.app.ArtisansApplication;
import com.obrilia.app.R;

public class AccountDetailFragment extends Fragment {

	private TextView mLogout;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// attachToRoot is false because the fragment manager adds the returned view to container
		// itself.
		View view = inflater.inflate(R.layout.fragment_accountdetail_layout, container, false);
		
		mLogout = (TextView) view.findViewById(R.id.accountdetail_title);
		mLogout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ArtisansApplication.getAccountService().logout();
			}
		});
		
		return view;
	}
	
}
