/*
 * Stand-in for the WeChat SDK: WeChat's answer to a request; written from this app's calls
 * (WXEntryActivity).
 */
package com.tencent.mm.sdk.modelbase;

public class BaseResp {

    public interface ErrCode {
        int ERR_OK = 0;
        /**
         * The WeChat SDK uses -2 here and -4 for ERR_AUTH_DENIED.
         */
        int ERR_USER_CANCEL = 1;
        int ERR_AUTH_DENIED = 2;
    }

    /**
     * One of ErrCode, or another code WeChat reports.
     */
    public int errCode;
}
