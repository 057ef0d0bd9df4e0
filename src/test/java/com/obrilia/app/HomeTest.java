/*
 * Launches MainActivity under Robolectric and checks the home screen's category grid and image
 * banner as loaded from the test server. Each test first calls launch, which waits until the grid
 * adapter holds the expected number of categories. The tests then read categories by position
 * through name, inspect the laid-out child views, and capture the intents that taps start through
 * the activity's shadow. The second test detaches and reattaches the home fragment and checks that
 * the banner keeps three items rather than adding more.
 */
package com.obrilia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.obrilia.app.main.activity.MainActivity;
import com.obrilia.app.model.Category;
import com.obrilia.widget.ImageBannerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** The home screen's categories and banners (their reload on a city change: CityListTest). */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    /**
     * Both fields are set by launch, so every test must call launch before using them or name.
     */
    private MainActivity mActivity;
    private GridView mIcons;

    private void launch(int icons) {
        mActivity = Robolectric.buildActivity(MainActivity.class).setup().get();
        mIcons = (GridView) mActivity.findViewById(R.id.main_icons);
        // setup() has already run create, start and resume; assertTrue fails unless waitFor
        // reports that the grid reached the requested count.
        assertTrue(TestServer.waitFor(() -> mIcons.getAdapter().getCount() == icons));
    }

    private String name(int position) {
        // Casts the adapter item to Category and reads its name, so the adapter must hold Category
        // objects at that position.
        return ((Category) mIcons.getAdapter().getItem(position)).name;
    }

    @Test
    public void iconsSortedWithPicturesBannersAndTapsOpenTheirUrls() {
        launch(8);
        // Positions 4 and 5 pin down the sort order of the loaded categories, not just their
        // presence.
        assertEquals("搬家", name(4));
        assertEquals("开锁", name(5));
        ImageBannerView banners = (ImageBannerView) mActivity.findViewById(R.id.main_banner);
        // The wait covers three banners, laid-out banner children and at least five grid children,
        // and it requires that child 4's icon already has a drawable, meaning its picture has
        // arrived.
        assertTrue(TestServer.waitFor(() -> banners.getAdapter() != null && banners.getAdapter().getCount() == 3
                && banners.getChildCount() > 0 && mIcons.getChildCount() > 4
                && ((ImageView) mIcons.getChildAt(4).findViewById(R.id.main_item_icon)).getDrawable() != null));
        assertEquals("搬家", ((TextView) mIcons.getChildAt(4).findViewById(R.id.main_item_text)).getText().toString());

        ShadowActivity shadow = shadowOf(mActivity);
        // Drains every queued started intent so that the next getNextStartedActivity returns the
        // one from the grid tap below.
        while (shadow.getNextStartedActivity() != null) {
            // drop the city list opened at first launch
        }
        // Position and id are both 4, the same cell whose name was checked above.
        mIcons.performItemClick(mIcons.getChildAt(4), 4, 4);
        Uri category = shadow.getNextStartedActivity().getData();
        // Drops the query string so that only the base url is compared; the parameters are checked
        // one by one below.
        assertEquals(Constants.HOST + "/artisans/list.html", category.toString().replaceFirst("\\?.*", ""));
        assertEquals("102004", category.getQueryParameter("jobType"));
        assertEquals("搬家", category.getQueryParameter("title"));
        // performClick returns true only if the banner child has a click listener, which here
        // starts the banner's link.
        assertTrue(banners.getChildAt(0).performClick());
        assertEquals("artisans://register2", shadow.getNextStartedActivity().getData().toString());
    }

    @Test
    public void bannersShowOnceWhenTheHomeViewIsMadeAgain() {
        launch(8);
        ImageBannerView banners = (ImageBannerView) mActivity.findViewById(R.id.main_banner);
        assertTrue(TestServer.waitFor(() -> banners.getAdapter() != null && banners.getAdapter().getCount() == 3));
        FragmentManager fragments = mActivity.getSupportFragmentManager();
        Fragment home = fragments.findFragmentByTag("main");
        // Each commit is run at once by executePendingTransactions, so detach tears down the
        // fragment's view and attach builds it again before the banner is looked up.
        fragments.beginTransaction().detach(home).commit();
        fragments.executePendingTransactions();
        fragments.beginTransaction().attach(home).commit();
        fragments.executePendingTransactions();
        ImageBannerView again = (ImageBannerView) mActivity.findViewById(R.id.main_banner);
        assertTrue(TestServer.waitFor(() -> again.getAdapter() != null));
        // The count is still 3, so the rebuilt view did not add the earlier banners to the new
        // ones.
        assertEquals(3, again.getAdapter().getCount());
    }
}
