/*
 * Stand-in for okhttputils' StringCallback: gets the answer's body, or the error, on the main thread.
 */
package com.lzy.okhttputils.callback;

public abstract class StringCallback {
    public abstract void onSuccess(String body);

    public abstract void onError(Exception e);
}
