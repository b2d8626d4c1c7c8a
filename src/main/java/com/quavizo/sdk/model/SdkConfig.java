/*
 * Eagerly created singleton that tells where screenshot files are written.
 */
package com.quavizo.sdk.model;

import android.os.Environment;

import java.io.File;

public class SdkConfig {
    private static final SdkConfig instance = new SdkConfig();

    public static SdkConfig getInstance() {
        return instance;
    }

    // 截图保存目录：公共图片目录下的 Screenshots
    public File getScreenshotDir() {
        // Builds a new File on each call and does not create the folder.
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Screenshots");
    }
}
