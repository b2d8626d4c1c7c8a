/*
 * Gets the login dialog outcome: username and token, a failure message, or cancel.
 */
package com.quavizo.sdk.callback;

public interface LoginCallBack {
    void onLoginSuccess(String username, String token);

    void onLoginFailure(String msg);

    void onLoginCancel();
}
