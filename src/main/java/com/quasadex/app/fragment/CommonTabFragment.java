/*
 * Lets a fragment push another fragment through its host activity, but only when that host is a
 * CommonTabActivity; under any other host the call does nothing.
 */
package com.quasadex.app.fragment;

import android.support.v4.app.Fragment;

import com.quasadex.app.activity.CommonTabActivity;

public class CommonTabFragment extends Fragment
{
    public void addFragment(Fragment fragment, String tag, boolean addToBackStack)
    {
        if (this.getActivity() instanceof CommonTabActivity)
        {
            ((CommonTabActivity) this.getActivity()).addFragment(fragment, tag, addToBackStack);
        }
    }
}
