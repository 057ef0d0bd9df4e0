/*
 * Stand-in for the WeChat SDK: the web page a message links to; written from this app's calls
 * (WechatShare).
 */
package com.tencent.mm.sdk.modelmsg;

public class WXWebpageObject {

    public String webpageUrl;

    public WXWebpageObject(String webpageUrl) {
        this.webpageUrl = webpageUrl;
    }
}
