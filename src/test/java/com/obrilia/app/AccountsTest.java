/*
 * Robolectric tests that drive the account screens against the stub server behind TestServer,
 * covering sign up, sign in, forgotten and reset password, change password, the agreement page and
 * logout. Helpers type into EditTexts, click and run what the click posts to the main looper, and
 * poll for toasts that come from asynchronous server replies. The tests rely on the server's
 * seeded accounts, for example 13800000001 with uid 1001, and the first new sign-up gets uid 1003.
 * The server-down test stops the shared server and starts it again on the same port, so the tests
 * that follow can still reach it.
 */
package com.obrilia.app;

import static com.obrilia.app.TestServer.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import com.obrilia.app.activity.AccountActivity;
import com.obrilia.app.activity.AgreementActivity;
import com.obrilia.app.main.activity.MainActivity;
import com.obrilia.app.service.AccountService;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.ArtisansServer;

/** Sign up, sign in, forgot/reset and change password, agreement, logout. */
@RunWith(RobolectricTestRunner.class)
public class AccountsTest {

    /**
     * The URI's mode parameter picks the screen the activity starts on: the tests use 0 for sign
     * in, 1 for sign up and 10 for a new-password form.
     */
    private static AccountActivity account(String uri) {
        return TestServer.open(AccountActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
    }

    /**
     * Arguments alternate between a view id and its text; an odd count throws an
     * ArrayIndexOutOfBoundsException on the missing text.
     */
    private static void type(Activity a, Object... idsAndTexts) {
        for (int i = 0; i < idsAndTexts.length; i += 2) {
            ((EditText) a.findViewById((Integer) idsAndTexts[i])).setText((String) idsAndTexts[i + 1]);
        }
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        // Idling runs the work the click posted to the main looper, so dialogs, toasts and title
        // changes exist before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String str(int id) {
        return ArtisansApplication.INSTANCE.getString(id);
    }

    private static void waitToast(String text) {
        // Server replies arrive asynchronously, so the latest toast is polled until it matches
        // rather than read once.
        assertTrue(TestServer.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast())));
    }

    private static String dialogMessage() {
        // Reads the newest dialog; if no dialog has been shown this throws instead of failing the
        // assertion.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** Asks for a verify code: the button counts down; returns the code the server sent. */
    private static String sms(AccountActivity a, String phone) {
        type(a, R.id.account_username, phone);
        click(a, R.id.account_getverifycode);
        // Right after the click the button shows the remains text with %t replaced by 59 and stays
        // disabled during the countdown.
        assertEquals(str(R.string.remains).replace("%t", "59"), text(a, R.id.account_getverifycode));
        assertFalse(a.findViewById(R.id.account_getverifycode).isEnabled());
        waitToast("验证码已发送");
        // The code is read from the stub server, which keeps the last code it sent for each phone.
        return ArtisansServer.verifyCode(phone);
    }

    private static void signedIn(AccountActivity a, String uid) {
        // Sign-in finishes asynchronously; once the activity is finishing, the result code and the
        // token and uid saved in the account preferences are checked.
        assertTrue(TestServer.waitFor(a::isFinishing));
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        SharedPreferences sp = ArtisansApplication.INSTANCE.getSharedPreferences("account", Context.MODE_PRIVATE);
        assertNotNull(sp.getString("token", null));
        assertEquals(uid, sp.getString("uid", null));
    }

    @Test
    public void signUpChangePasswordAndLogOut() {
        AccountActivity a = account("artisans://account?mode=1");
        click(a, R.id.account_agreement);
        Intent agreement = shadowOf(a).getNextStartedActivity();
        assertEquals("artisans://agreement", agreement.getDataString());
        WebView page = TestServer.open(AgreementActivity.class, agreement).findViewById(R.id.agreement_webview);
        assertEquals("file:///android_asset/Declare.html", shadowOf(page).getLastLoadedUrl());

        String code = sms(a, "13700000009");
        // Advancing the looper clock by 60 seconds lets the countdown run out, so the button
        // returns to its normal text and is enabled again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals(str(R.string.getverifycode), text(a, R.id.account_getverifycode));
        assertTrue(a.findViewById(R.id.account_getverifycode).isEnabled());
        type(a, R.id.account_verifycode, code, R.id.account_password, "654321");
        click(a, R.id.account_button1);
        signedIn(a, "1003"); // the first new uid after the seed

        // A fresh MainActivity sees the signed-in state because that state lives in the
        // application's account service and preferences.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clearNextStartedActivities(); // the city list
        click(main, R.id.my_settings);
        click(main, R.id.settings_changepassword);
        // The change-password click starts AccountActivity, and that intent is opened here as a
        // new activity.
        a = TestServer.open(AccountActivity.class, shadowOf(main).getNextStartedActivity());
        assertEquals(str(R.string.changepassword), text(a, R.id.account_title));
        type(a, R.id.account_old_password, "654321", R.id.account_password, "111111", R.id.account_password_again, "111111");
        click(a, R.id.account_button1);
        waitToast("密码修改成功");
        // A successful change closes the screen once the server has confirmed it.
        assertTrue(a.isFinishing());

        click(main, R.id.logout);
        assertEquals(str(R.string.toast_logout), ShadowToast.getTextOfLatestToast());
        assertFalse(ArtisansApplication.getAccountService().isSignedin());
        assertNull(AccountService.getUID());
        // The signed-out layout appears only after the logout has been processed, so it is polled.
        assertTrue(TestServer.waitFor(() -> main.findViewById(R.id.my_unloggedin_layout).getVisibility() == View.VISIBLE));
    }

    @Test
    public void forgotPasswordResetThenSignIn() {
        // The controller is kept so the test can recreate the activity later.
        ActivityController<AccountActivity> c = Robolectric.buildActivity(AccountActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("artisans://account?mode=0"))).setup();
        AccountActivity a = c.get();
        click(a, R.id.account_forgot);
        assertEquals(str(R.string.forgot_password), text(a, R.id.account_title));
        // sms also types the phone number, so both fields are filled before the first step is
        // submitted.
        type(a, R.id.account_verifycode, sms(a, "13800000001"));
        click(a, R.id.account_button1);
        a = c.recreate().get(); // the device turns: the phone and code typed before are kept
        // The reset step survives recreation; the title is still the reset one, not the forgot
        // one.
        assertEquals(str(R.string.reset_password), text(a, R.id.account_title));
        type(a, R.id.account_password, "222222", R.id.account_password_again, "222222");
        click(a, R.id.account_button1);
        // After a successful reset the activity returns to sign in, shown by the title.
        waitToast("密码已重置，请登录");
        assertEquals(str(R.string.signin), text(a, R.id.account_title));

        type(a, R.id.account_username, "13800000001", R.id.account_password, "222222");
        click(a, R.id.account_button1);
        signedIn(a, "1001");
        // The seeded account has type 0.
        assertEquals(0, AccountService.getType());
    }

    @Test
    public void emptyOrMismatchedFieldsAndRefusedSignIn() {
        AccountActivity a = account("artisans://account?mode=0");
        // With both fields empty the username check fails first and shows its own dialog title.
        click(a, R.id.account_button1);
        assertEquals(str(R.string.dialog_title_invalid_username),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        type(a, R.id.account_username, "13800000001");
        click(a, R.id.account_button1);
        assertEquals(str(R.string.dialog_message_emptypassword), dialogMessage());
        type(a, R.id.account_password, "000000");
        click(a, R.id.account_button1);
        // The server refuses the wrong password; the activity stays open, the button is enabled
        // again and nobody is signed in.
        waitToast("密码错误");
        assertFalse(a.isFinishing());
        assertTrue(a.findViewById(R.id.account_button1).isEnabled());
        assertFalse(ArtisansApplication.getAccountService().isSignedin());

        // button2 switches to the form that needs a verify code, so a phone without a code is
        // refused.
        click(a, R.id.account_button2);
        type(a, R.id.account_username, "13700000009");
        click(a, R.id.account_button1);
        assertEquals(str(R.string.dialog_message_emptyverifycode), dialogMessage());

        click(a, R.id.account_button2);
        click(a, R.id.account_forgot);
        type(a, R.id.account_username, "13800000001", R.id.account_verifycode, "123456");
        click(a, R.id.account_button1);
        type(a, R.id.account_password, "222222", R.id.account_password_again, "333333");
        // Different new passwords are refused with the mismatch dialog.
        click(a, R.id.account_button1);
        assertEquals(str(R.string.dialog_passworddismatch), dialogMessage());

        // In mode 10 the same checks are reported as toasts, not dialogs.
        a = account("artisans://account?mode=10");
        click(a, R.id.account_button1);
        assertEquals(str(R.string.toast_new_password_empty), ShadowToast.getTextOfLatestToast());
        type(a, R.id.account_password, "222222", R.id.account_password_again, "333333");
        click(a, R.id.account_button1);
        assertEquals(str(R.string.toast_new_password_not_equal), ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
    }

    @Test
    public void signInWithTheServerDownEndsTheWait() throws Exception {
        AccountActivity a = account("artisans://account?mode=0");
        type(a, R.id.account_username, "13800000001", R.id.account_password, "123456");
        // The port is kept so the server can be restarted at the address the app already uses.
        int port = TestServer.server.getPort();
        TestServer.server.stop();
        try {
            click(a, R.id.account_button1);
            // When the request fails the wait ends: the button is enabled again and shows the
            // sign-in text.
            assertTrue(TestServer.waitFor(() -> a.findViewById(R.id.account_button1).isEnabled()));
            assertEquals(str(R.string.signin), text(a, R.id.account_button1));
            assertFalse(ArtisansApplication.getAccountService().isSignedin());
        } finally {
            // Restarting in finally keeps the server available to later tests even when an
            // assertion above fails.
            TestServer.server = ArtisansServer.start(port);
        }
    }
}
