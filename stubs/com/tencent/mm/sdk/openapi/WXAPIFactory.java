/*
 * Stand-in for the WeChat SDK: makes the IWXAPI that talks to the WeChat app by intents; written
 * from this app's calls (WXEntryActivity, WechatShare).
 */
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;

public class WXAPIFactory {

    /**
     * @param checkSignature not used: the stand-in checks no signatures
     */
    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        return new WXApi(context, appId);
    }

    /**
     * A request goes to WeChat as an intent with action SEND_REQ, package "com.tencent.mm" and
     * extras "appId", "callerPackage" (where WeChat answers) and the request's own (BaseReq.toBundle).
     * WeChat answers by starting the caller with an int extra "errCode".
     */
    private static class WXApi implements IWXAPI {

        private static final String WECHAT_PACKAGE = "com.tencent.mm";
        private static final String ACTION_SEND_REQ = "com.tencent.mm.sdk.action.SEND_REQ";

        private final Context mContext;
        private String mAppId;

        WXApi(Context context, String appId) {
            mContext = context;
            mAppId = appId;
        }

        @Override
        public boolean registerApp(String appId) {
            mAppId = appId;
            return true;
        }

        @Override
        public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
            if (!intent.hasExtra("errCode")) {
                return false;
            }
            BaseResp resp = new BaseResp();
            resp.errCode = intent.getIntExtra("errCode", BaseResp.ErrCode.ERR_OK);
            handler.onResp(resp);
            return true;
        }

        @Override
        public boolean sendReq(BaseReq req) {
            try {
                mContext.getPackageManager().getPackageInfo(WECHAT_PACKAGE, 0);
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
            Bundle extras = new Bundle();
            extras.putString("appId", mAppId);
            extras.putString("callerPackage", mContext.getPackageName());
            req.toBundle(extras);
            Intent intent = new Intent(ACTION_SEND_REQ);
            intent.setPackage(WECHAT_PACKAGE);
            intent.putExtras(extras);
            // The caller may be the application, not an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent);
            return true;
        }
    }
}
