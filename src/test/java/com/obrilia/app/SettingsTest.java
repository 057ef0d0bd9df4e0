/*
 * Opens the settings panel from MainActivity's left menu before each test, then taps one entry and
 * checks either the intent it started or the toast it showed. click() idles the main looper after
 * the tap and returns the next started intent, or null when nothing was started, so each test
 * reads exactly the intent its own tap produced. Only change-password depends on signing in
 * through TestServer; the other entries are tested signed out, which is how TestServer leaves
 * every test.
 */
package com.obrilia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Looper;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.obrilia.app.activity.AboutusActivity;
import com.obrilia.app.main.activity.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Settings from the left menu: change password, clear cache, feedback mail, about us, rate. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private MainActivity mActivity;

    @Before
    public void openSettings() {
        mActivity = Robolectric.setupActivity(MainActivity.class);
        // Removes the launch-time intent so that click() later returns the one its tap started.
        shadowOf(mActivity).getNextStartedActivity(); // the city list, asked for at launch
        mActivity.findViewById(R.id.my_settings).performClick();
        // Lets the panel's opening work run before any entry is tapped.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent click(int id) {
        mActivity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(mActivity).getNextStartedActivity();
    }

    private void assertToast(int res) {
        assertEquals(mActivity.getString(res), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void changePasswordNeedsSignIn() {
        // Signed out, nothing starts and only the toast tells the user.
        assertNull(click(R.id.settings_changepassword));
        assertToast(R.string.toast_login_first);

        TestServer.signIn("13800000001");
        // Signed in, the account screen opens in mode 10.
        assertEquals("artisans://account?mode=10", click(R.id.settings_changepassword).getDataString());
    }

    @Test
    public void clearCacheEmptiesImageLoaderCachesThenToasts() throws Exception {
        ImageLoader loader = ImageLoader.getInstance();
        Bitmap picture = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        // The memory cache key carries a size suffix and the disk cache key is the bare URL, so
        // each cache is seeded under the key form it uses.
        loader.getMemoryCache().put("http://pictures/a.png_4x4", picture);
        // save must report success, or the later null check would prove nothing.
        assertTrue(loader.getDiskCache().save("http://pictures/a.png", picture));

        click(R.id.settings_clearcache);
        assertTrue(loader.getMemoryCache().keys().isEmpty());
        assertNull(loader.getDiskCache().get("http://pictures/a.png"));
        // The toast comes after both caches are emptied.
        assertToast(R.string.toast_clear_cache);
    }

    @Test
    public void feedbackMailCarriesSubjectAndTitleAsStrings() {
        Intent mail = click(R.id.settings_feedback);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("support@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals(mActivity.getString(R.string.feedback_title), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(mActivity.getString(R.string.feedback_title), mail.getStringExtra(Intent.EXTRA_TITLE));
    }

    @Test
    public void feedbackWithoutMailAppDoesNotCrash() {
        // With activity checks on, startActivity throws when nothing resolves the intent; the tap
        // must not let that escape, and nothing is recorded as started.
        shadowOf(mActivity.getApplication()).checkActivities(true);
        assertNull(click(R.id.settings_feedback));
    }

    @Test
    public void aboutUsOpensAboutusActivity() {
        // The intent from the tap must resolve to AboutusActivity, which is then started with it.
        AboutusActivity about = TestServer.open(AboutusActivity.class, click(R.id.settings_aboutus));
        assertEquals(mActivity.getString(R.string.aboutus), TestServer.text(about, R.id.title_custom_title));
        about.findViewById(R.id.title_custom_leftbutton1).performClick();
        // The title bar's left button finishes the screen.
        assertTrue(about.isFinishing());
    }

    @Test
    public void rateOpensTheStoreOrToastsWithoutOne() {
        shadowOf(mActivity.getApplication()).checkActivities(true);
        // No app handles market links yet, so a toast replaces the start.
        assertNull(click(R.id.settings_commentus));
        assertToast(R.string.toast_no_appstore);

        ComponentName store = new ComponentName("com.example.store", "com.example.store.Details");
        shadowOf(mActivity.getPackageManager()).addActivityIfNotPresent(store);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("market");
        // Registers an activity that handles market VIEW intents so that the rate intent now
        // resolves.
        shadowOf(mActivity.getPackageManager()).addIntentFilterForActivity(store, filter);
        int toasts = ShadowToast.shownToastCount();
        assertEquals("market://details?id=com.obrilia.app", click(R.id.settings_commentus).getDataString());
        // No extra toast is shown once a store exists.
        assertEquals(toasts, ShadowToast.shownToastCount());
    }
}
