/*
 * Renders a view's current drawing into a fresh bitmap of the same size.
 */
package com.quavizo.sdk.screenshot;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

public class ViewCapture {
    // 按视图当前的绘制生成位图，视图没有尺寸时返回 null
    public static Bitmap capture(View view) {
        // createBitmap throws on a zero width or height, which an unlaid-out view has.
        if (view.getWidth() <= 0 || view.getHeight() <= 0) {
            return null;
        }
        // 4 bytes per pixel: a 120x80 view takes 38,400 bytes.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }
}
