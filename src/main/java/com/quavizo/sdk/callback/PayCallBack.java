/*
 * Gets the pay dialog outcome: a success or failure message, or a cancel.
 */
package com.quavizo.sdk.callback;

public interface PayCallBack {
    void onPaySuccess(String msg);

    void onPayFailure(String msg);

    void onPayCancel();
}
