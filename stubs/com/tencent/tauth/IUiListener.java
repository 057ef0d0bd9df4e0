/*
 * Stand-in for the Tencent QQ connect SDK: the listener told how a share went; written from this
 * app's calls (QQShare).
 */
package com.tencent.tauth;

public interface IUiListener {

    /**
     * The share was handed to the QQ app; response is the share bundle that went with it.
     */
    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();
}
