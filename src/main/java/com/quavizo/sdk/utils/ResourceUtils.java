/*
 * Resolves a resource id by name at run time; gives 0 when no such resource exists.
 */
package com.quavizo.sdk.utils;

import android.content.Context;

public class ResourceUtils {
    // 按名称取本应用的资源 id
    public static int getId(Context context, String type, String name) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
