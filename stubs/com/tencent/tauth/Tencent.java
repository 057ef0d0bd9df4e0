/*
 * Stand-in for the Tencent QQ connect SDK: hands a share to the QQ app by intent; written from
 * this app's calls (QQShare).
 */
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class Tencent {

    private static final String QQ_PACKAGE = "com.tencent.mobileqq";

    /**
     * The action of the intent that carries a share to the QQ app; its extras are the share bundle
     * plus "appId".
     */
    private static final String ACTION_SHARE = "com.tencent.tauth.action.SHARE";

    private final String mAppId;

    private Tencent(String appId) {
        mAppId = appId;
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId);
    }

    /**
     * Hands the share bundle (to a QQ friend or to QZone, the QQ app tells them apart) to QQ: calls
     * onError when the QQ app is not installed, else starts it with the bundle as extras and calls
     * onComplete.
     */
    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        try {
            activity.getPackageManager().getPackageInfo(QQ_PACKAGE, 0);
        } catch (PackageManager.NameNotFoundException e) {
            listener.onError(new UiError("QQ is not installed"));
            return;
        }
        Intent intent = new Intent(ACTION_SHARE);
        intent.setPackage(QQ_PACKAGE);
        intent.putExtras(params);
        intent.putExtra("appId", mAppId);
        activity.startActivity(intent);
        // Called as soon as QQ starts; the real SDK reports only once QQ returns to the activity.
        listener.onComplete(params);
    }
}
