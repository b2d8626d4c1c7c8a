/*
 * Told whether the init request succeeded, or given the error message.
 */
package com.quavizo.sdk.callback;

public interface InitCallBack {
    void onInitSuccess();

    void onInitFailure(String msg);
}
