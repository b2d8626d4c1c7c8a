/*
 * Checks ScreenshotAnimator.show2 end to end under Robolectric native graphics: a laid-out view is
 * saved as an image in the screenshot folder with a toast naming the path, an unlaid-out view
 * saves nothing, a write failure is logged, and the finisher runs in each case. The second test
 * checks the background fade range and that two overlapping screenshots both get saved.
 */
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
import android.view.WindowManager;

import com.dralatra.as.huawei.R;
import com.quavizo.sdk.model.SdkConfig;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * Native mode draws real pixels, so colours in the saved files can be checked.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenshotAnimatorTest {

    @Test
    public void show2SavesTheViewOrRunsTheFinisher() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        boolean[] finished = {false};
        Runnable finisher = () -> finished[0] = true;

        View view = laidOutView(activity, Color.RED);
        new ScreenshotAnimator(activity).show2(activity, view, finisher, true, true);
        // Two seconds of looper time let the animation and the save finish.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));

        File[] saved = SdkConfig.getInstance().getScreenshotDir().listFiles();
        assertEquals(1, saved.length);
        Bitmap bitmap = decode(saved[0]);
        assertEquals(120, bitmap.getWidth());
        assertEquals(80, bitmap.getHeight());
        // The centre pixel of the 120x80 view must keep its red.
        assertEquals(Color.RED, bitmap.getPixel(60, 40));
        assertEquals("截图已保存到" + saved[0].getPath(), ShadowToast.getTextOfLatestToast());
        assertTrue(finished[0]);

        finished[0] = false;
        // A view without size saves nothing, yet the finisher still runs, and at once.
        new ScreenshotAnimator(activity).show2(activity, new View(activity), finisher, true, true);
        assertTrue(finished[0]);
        assertEquals(1, SdkConfig.getInstance().getScreenshotDir().listFiles().length);

        // a screenshot that can't be written is reported as a failure
        saved[0].delete();
        // A plain file where the folder should be makes the next save fail.
        SdkConfig.getInstance().getScreenshotDir().delete();
        SdkConfig.getInstance().getScreenshotDir().createNewFile();
        // Cleared so get(0) below is the failure line.
        ShadowLog.clear();
        finished[0] = false;
        new ScreenshotAnimator(activity).show2(activity, view, finisher, true, true);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("截图失败", ShadowLog.getLogsForTag("QuavizoSDK").get(0).msg);
        assertTrue(finished[0]);
    }

    @Test
    public void show2FadesInAndSavesEachOfTwoScreenshots() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ScreenshotAnimator animator = new ScreenshotAnimator(activity);
        View red = laidOutView(activity, Color.RED);
        View blue = laidOutView(activity, Color.BLUE);

        // 30 steps of 16 ms cover about half a second while the choreographer is paused.
        ShadowChoreographer.setPaused(true);
        animator.show2(activity, red, () -> { }, true, true);
        ShadowWindowManagerImpl windows = Shadow.extract(activity.getSystemService(WindowManager.class));
        // The screenshot layout is taken from the second view the window manager holds.
        View background = windows.getViews().get(1).findViewById(R.id.global_screenshot_background);
        for (int frame = 0; frame < 30; frame++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(16));
            // Throughout the fade the background alpha must stay between 0 and 0.5.
            assertTrue(background.getAlpha() >= 0f && background.getAlpha() <= 0.5f);
        }

        // a second screenshot while the first one still animates
        ShadowChoreographer.setPaused(false);
        animator.show2(activity, blue, () -> { }, true, true);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        File[] saved = SdkConfig.getInstance().getScreenshotDir().listFiles();
        // Sorting by path is expected to put the red file first.
        Arrays.sort(saved);
        assertEquals(2, saved.length);
        assertEquals(Color.RED, decode(saved[0]).getPixel(60, 40));
        assertEquals(Color.BLUE, decode(saved[1]).getPixel(60, 40));
    }

    private static View laidOutView(Activity activity, int colour) {
        View view = new View(activity);
        view.setBackgroundColor(colour);
        // Layout by hand gives the 120x80 size without a parent.
        view.layout(0, 0, 120, 80);
        return view;
    }

    // BitmapFactory.decodeFile can't close its file under Robolectric on Java 17
    private static Bitmap decode(File png) throws Exception {
        byte[] bytes = Files.readAllBytes(png.toPath());
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }
}
