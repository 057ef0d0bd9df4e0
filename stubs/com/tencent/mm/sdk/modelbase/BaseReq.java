/*
 * Stand-in for the WeChat SDK: a request to the WeChat app; written from this app's calls
 * (WXEntryActivity, WechatShare).
 */
package com.tencent.mm.sdk.modelbase;

import android.os.Bundle;

public abstract class BaseReq {

    /**
     * Writes the request into the extras of the intent that carries it to WeChat.
     */
    public abstract void toBundle(Bundle extras);
}
