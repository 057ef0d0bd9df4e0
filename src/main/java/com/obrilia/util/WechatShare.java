/*
 * Builds a WeChat web-page message from a URL, title, description and a logo resource, and asks
 * WeChat to share it to a chat or to Moments. The two public methods differ only in the scene they
 * pass. share registers the app id each time it is called, draws the logo into a 100x100 bitmap,
 * stores that bitmap as PNG bytes in thumbData and sends the request. It shows a toast only when
 * sendReq returns false.
 */
package com.obrilia.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.widget.Toast;

import com.obrilia.app.ArtisansApplication;
import com.obrilia.app.R;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;

/**
 * Shares a web page to WeChat, to a chat or to Moments. WeChat reports the result to
 * WXEntryActivity.
 */
public class WechatShare {

    /**
     * Width and height in pixels of the card's picture drawn from the logo.
     */
    private static final int THUMB_SIZE = 100;

    public static void wechatShare(String appId, String url, int logo, String title, String description) {
        share(appId, url, logo, title, description, SendMessageToWX.Req.SCENE_SESSION);
    }

    public static void timelineShare(String appId, String url, int logo, String title, String description) {
        share(appId, url, logo, title, description, SendMessageToWX.Req.SCENE_TIMELINE);
    }

    /**
     * Shows the share failed toast when WeChat is not installed.
     */
    private static void share(String appId, String url, int logo, String title, String description, int scene) {
        // The application context lets callers share without passing an activity, and the failure
        // toast is shown from it as well.
        final Context context = ArtisansApplication.INSTANCE;
        IWXAPI api = WXAPIFactory.createWXAPI(context, appId, false);
        // The app id is registered before sendReq, on every call.
        api.registerApp(appId);

        WXMediaMessage message = new WXMediaMessage(new WXWebpageObject(url));
        message.title = title;
        message.description = description;
        Drawable d = context.getResources().getDrawable(logo);
        // ARGB_8888 keeps the logo's transparent areas; the bounds below stretch the drawable to
        // the full square whatever its own aspect ratio.
        Bitmap thumb = Bitmap.createBitmap(THUMB_SIZE, THUMB_SIZE, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(thumb);
        d.setBounds(0, 0, THUMB_SIZE, THUMB_SIZE);
        d.draw(canvas);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument of 100 does not change the output.
        thumb.compress(Bitmap.CompressFormat.PNG, 100, out);
        message.thumbData = out.toByteArray();

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.message = message;
        req.scene = scene;
        // true only means the request was handed to WeChat; the share's outcome arrives later in
        // WXEntryActivity.
        if (!api.sendReq(req)) {
            Toast.makeText(context, R.string.toast_share_failed, Toast.LENGTH_SHORT).show();
        }
    }

}
