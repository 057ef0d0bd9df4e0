/*
 * Stand-in for the WeChat SDK: the app's link to the WeChat app; written from this app's calls
 * (WXEntryActivity, WechatShare).
 */
package com.tencent.mm.sdk.openapi;

import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;

public interface IWXAPI {

    boolean registerApp(String appId);

    /**
     * Turns an intent WeChat started the app with into a call of the handler; false when the
     * intent carries nothing from WeChat.
     */
    boolean handleIntent(Intent intent, IWXAPIEventHandler handler);

    /**
     * Hands the request to the WeChat app; false when WeChat is not installed.
     */
    boolean sendReq(BaseReq req);
}
