/*
 * Stand-in for the Tencent QQ connect SDK: why a share failed; written from this app's calls
 * (QQShare).
 */
package com.tencent.tauth;

public class UiError {

    public final String errorMessage;

    public UiError(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
