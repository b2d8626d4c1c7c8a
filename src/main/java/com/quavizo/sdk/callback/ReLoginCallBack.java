/*
 * Run when the floating switch-account button is tapped, if one is registered.
 */
package com.quavizo.sdk.callback;

public interface ReLoginCallBack {
    void onReLogin();
}
