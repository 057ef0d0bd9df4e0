/*
 * Routes a share request to WeChat, WeChat Moments, QQ, QZone, Weibo or the SMS composer, filling
 * in the app's ids, name, logo and share texts. The share method takes the type picked in
 * ShareDialog, reads the title and description strings from resources and calls the matching
 * shareTo method, which in turn delegates to the platform helper class.
 */
package com.obrilia.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.obrilia.app.Constants;
import com.obrilia.app.R;
import com.obrilia.app.dialog.ShareDialog;
public class ShareUtils {

    /**
     * Image URL passed as the picture for QQ and QZone shares, built on the server host from
     * Constants.
     */
    private static final String APP_LOGO_URL = Constants.HOST + "/image/showImage/S/jLg5hCiFBKA.png";
    private static final String WX_APP_ID = "YOUR_WX_APP_ID";
    private static final String WEIBO_APP_KEY = "YOUR_WEIBO_APP_KEY";
    /**
     * Display name sent along with QQ shares only.
     */
    private static final String APP_NAME = "手艺宝";
    private static final String QQ_APP_ID = "YOUR_QQ_APP_ID";

    /**
     * WeChat chat and Moments shares both pass the logo as a drawable resource id, not as a URL.
     */
    public static void shareToWeChat(String url, int logo, String title, String description) {
        WechatShare.wechatShare(WX_APP_ID, url, logo, title, description);
    }
    
    public static void shareToMoment(String url, int logo, String title, String description) {
        WechatShare.timelineShare(WX_APP_ID, url, logo, title, description);
    }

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
     * Opens the SMS app through a view intent with the description as the message body.
     */
    public static void shareToMessage(Context context, String title, String desc) {
        Uri smsToUri = Uri.parse("smsto:");
        Intent intent= new Intent( android.content.Intent.ACTION_VIEW, smsToUri);
        intent.putExtra("sms_body", desc);
        intent.setType("vnd.android-dir/mms-sms");
        context.startActivity(intent);
    }

    /**
     * Shares the app's page to the platform picked in the share dialog.
     */
    public static void share(Activity activity, ShareDialog.ShareType shareType) {
        // Every branch shares the same fixed link with the same title and description resources; a
        // type not matched here does nothing.
        if (shareType == ShareDialog.ShareType.SHARE_WECHAT) {
            shareToWeChat("http://www.shareapp.example", R.drawable.logo_share_2, activity.getResources().getString(R.string.share_title), activity.getResources().getString(R.string.share_description));
        }
        else if (shareType == ShareDialog.ShareType.SHARE_MOMENT) {
            shareToMoment("http://www.shareapp.example", R.drawable.logo_share_2, activity.getResources().getString(R.string.share_title), activity.getResources().getString(R.string.share_description));
        }
        else if (shareType == ShareDialog.ShareType.SHARE_QQ) {
            shareToQQ(activity, activity.getResources().getString(R.string.share_title), activity.getResources().getString(R.string.share_description), "http://www.shareapp.example");
        }
        else if (shareType == ShareDialog.ShareType.SHARE_QZONE) {
            shareToQZone(activity, activity.getResources().getString(R.string.share_title), activity.getResources().getString(R.string.share_description), "http://www.shareapp.example");
        }
        else if (shareType == ShareDialog.ShareType.SHARE_WEIBO) {
            // Weibo needs a Bitmap, so the drawable is rendered onto a canvas of its intrinsic
            // size; a 96 by 96 logo, for example, gives a 96 by 96 ARGB_8888 bitmap of 36,864
            // bytes.
            Drawable d = activity.getResources().getDrawable(R.drawable.logo_share_0);
            Bitmap bitmap = Bitmap.createBitmap(d.getIntrinsicWidth(), d.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            // Without bounds a drawable has an empty rectangle and draws nothing, so they are set
            // to fill the whole canvas.
            d.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            d.draw(canvas);
            shareToWeibo(activity, bitmap, activity.getResources().getString(R.string.share_title), activity.getResources().getString(R.string.share_description), "http://www.shareapp.example");
        }
        else if (shareType == ShareDialog.ShareType.SHARE_MESSAGE) {
            shareToMessage(activity, activity.getResources().getString(R.string.share_title), activity.getResources().getString(R.string.share_description));
        }
    }

}
