package com.quavizo.sdk.screenshot;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.View;

import com.quavizo.sdk.model.SdkConfig;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenshotAnimatorTest {

    @Test
    public void show2SavesTheViewOrRunsTheFinisher() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        boolean[] finished = {false};
        Runnable finisher = () -> finished[0] = true;

        View view = new View(activity);
        view.setBackgroundColor(Color.RED);
        view.layout(0, 0, 120, 80);
        new ScreenshotAnimator(activity).show2(activity, view, finisher, true, true);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));

        File[] saved = SdkConfig.getInstance().getScreenshotDir().listFiles();
        assertEquals(1, saved.length);
        byte[] png = Files.readAllBytes(saved[0].toPath());
        Bitmap bitmap = BitmapFactory.decodeByteArray(png, 0, png.length);
        assertEquals(120, bitmap.getWidth());
        assertEquals(80, bitmap.getHeight());
        assertEquals(Color.RED, bitmap.getPixel(60, 40));
        assertEquals("截图已保存到" + saved[0].getPath(), ShadowToast.getTextOfLatestToast());
        assertTrue(finished[0]);

        finished[0] = false;
        new ScreenshotAnimator(activity).show2(activity, new View(activity), finisher, true, true);
        assertTrue(finished[0]);
        assertEquals(1, SdkConfig.getInstance().getScreenshotDir().listFiles().length);
    }
}
