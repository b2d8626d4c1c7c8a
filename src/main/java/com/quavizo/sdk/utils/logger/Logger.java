/*
 * Sends debug lines under one fixed tag, which the tests filter on.
 */
package com.quavizo.sdk.utils.logger;

import android.util.Log;

public class Logger {
    private static final String TAG = "QuavizoSDK";

    public static void log(String msg) {
        Log.d(TAG, msg);
    }
}
