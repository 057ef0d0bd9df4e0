/*
 * Opens the share popup from MainActivity's right button, taps one target, then checks the intent
 * it started, or the failure toast when the target app is missing. Targets become present by
 * installing a package or registering an activity with a matching intent filter in Robolectric's
 * package manager, so each test taps first with nothing installed and again after setup.
 * WXEntryActivity is checked on its own: it is started with an errCode extra, turns that into a
 * toast and finishes.
 */
package com.obrilia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.graphics.BitmapFactory;

import com.obrilia.app.main.activity.MainActivity;
import com.obrilia.app.wxapi.WXEntryActivity;
import com.tencent.mm.sdk.modelbase.BaseResp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The share dialog's targets (WeChat, Moments, QQ, QZone, Weibo, SMS) and WeChat's answer as a toast. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {

    /**
     * The page every target shares.
     */
    private static final String PAGE = "http://www.shareapp.example";

    private Application mApp;
    private MainActivity mMain;
    private String mTitle;
    private String mDescription;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        mMain = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Drains every intent the launch started, so share() returns only what its tap started.
        while (shadowOf(mApp).getNextStartedActivity() != null) {
            // drops what the launch opened (the city list)
        }
        mTitle = mApp.getString(R.string.share_title);
        mDescription = mApp.getString(R.string.share_description);
    }

    /** Taps the main screen's share button, then a target in the share dialog; returns what it started. */
    private Intent share(int target) {
        // Clears earlier toasts so a toast check sees only this share.
        ShadowToast.reset();
        mMain.findViewById(R.id.right).performClick();
        // The share targets live in the most recent popup window.
        shadowOf(mApp).getLatestPopupWindow().getContentView().findViewById(target).performClick();
        return shadowOf(mApp).getNextStartedActivity();
    }

    private void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        // Registers the package as installed, with no activities.
        shadowOf(mApp.getPackageManager()).installPackage(info);
    }

    private void toast(int text) {
        assertEquals(mApp.getString(text), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void wechatAndMomentsGoToWeChat() {
        // Without WeChat installed, nothing starts and a failure toast shows.
        assertNull(share(R.id.share_wechat));
        toast(R.string.toast_share_failed);

        install("com.tencent.mm");
        Intent chat = share(R.id.share_wechat);
        assertEquals("com.tencent.mm", chat.getPackage());
        // Scene 0 is the chat; Moments below sends scene 1 with the same data.
        assertEquals(0, chat.getIntExtra("scene", -1));
        assertEquals(mTitle, chat.getStringExtra("title"));
        assertEquals(mDescription, chat.getStringExtra("description"));
        assertEquals(PAGE, chat.getStringExtra("webpageUrl"));
        byte[] thumb = chat.getByteArrayExtra("thumbData");
        // The thumbnail bytes must decode to an image 100 px wide.
        assertEquals(100, BitmapFactory.decodeByteArray(thumb, 0, thumb.length).getWidth());
        assertEquals(1, share(R.id.share_moment).getIntExtra("scene", -1));
    }

    @Test
    public void wechatAnswerBecomesAToast() {
        // Each code is paired with the toast at the same index; the last code expects no toast, so
        // its 0 entry is turned into an expected null.
        int[] codes = { BaseResp.ErrCode.ERR_OK, BaseResp.ErrCode.ERR_USER_CANCEL, BaseResp.ErrCode.ERR_AUTH_DENIED, -5 };
        int[] texts = { R.string.toast_share_succeed, R.string.toast_share_failed, R.string.toast_share_refused, 0 };
        for (int i = 0; i < codes.length; i++) {
            ShadowToast.reset();
            Intent answer = new Intent().setClassName(mApp, WXEntryActivity.class.getName()).putExtra("errCode", codes[i]);
            WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class, answer).setup().get();
            assertEquals(texts[i] == 0 ? null : mApp.getString(texts[i]), ShadowToast.getTextOfLatestToast());
            // The entry activity finishes after every answer, toast or not.
            assertTrue(entry.isFinishing());
        }
    }

    @Test
    public void qqAndQZoneGoToQQAndTheScreenStays() {
        assertNull(share(R.id.share_qq));
        toast(R.string.toast_share_failed);
        // A failed share leaves the main screen open.
        assertFalse(mMain.isFinishing());

        install("com.tencent.mobileqq");
        Intent qq = share(R.id.share_qq);
        assertEquals("com.tencent.tauth.action.SHARE", qq.getAction());
        assertEquals("com.tencent.mobileqq", qq.getPackage());
        assertEquals(mTitle, qq.getStringExtra("title"));
        assertEquals(mDescription, qq.getStringExtra("summary"));
        assertEquals(PAGE, qq.getStringExtra("targetUrl"));
        // The image is a fixed path under Constants.HOST.
        assertEquals(Constants.HOST + "/image/showImage/S/jLg5hCiFBKA.png", qq.getStringExtra("imageUrl"));
        // The success toast shows as soon as QQ is started.
        toast(R.string.toast_share_succeed);
        assertFalse(mMain.isFinishing());

        Intent qzone = share(R.id.share_qzone);
        assertEquals(PAGE, qzone.getStringExtra("targetUrl"));
        // QZone takes the same image, as the first element of a list.
        assertEquals(qq.getStringExtra("imageUrl"), qzone.getStringArrayListExtra("imageUrl").get(0));
    }

    @Test
    public void weiboAndSms() throws Exception {
        // Weibo is not present yet, so the same failure toast shows.
        assertNull(share(R.id.share_weibo));
        toast(R.string.toast_share_failed);

        ComponentName weibo = new ComponentName("com.sina.weibo", "com.sina.weibo.ShareActivity");
        shadowOf(mApp.getPackageManager()).addActivityIfNotPresent(weibo);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("text/plain");
        // A SEND filter for text/plain is what lets the post intent resolve to this activity.
        shadowOf(mApp.getPackageManager()).addIntentFilterForActivity(weibo, filter);
        Intent post = share(R.id.share_weibo);
        assertEquals(Intent.ACTION_SEND, post.getAction());
        assertEquals("com.sina.weibo", post.getPackage());
        // Title, description and page are joined by single spaces.
        assertEquals(mTitle + " " + mDescription + " " + PAGE, post.getStringExtra(Intent.EXTRA_TEXT));

        Intent sms = share(R.id.share_message);
        assertEquals(Intent.ACTION_VIEW, sms.getAction());
        // The SMS intent is a VIEW with the sms type and carries only the description.
        assertEquals("vnd.android-dir/mms-sms", sms.getType());
        assertEquals(mDescription, sms.getStringExtra("sms_body"));
    }
}
