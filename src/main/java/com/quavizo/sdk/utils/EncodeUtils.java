/*
 * Base64 with NO_WRAP adds no line breaks, so long output stays one line.
 */
package com.quavizo.sdk.utils;

import android.util.Base64;

public class EncodeUtils {
    // Base64 编码
    public static String encode(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }
}
