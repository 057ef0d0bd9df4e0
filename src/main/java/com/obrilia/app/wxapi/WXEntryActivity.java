/*
 * Receives the result WeChat sends back after a share, shows a toast for success, user cancel or
 * denied authorization, and then closes itself.
 */
package com.obrilia.app.wxapi;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

import com.obrilia.app.R;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        IWXAPI api = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID", false);
        api.registerApp("YOUR_WX_APP_ID");
        // Hands the launching intent to the WeChat API, which calls back into onReq or onResp on
        // this activity.
        api.handleIntent(getIntent(), this);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onReq(BaseReq baseReq) {

    }

    @Override
    public void onResp(BaseResp baseResp) {
        // Any other error code shows no toast, but the activity still finishes below.
        switch (baseResp.errCode) {
            case BaseResp.ErrCode.ERR_OK:
                Toast.makeText(this, R.string.toast_share_succeed, Toast.LENGTH_SHORT).show();
                break;
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                Toast.makeText(this, R.string.toast_share_failed, Toast.LENGTH_SHORT).show();
                break;
            case BaseResp.ErrCode.ERR_AUTH_DENIED:
                Toast.makeText(this, R.string.toast_share_refused, Toast.LENGTH_SHORT).show();
                break;
        }
        // Called for every response so the activity does not stay open after the result is shown.
        finish();
    }

}
