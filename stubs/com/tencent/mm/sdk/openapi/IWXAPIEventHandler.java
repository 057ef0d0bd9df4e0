/*
 * Stand-in for the WeChat SDK: what IWXAPI.handleIntent calls back; written from this app's calls
 * (WXEntryActivity).
 */
package com.tencent.mm.sdk.openapi;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;

public interface IWXAPIEventHandler {

    void onReq(BaseReq req);

    void onResp(BaseResp resp);
}
