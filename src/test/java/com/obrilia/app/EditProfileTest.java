/*
 * Walks the profile edit flow. The test signs in, opens the profile tab from the left menu, and
 * edits the name. It picks a sex from the popup list and saves, and the tab shows the new values
 * after a pause and resume. A fresh fetch then shows the server kept them, and a save after the
 * server reset is reported as failed and leaves the local info unchanged.
 */
package com.obrilia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.obrilia.app.activity.EditProfileActivity;
import com.obrilia.app.main.activity.MainActivity;
import com.obrilia.app.model.UserInfo;
import com.obrilia.app.service.UserInfoService;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The profile tab's edit button, editing name and sex, save, the tab shows the new values. */
@RunWith(RobolectricTestRunner.class)
public class EditProfileTest {

    @Test
    public void editedNameAndSexReachServerAndProfileTab() {
        // The application's shared service, which both screens read.
        UserInfoService infos = ArtisansApplication.getUserInfoService();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        TestServer.signIn("13800000001");
        // Sign-in happens after the main screen is set up, so the test waits for the user info it
        // triggers.
        assertTrue(TestServer.waitFor(() -> infos.getUserInfo() != null));

        // Left menu -> my profile tab -> edit.
        main.findViewById(R.id.my_name).performClick();
        // Idling the main looper runs the pending tab switch before its edit button is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.edit_profile).performClick();
        EditProfileActivity edit = TestServer.open(EditProfileActivity.class, shadowOf(main).getNextStartedActivity());

        EditText name = (EditText) edit.findViewById(R.id.user_normal_profile_name);
        // The stub's name for this phone number.
        assertEquals("小王", name.getText().toString());
        name.setText("王小明");
        TextView sex = (TextView) edit.findViewById(R.id.user_normal_profile_sex);
        long now = SystemClock.uptimeMillis();
        // The sex field reacts to a touch ACTION_UP, not a click, so a bare event at 0,0 is
        // dispatched.
        sex.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
        PopupWindow picker = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ((ListView) ((ViewGroup) picker.getContentView()).getChildAt(0)).performItemClick(null, 1, 1);

        // The title's right text is the save action.
        edit.findViewById(R.id.title_custom_text_righttext).performClick();
        String saved = edit.getString(R.string.toast_saveinfo_success);
        // Saving is asynchronous, so the test polls for the success toast.
        assertTrue(TestServer.waitFor(() -> saved.equals(ShadowToast.getTextOfLatestToast())));

        // Back on the profile tab.
        edit.findViewById(R.id.title_custom_text_lefttext).performClick();
        // Pausing and resuming the main screen makes the tab show the saved values.
        controller.pause().resume();
        assertEquals("王小明", TestServer.text(main, R.id.user_normal_profile_name));
        // Picker position 1 is female, which the server stores as sex 2.
        assertEquals(main.getString(R.string.female), TestServer.text(main, R.id.user_normal_profile_sex));

        // The server keeps them: a fresh fetch brings them back.
        UserInfo before = infos.getUserInfo();
        infos.fetchUserInfo();
        // Compared by identity: a completed fetch replaces the UserInfo object.
        assertTrue(TestServer.waitFor(() -> infos.getUserInfo() != before));
        assertEquals("王小明", infos.getUserInfo().name);
        assertEquals(2, infos.getUserInfo().sex);

        // A refused save (the server has forgotten the sign-in) is told as failed and changes nothing.
        TestServer.server.reset();
        // Calls the service directly with only the nick field, bypassing the edit screen.
        infos.saveUserInfo(new ArrayList<NameValuePair>(List.of(new BasicNameValuePair("nick", "老王"))));
        String failed = edit.getString(R.string.toast_saveinfo_failed);
        assertTrue(TestServer.waitFor(() -> failed.equals(ShadowToast.getTextOfLatestToast())));
        // The held name stays as it was after the refused save.
        assertEquals("王小明", infos.getUserInfo().name);
    }
}
