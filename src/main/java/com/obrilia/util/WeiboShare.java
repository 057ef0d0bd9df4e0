package com.obrilia.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.Toast;

import com.obrilia.app.R;

/**
 * Shares to Weibo by handing an ACTION_SEND intent to the Weibo app (no Weibo SDK): the text is
 * the title, description and link; the picture goes along as a stream when it can be stored in
 * the media store. Shows R.string.toast_share_failed when the Weibo app does not take it.
 */
public class WeiboShare {

    private static final String WEIBO_PACKAGE = "com.sina.weibo";

    /**
     * appKey identifies the app to the Weibo SDK; a plain intent has no use for it.
     */
    public static void weiboShare(Activity activity, String appKey, Bitmap picture, String title, String desc, String url) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        // Only the Weibo app may take it; no chooser is shown.
        intent.setPackage(WEIBO_PACKAGE);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, title + " " + desc + " " + url);
        // Checked with the text type before any picture is stored, so nothing is added to the
        // media store when Weibo is absent.
        if (intent.resolveActivity(activity.getPackageManager()) == null) {
            Toast.makeText(activity, R.string.toast_share_failed, Toast.LENGTH_SHORT).show();
            return;
        }
        if (picture != null) {
            // The media store gives the picture a content:// URI the Weibo app may read; null when
            // it cannot be stored, and then only the text goes.
            String stored = MediaStore.Images.Media.insertImage(activity.getContentResolver(), picture, title, desc);
            if (stored != null) {
                // The text stays in EXTRA_TEXT next to the picture.
                intent.setType("image/*");
                intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(stored));
            }
        }
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, R.string.toast_share_failed, Toast.LENGTH_SHORT).show();
        }
    }
}
