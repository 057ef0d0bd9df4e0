/*
 * Checks that signing in as an ordinary account or as an artisan fills the menu and the matching
 * profile layout, that the artisan's work-type dialog starts with the shown trades marked, and
 * that UserInfo accepts a null province. signedInMenu signs in through TestServer before the
 * activity is built, so MainActivity starts already signed in, and then pumps the main looper
 * until the menu shows the expected name. Each UI test then opens the profile tab and waits again,
 * since the profile data also arrives through main-looper callbacks.
 */
package com.obrilia.app;

import static com.obrilia.app.TestServer.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.obrilia.app.main.activity.MainActivity;
import com.obrilia.app.model.UserInfo;
import com.obrilia.widget.SelectDialog;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

/** Each account type sees its own profile in the menu and the profile tab. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    /** Signs in through AccountService, starts the main screen and waits for the menu's name. */
    static MainActivity signedInMenu(String phone, String name) {
        TestServer.signIn(phone);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // waitFor returns false after its 30-second limit instead of throwing, so this assertTrue
        // is what fails the test when the name never appears.
        assertTrue(TestServer.waitFor(() -> name.equals(text(activity, R.id.my_name))));
        return activity;
    }

    @Test
    public void normalAccountSeesItsProfile() {
        MainActivity activity = signedInMenu("13800000001", "小王");
        // Tapping the name opens the profile tab; the wait below covers the profile load.
        activity.findViewById(R.id.my_name).performClick();

        assertTrue(TestServer.waitFor(() -> "小王".equals(text(activity, R.id.user_normal_profile_name))));
        assertEquals("小王", text(activity, R.id.mymain_name));
        assertEquals("13800000001", text(activity, R.id.user_normal_profile_phone));
        assertEquals("男", text(activity, R.id.user_normal_profile_sex));
        // Only the layout for the account's type is inflated, so the artisan view is absent and
        // findViewById gives null.
        assertNull(activity.findViewById(R.id.user_artisan_profile_name));
    }

    @Test
    public void artisanSeesItsProfileAndWorkTypes() {
        MainActivity activity = signedInMenu("13900000001", "张师傅");
        // The picture is a second way into the profile tab.
        activity.findViewById(R.id.my_pic).performClick();

        assertTrue(TestServer.waitFor(() -> "张师傅".equals(text(activity, R.id.user_artisan_profile_name))));
        assertEquals("江苏", text(activity, R.id.user_artisan_profile_province));
        assertEquals("20", text(activity, R.id.user_artisan_profile_workage));
        assertEquals("南京市玄武区中山路18号", text(activity, R.id.user_artisan_profile_address));
        // The trades are shown joined by a comma in this order; the marked list below follows the
        // dialog's own item order instead.
        assertEquals("油漆工,水电工", text(activity, R.id.user_artisan_profile_worktype));
        assertNull(activity.findViewById(R.id.user_normal_profile_name));

        // The work-type dialog reads the shown text back: its two trades start marked. The field is
        // disabled, so Android would not pass it the touch; the test hands it to its listener.
        View worktype = activity.findViewById(R.id.user_artisan_profile_worktype);
        long now = SystemClock.uptimeMillis();
        // An ACTION_UP whose down time and event time are both now, at 0,0 with no meta state.
        Shadows.shadowOf(worktype).getOnTouchListener().onTouch(worktype, MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
        ShadowWindowManagerImpl windows = Shadow.extract(activity.getWindowManager());
        // The dialog's window is the last view added to the window manager, so findList searches
        // that one.
        ListView list = findList(windows.getViews().get(windows.getViews().size() - 1));
        StringBuilder marked = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            SelectDialog.SelectItem item = (SelectDialog.SelectItem) list.getAdapter().getItem(i);
            if (item.selected) marked.append(item.item).append(' ');
        }
        // Every marked item is followed by a space, which gives the trailing space.
        assertEquals("水电工 油漆工 ", marked.toString());
    }

    @Test
    public void artisanWithNullProvinceStillBuilds() throws Exception {
        // Builds UserInfo straight from JSON with no server involved; the artisan object's
        // province is JSON null.
        UserInfo user = new UserInfo(new JSONObject("{\"artisan\":{\"name\":\"张师傅\",\"province\":null,\"workAge\":20}}"));
        assertEquals("张师傅", user.name);
        assertNull(user.province);
        // The JSON key workAge fills the field workage.
        assertEquals(20, user.workage);
    }

    /**
     * Depth-first search that returns the first ListView, the view itself included, or null when
     * there is none; the loop's instanceof test keeps leaf views out of the loop.
     */
    private static ListView findList(View view) {
        if (view instanceof ListView) return (ListView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView list = findList(((ViewGroup) view).getChildAt(i));
            if (list != null) return list;
        }
        return null;
    }
}
