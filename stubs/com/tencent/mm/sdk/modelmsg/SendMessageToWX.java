/*
 * Stand-in for the WeChat SDK: the request that sends a message to a chat or to Moments; written
 * from this app's calls (WechatShare).
 */
package com.tencent.mm.sdk.modelmsg;

import android.os.Bundle;

import com.tencent.mm.sdk.modelbase.BaseReq;

public class SendMessageToWX {

    public static class Req extends BaseReq {

        /** A chat the user picks in WeChat. */
        public static final int SCENE_SESSION = 0;
        /** The user's Moments. */
        public static final int SCENE_TIMELINE = 1;

        public WXMediaMessage message;
        public int scene;

        @Override
        public void toBundle(Bundle extras) {
            extras.putInt("scene", scene);
            extras.putString("title", message.title);
            extras.putString("description", message.description);
            extras.putString("webpageUrl", message.mediaObject.webpageUrl);
            extras.putByteArray("thumbData", message.thumbData);
        }
    }
}
