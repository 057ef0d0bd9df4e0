/*
 * Shows an artisan's work regions, phone number and description once the detail result arrives,
 * masking most of the phone number for signed-out users. onCreateView must run first so the text
 * views exist, and a successful sign-in refills the fields from the activity's stored result so
 * the full number appears.
 */
package com.obrilia.app.detail.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obrilia.app.ArtisansApplication;
import com.obrilia.app.R;
import com.obrilia.app.activity.ArtisanDetailActivity;
import com.obrilia.app.model.ArtisanResult;

public class InfoFragment extends DetailFragment{
    private TextView mRegions;
    private TextView mPhone;
    private TextView mDesc;

    private String mPhoneString;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root=inflater.inflate(R.layout.fragment_info_layout,container,false);
        mRegions=(TextView)root.findViewById(R.id.info_workregions);
        mPhone=(TextView)root.findViewById(R.id.info_phone);
        mDesc=(TextView)root.findViewById(R.id.info_desc);
        return root;
    }

    @Override
    public void onDetailFetched(ArtisanResult result) {
        // A null result or null detail leaves the fields as they were.
        if(result== null || result.artisanDetail==null){
            return;
        }
        mRegions.setText(result.getRegions());
        mPhoneString=result.artisanDetail.mobileNum;
        // Signed-out users only see the first three digits of the phone number
        if(!ArtisansApplication.getAccountService().isSignedin() && !TextUtils.isEmpty(mPhoneString)){
            StringBuilder sb=new StringBuilder(mPhoneString);
            int length=mPhoneString.length();
            // Every character from index 3 on becomes an asterisk, so 12345 shows as 123**;
            // numbers of three or fewer characters stay whole.
            for(int i=3;i< length;i++){
                sb.replace(i,i+1, "*");
            }
            mPhoneString=sb.toString();
        }
        mPhone.setText(mPhoneString);
        mDesc.setText(result.artisanDetail.desc);
    }

    @Override
    public void onSignin(boolean result) {
        if(result){
            // Reruns the same fill with the activity's stored result now that the user is signed
            // in, so the number is no longer masked.
            onDetailFetched(((ArtisanDetailActivity)getActivity()).getResult());
        }
    }
}
