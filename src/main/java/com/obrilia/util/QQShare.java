/*
 * Shares a link with title, summary and image through the Tencent QQ SDK, either to a QQ chat or
 * to QZone. Both public methods pack their arguments into a Bundle and pass it to one private
 * helper, which shows a toast with the outcome on the calling activity.
 */
package com.obrilia.util;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

import com.obrilia.app.R;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.util.ArrayList;

public class QQShare {

    /**
     * Sends a single image URL string plus the app name; the activity passed in also receives the
     * result toasts.
     */
    public static void qqShare(final String appId, final Activity activity, String title, String desc, String appName,
                               String imagePath, String webUrl) {
        final Bundle params = new Bundle();
        params.putInt("req_type", 1);
        params.putString("title", title);
        params.putString("summary", desc);
        params.putString("imageUrl", imagePath);
        params.putString("targetUrl", webUrl);
        params.putString("appName", appName);
        params.putInt("cflag", 2);
        share(appId, activity, params);
    }

    /**
     * QZone expects a list of image URLs, so the one path is wrapped in a one-element list; no app
     * name is sent.
     */
    public static void qzoneShare(final String appId, final Activity activity, String title, String desc, String imagePath, String webUrl) {
        final Bundle params = new Bundle();
        params.putInt("req_type", 1);
        params.putString("title", title);
        params.putString("summary", desc);
        final ArrayList<String> imageUrls = new ArrayList<String>();
        imageUrls.add(imagePath);
        params.putStringArrayList("imageUrl", imageUrls);
        params.putString("targetUrl", webUrl);
        share(appId, activity, params);
    }

    /**
     * Creates a Tencent instance on every call and shows a result toast; the calling activity
     * stays open.
     */
    private static void share(final String appId, final Activity activity, Bundle params) {
        final Tencent tencent = Tencent.createInstance(appId, activity.getApplicationContext());
        // Both QQ and QZone requests go through shareToQQ here; only the Bundle built by the
        // caller differs.
        tencent.shareToQQ(activity, params, new IUiListener() {

            // Cancel, success and error each map to their own toast string, and none of them
            // closes the activity.
            @Override
            public void onCancel() {
                Toast.makeText(activity, R.string.toast_share_canceled, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onComplete(Object arg0) {
                Toast.makeText(activity, R.string.toast_share_succeed, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onError(UiError uiError) {
                Toast.makeText(activity, R.string.toast_share_failed, Toast.LENGTH_SHORT).show();
            }
        });
    }

}
