/*
 * Stand-in for the WeChat SDK: a message shown as a card in WeChat; written from this app's calls
 * (WechatShare).
 */
package com.tencent.mm.sdk.modelmsg;

public class WXMediaMessage {

    public WXWebpageObject mediaObject;
    public String title;
    public String description;
    /** The card's picture, encoded (e.g. PNG). */
    public byte[] thumbData;

    public WXMediaMessage(WXWebpageObject mediaObject) {
        this.mediaObject = mediaObject;
    }
}
