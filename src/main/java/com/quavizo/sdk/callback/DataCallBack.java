/*
 * One-method callback that receives a string of data.
 */
package com.quavizo.sdk.callback;

public interface DataCallBack {
    void onData(String data);
}
