/*
 * Base for the artisan detail tabs: each receives the fetched artisan result and the sign-in
 * outcome.
 */
package com.obrilia.app.detail.fragment;

import android.support.v4.app.Fragment;

import com.obrilia.app.model.ArtisanResult;

public abstract class DetailFragment  extends Fragment {
    public abstract void onDetailFetched(ArtisanResult result);
    public abstract void onSignin(boolean result);
}
