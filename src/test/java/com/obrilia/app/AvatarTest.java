package com.obrilia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.ImageView;

import com.obrilia.app.main.activity.MainActivity;

import java.io.File;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** Tap the avatar, pick, crop, upload, updatepic; the new picture shows, every time. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AvatarTest {

    /**
     * Returns the ARGB of the centre pixel, or 0 when the drawable is not a BitmapDrawable. 0 is
     * transparent, so it never equals the opaque colours the tests use.
     */
    private static int shownColor(Activity activity, int id) {
        ImageView view = (ImageView) activity.findViewById(id);
        if (!(view.getDrawable() instanceof BitmapDrawable)) return 0;
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    /** One avatar change as the user makes it; returns the picture URL the app now keeps. */
    private static String changeAvatar(MainActivity activity, int color) throws IOException {
        // Unlike pickAndCrop, this checks each intent the app starts and waits for the result.
        ShadowActivity shadow = shadowOf(activity);
        activity.findViewById(R.id.mymain_pic).performClick();
        Intent pick = shadow.getNextStartedActivity();
        assertEquals("artisans://imagepicker", pick.getDataString());

        // The same file name is reused, so a second change overwrites the first picture.
        File file = TestServer.picture(new File(activity.getCacheDir(), "picked.png"), 16, 16, color);
        shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("urls", new String[] { Uri.fromFile(file).toString() }));
        Intent crop = shadow.getNextStartedActivity();
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        assertEquals(Uri.fromFile(file), crop.getData());

        // A snapshot of the toast count makes the wait require a new toast, not one left from an
        // earlier change.
        int toasts = ShadowToast.shownToastCount();
        shadow.receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", BitmapFactory.decodeFile(file.getPath())));
        // Both conditions are needed: a fresh toast and the new colour in the view.
        assertTrue(TestServer.waitFor(() -> ShadowToast.shownToastCount() > toasts && shownColor(activity, R.id.mymain_pic) == color));
        assertEquals("头像已更新", ShadowToast.getTextOfLatestToast());
        // The URL is read from UserInfoService after the update, not from the view.
        return ArtisansApplication.getUserInfoService().getUserInfo().pic;
    }

    /** Signs in and opens the profile tab, whose avatar the user taps. */
    private static MainActivity profileTab() {
        MainActivity activity = ProfileTest.signedInMenu("13800000001", "小王");
        activity.findViewById(R.id.my_pic).performClick();
        // Waits until the profile tab's view exists, since it appears after the click.
        assertTrue(TestServer.waitFor(() -> activity.findViewById(R.id.mymain_pic) != null));
        return activity;
    }

    /** Picks a picture of one colour and answers the crop with cropped (null: that picture). */
    private static void pickAndCrop(MainActivity activity, int color, Intent cropped) throws IOException {
        // Answers the picker and crop screens without asserting on their intents.
        ShadowActivity shadow = shadowOf(activity);
        activity.findViewById(R.id.mymain_pic).performClick();
        File file = TestServer.picture(new File(activity.getCacheDir(), "picked.png"), 16, 16, color);
        shadow.receiveResult(shadow.getNextStartedActivity(), Activity.RESULT_OK, new Intent().putExtra("urls", new String[] { Uri.fromFile(file).toString() }));
        shadow.receiveResult(shadow.getNextStartedActivity(), Activity.RESULT_OK,
                cropped != null ? cropped : new Intent().putExtra("data", BitmapFactory.decodeFile(file.getPath())));
    }

    @Test
    public void cropWithoutPictureUploadsNothing() throws IOException {
        MainActivity activity = profileTab();
        // An empty Intent is a crop result with no bitmap, so nothing can be uploaded.
        pickAndCrop(activity, Color.RED, new Intent());
        assertEquals(activity.getString(R.string.toast_upload_photo_failed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void avatarChangesWithNoUserInfoLoaded() throws IOException {
        MainActivity activity = profileTab();
        // The avatar must still update and show even with no user info held.
        ArtisansApplication.getUserInfoService().cleanup(); // as when the user info fetch failed
        pickAndCrop(activity, Color.GREEN, null);
        assertTrue(TestServer.waitFor(() -> shownColor(activity, R.id.mymain_pic) == Color.GREEN));
    }

    @Test
    public void newAvatarShowsAndStaysOnServerEachTime() throws IOException {
        // The same steps as profileTab.
        MainActivity activity = ProfileTest.signedInMenu("13800000001", "小王");
        activity.findViewById(R.id.my_pic).performClick();
        assertTrue(TestServer.waitFor(() -> activity.findViewById(R.id.mymain_pic) != null));

        String first = changeAvatar(activity, Color.RED);
        String second = changeAvatar(activity, Color.BLUE);
        // Each upload yields a distinct picture URL.
        assertNotEquals(first, second);

        // Asked again, the server gives the second picture, and the menu shows it.
        ArtisansApplication.getUserInfoService().fetchUserInfo();
        // This is the left menu's avatar, not the profile tab's.
        assertTrue(TestServer.waitFor(() -> shownColor(activity, R.id.my_pic) == Color.BLUE));
        assertEquals(second, ArtisansApplication.getUserInfoService().getUserInfo().pic);
    }
}
