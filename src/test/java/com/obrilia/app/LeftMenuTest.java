/*
 * Drives the left menu of MainActivity, which opens by sliding the main layout right by three
 * quarters of its width to uncover layout_left. click and tap idle the main looper past the 300 ms
 * slide so that assertOpen sees the final state, and started reads the next intent the activity
 * started. The first test opens and closes the menu by the left button, by back and by a tap on
 * the main area, and checks the signed-out entries. The second signs in and follows each entry to
 * its tab, to settings and back home.
 */
package com.obrilia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentTabHost;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obrilia.app.main.activity.MainActivity;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** The left menu of the main screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LeftMenuTest {

    private MainActivity mActivity;
    /**
     * The sliding main content and the menu it uncovers.
     */
    private View mMain, mLeft;

    @Before
    public void start() {
        mActivity = Robolectric.buildActivity(MainActivity.class).setup().get();
        mMain = mActivity.findViewById(R.id.layout_main);
        mLeft = mActivity.findViewById(R.id.layout_left);
        // Clears the city list intent from launch so that started only sees intents from the
        // test's taps.
        shadowOf(mActivity).clearNextStartedActivities(); // the city list
    }

    private void click(int id) {
        mActivity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400)); // the 300 ms slide
    }

    private void assertOpen(boolean open) {
        assertEquals(open ? View.VISIBLE : View.INVISIBLE, mLeft.getVisibility());
        // When open, translationX must equal three quarters of the main width, for example 360 for
        // a width of 480, within half a pixel; when closed it is 0.
        assertEquals(open ? mMain.getWidth() * 3 / 4 : 0, mMain.getTranslationX(), 0.5f);
    }

    private String started() {
        return shadowOf(mActivity).getNextStartedActivity().getDataString();
    }

    private void tap(View v, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // A down and an up at the same point 50 ms apart form a tap, in mMain's own coordinates.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    private void openTab(int entry, String tab) {
        click(R.id.left);
        // Choosing an entry from the open menu closes the menu and shows the tab host at the
        // entry's tab.
        click(entry);
        assertOpen(false);
        assertEquals(tab, ((FragmentTabHost) mActivity.findViewById(R.id.mymain_tabhost)).getCurrentTabTag());
        assertEquals("小王", TestServer.text(mActivity, R.id.mymain_name));
    }

    @Test
    public void opensAndClosesAndLeadsSignedOutUsersToAccount() {
        assertOpen(false);
        click(R.id.left);
        assertOpen(true);
        click(R.id.left);
        assertOpen(false);

        click(R.id.left);
        // Back is consumed while the menu is open: it closes the menu and does not finish the
        // activity.
        assertTrue(mActivity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertOpen(false);
        assertFalse(mActivity.isFinishing());

        click(R.id.left);
        View share = mActivity.findViewById(R.id.right);
        // The number of windows before the tap; an equal number after shows that no popup opened
        // from the share button.
        int windows = ((ShadowWindowManagerImpl) Shadow.extract(mActivity.getWindowManager())).getViews().size();
        // The point lies over the share button, yet while the menu is open the main area takes the
        // tap and closes the menu.
        tap(mMain, share.getLeft() + share.getWidth() / 2, share.getHeight() / 2); // the main area takes it, not the share button
        assertOpen(false);
        assertEquals(windows, ((ShadowWindowManagerImpl) Shadow.extract(mActivity.getWindowManager())).getViews().size());

        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.my_unloggedin_layout).getVisibility());
        assertEquals(View.GONE, mActivity.findViewById(R.id.my_name).getVisibility());
        click(R.id.my_login);
        // Signed out, login opens the account screen in mode 0 and register in mode 1, and
        // favorites also leads to mode 0.
        assertEquals("artisans://account?mode=0", started());
        click(R.id.my_register);
        assertEquals("artisans://account?mode=1", started());
        click(R.id.my_favorite);
        assertEquals("artisans://account?mode=0", started());
    }

    @Test
    public void signedInShowsUserAndOpensTabsSettingsAndDiscovery() {
        // Signs in as the same user that the login test in HttpServiceTest uses.
        TestServer.signIn("13800000001");
        TextView name = mActivity.findViewById(R.id.my_name);
        assertTrue(TestServer.waitFor(() -> "小王".contentEquals(name.getText())));
        assertEquals(View.VISIBLE, name.getVisibility());
        ImageView avatar = mActivity.findViewById(R.id.my_pic);
        assertTrue(TestServer.waitFor(() -> avatar.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) avatar.getDrawable()).getBitmap().getPixel(20, 20) == 0xff5a8eef)); // seed u1001.png, 5b8def in RGB_565
        assertEquals(View.GONE, mActivity.findViewById(R.id.my_unloggedin_layout).getVisibility());

        openTab(R.id.my_favorite, "MyFavoritesFragment");
        openTab(R.id.my_comment, "MyCommentsFragment");
        openTab(R.id.my_pic, "MyProfileFragment");

        click(R.id.left);
        click(R.id.my_settings);
        assertTrue(mActivity.isTopFragment("SettingsFragment"));
        // Opening settings removes MyMainFragment, so only the settings fragment is on top.
        assertNull(mActivity.getFragmentByTag("MyMainFragment"));
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.logout).getVisibility());

        click(R.id.left);
        click(R.id.my_discovery);
        assertOpen(false);
        // Discovery removes the settings fragment and shows the home fragment again.
        assertNull(mActivity.getFragmentByTag("SettingsFragment"));
        assertTrue(mActivity.getFragmentByTag("main").isVisible());
    }
}
