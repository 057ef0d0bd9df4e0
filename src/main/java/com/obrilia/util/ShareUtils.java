package com.obrilia.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import com.obrilia.app.Constants;
/**
 * Single entry point for sharing to each platform. It supplies the per-platform app ids and the
 * shared logo and app name.
 */
public class ShareUtils {

    /**
     * Remote logo used as the image for QQ and QZone shares; those callers pass no image of their
     * own.
     */
    private static final String APP_LOGO_URL = Constants.HOST + "/image/showImage/S/jLg5hCiFBKA.png";
    private static final String WX_APP_ID = "YOUR_WX_APP_ID";
    private static final String WEIBO_APP_KEY = "YOUR_WEIBO_APP_KEY";
    private static final String APP_NAME = "手艺宝";
    private static final String QQ_APP_ID = "YOUR_QQ_APP_ID";

    public static void shareToWeChat(String url, int logo, String title, String description) {
        WechatShare.wechatShare(WX_APP_ID, url, logo, title, description);
    }
    
    public static void shareToMoment(String url, int logo, String title, String description) {
        WechatShare.timelineShare(WX_APP_ID, url, logo, title, description);
    }

    /**
     * apiUri becomes the link the QQ share opens.
     */
    public static void shareToQQ(Activity activity, String title, String desc, String apiUri) {
        QQShare.qqShare(QQ_APP_ID, activity, title, desc, APP_NAME, APP_LOGO_URL, apiUri);
    }

    public static void shareToQZone(Activity activity, String title, String desc, String apiUri) {
        QQShare.qzoneShare(QQ_APP_ID, activity, title, desc, APP_LOGO_URL, apiUri);
    }

    public static void shareToWeibo(Activity activity, Bitmap picture, String title, String desc, String apiUri) {
        WeiboShare.weiboShare(activity, WEIBO_APP_KEY, picture, title, desc, apiUri);
    }

    /**
     * Opens the SMS composer with desc as the message body. The title is not used.
     */
    public static void shareToMessage(Context context, String title, String desc) {
        Uri smsToUri = Uri.parse("smsto:");
        Intent intent= new Intent( android.content.Intent.ACTION_VIEW, smsToUri);
        intent.putExtra("sms_body", desc);
        // setType clears the data URI set in the constructor, so the intent is matched by MIME
        // type rather than by "smsto:".
        intent.setType("vnd.android-dir/mms-sms");
        context.startActivity(intent);
    }

}
