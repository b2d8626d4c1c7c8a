/*
 * Plays a camera-style screenshot animation in an overlay window, then saves the capture as a PNG
 * and registers it with the media gallery. show2 captures a view into screenshotBitmap.
 * playAnimation then attaches the overlay, chains a fade-in-with-flash animator and a shrink
 * animator, and starts them once the window is attached. When the whole set ends, saveScreenshot
 * writes the bitmap and runs the caller's finisher, after which the overlay is removed and the
 * bitmap cleared. screenshotBitmap and animatorSet are shared across calls, so a new capture first
 * ends the running animation, which makes it save the previous image.
 */
package com.quavizo.sdk.screenshot;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.PointF;
import android.media.MediaActionSound;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Interpolator;
import android.widget.ImageView;
import android.widget.Toast;

import com.quavizo.sdk.model.SdkConfig;
import com.quavizo.sdk.utils.ResourceUtils;
import com.quavizo.sdk.utils.logger.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class ScreenshotAnimator {

    /**
     * Holds the current capture from show2 until the animation-end listener saves it and sets it
     * back to null.
     */
    private Bitmap screenshotBitmap;

    private Context context;

    private View rootView;
    private ImageView backgroundView;
    private ImageView flashView;
    private ImageView screenshotView;

    private WindowManager.LayoutParams layoutParams;
    private WindowManager windowManager;
    private Display display;
    private DisplayMetrics metrics;

    private MediaActionSound shutterSound;
    private AnimatorSet animatorSet;

    private float scaleRatio;
    /**
     * scaleRatio is the margin as a fraction of screen width and is added to every scale. Example:
     * density 2 gives marginPx = (int)(20 * 2 + 0.5) = 40, so on a 1080-pixel-wide screen
     * scaleRatio is about 0.037 and the fade-in starts at a scale of about 1.037.
     */
    private float marginPx;

    public ScreenshotAnimator(Context context) {
        this.context = context;

        LayoutInflater inflate = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        rootView = inflate.inflate(ResourceUtils.getId(context, "layout", "zq_sdk_global_screenshot"), null);
        backgroundView = rootView.findViewById(ResourceUtils.getId(context, "id", "global_screenshot_background"));
        screenshotView = rootView.findViewById(ResourceUtils.getId(context, "id", "global_screenshot"));
        flashView = rootView.findViewById(ResourceUtils.getId(context, "id", "global_screenshot_flash"));
        rootView.setFocusable(true);
        // Consumes every touch, so nothing beneath the overlay reacts while the animation runs.
        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                return true;
            }
        });

        // A full-screen, translucent system-alert overlay that also shows over the lock screen;
        // Android permits this window type only with overlay permission.
        layoutParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                0, 0,
                WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
                        | WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                        | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED,
                PixelFormat.TRANSLUCENT
        );
        layoutParams.setTitle("ScreenshotAnimation");
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        display = windowManager.getDefaultDisplay();
        metrics = new DisplayMetrics();
        // Real metrics include the system bar areas, so the sizes match the whole physical screen.
        display.getRealMetrics(metrics);

        marginPx = dpToPx(this.context, 20f);
        scaleRatio = marginPx / metrics.widthPixels;

        shutterSound = new MediaActionSound();
        // Loaded in advance so that playing the click later is not delayed.
        shutterSound.load(MediaActionSound.SHUTTER_CLICK);
    }

    private int dpToPx(Context context, float dp) {
        Resources r = context.getResources();
        // Rounds to the nearest pixel: 20 dp at density 2.625 gives 52.5 + 0.5 = 53.
        return (int) (dp * r.getDisplayMetrics().density + 0.5f);
    }

    public void show2(final Context context, View view, final Runnable finisher, boolean isShare,
                      boolean excludeStatusAndActionBars) {
        // 先结束上一张截图的动画，它在结束时保存的是 screenshotBitmap
        if (animatorSet != null) {
            // Ending fires the old onAnimationEnd, which saves and clears the previous
            // screenshotBitmap, so it has to run before the new capture overwrites that field.
            animatorSet.end();
        }
        screenshotBitmap = ViewCapture.capture(view);

        if (screenshotBitmap == null) {
            // When capture fails no overlay is shown, but finisher still runs, as it does on every
            // other path.
            logScreenshotFailure(this.context);
            finisher.run();
            return;
        }

        // Marks the capture as opaque and prepares it for drawing before it goes into the view.
        screenshotBitmap.setHasAlpha(false);
        screenshotBitmap.prepareToDraw();
        // isShare becomes firstCopy and excludeStatusAndActionBars becomes isCopyToCorner; the
        // corner animation is chosen only when both are true.
        playAnimation(context, finisher, metrics.widthPixels, metrics.heightPixels, isShare, excludeStatusAndActionBars);
    }

    private void playAnimation(final Context context, final Runnable finisher, int screenWidth, int screenHeight,
                               boolean firstCopy, boolean isCopyToCorner) {
        screenshotView.setImageBitmap(screenshotBitmap);
        rootView.requestFocus();
        if (animatorSet != null) {
            animatorSet.end();
            // Removing the listeners stops an earlier set's end handler from saving or removing
            // the view a second time.
            animatorSet.removeAllListeners();
        }

        // The view must be added before the post below, which runs only after the view is
        // attached.
        windowManager.addView(rootView, layoutParams);
        ValueAnimator appearAnimator = createFadeInAnimator();
        ValueAnimator disappearAnimator = createShrinkAnimator(screenWidth, screenHeight, firstCopy, isCopyToCorner);

        animatorSet = new AnimatorSet();
        animatorSet.playSequentially(appearAnimator, disappearAnimator);

        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Saves first and then removes the overlay; saving needs screenshotBitmap, so the
                // bitmap is set to null only afterwards.
                saveScreenshot(context, finisher);
                windowManager.removeView(rootView);

                // Clear the bitmap. The backgroundView is at the bottom of the animation, and if
                // we clear the bitmap from the front layer, it will allow us to see through to
                // the backgroundView.
                screenshotBitmap = null;
                screenshotView.setImageBitmap(null);
            }
        });
        // Setup the animation with the screenshot just taken
        rootView.post(new Runnable() {
            @Override
            public void run() {
                // Play the shutter sound once the window is attached
                shutterSound.play(MediaActionSound.SHUTTER_CLICK);
                // A hardware layer is built for the scaled, fading image before the set starts;
                // the shrink end listener drops it again.
                screenshotView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                screenshotView.buildLayer();
                animatorSet.start();
            }
        });
    }

    private ValueAnimator createShrinkAnimator(
            int screenWidth, int screenHeight, boolean firstCopy, boolean isCopyToCorner) {
        ValueAnimator shrinkAnimator = ValueAnimator.ofFloat(0f, 1f);
        // Waits 500 ms after the fade-in ends before shrinking.
        shrinkAnimator.setStartDelay(500);

        shrinkAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                backgroundView.setVisibility(View.GONE);
                screenshotView.setVisibility(View.GONE);
                screenshotView.setLayerType(View.LAYER_TYPE_NONE, null);
            }
        });

        // The corner branch runs 430 ms, scaling from 0.725 + scaleRatio down to about 0.45 +
        // scaleRatio while sliding toward endOffset. The other branch runs 320 ms and only shrinks
        // to 0.6 + scaleRatio while fading. Both branches start at the scale where the fade-in
        // ends.
        if (firstCopy && isCopyToCorner) {
            // Shrink the screenshot while moving it towards the top-left corner
            Interpolator scaleInterpolator = new Interpolator() {
                @Override
                public float getInterpolation(float x) {
                    // Up to the cutoff, x is stretched to 0..1 and eased out as 1 - (1 - x)^2;
                    // past it the value stays 1, so scale and alpha finish early while translation
                    // keeps moving linearly.
                    if (x < 0.8604651162790697F) {
                        x /= 0.8604651162790697F;
                        return (float) (1 - Math.pow(1 - x, 2));
                    }
                    return 1;
                }
            };
            float right = (screenWidth - marginPx * 2f) / 2f;
            float bottom = (screenHeight - marginPx * 2f) / 2f;
            // Moves the image center most of the way toward the top-left corner. Example: a 1080 x
            // 1920 screen with marginPx 40 gives right = 500, bottom = 920 and endOffset = (-275,
            // -506).
            PointF endOffset = new PointF(-right + right * 0.45F, -bottom + bottom * 0.45F);

            shrinkAnimator.setDuration(430);
            shrinkAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float value = (float) animation.getAnimatedValue();

                    float screenshotScale = (0.725f + scaleRatio - 0.27500004F * scaleInterpolator.getInterpolation(value));
                    // The background dims linearly from 0.5 to 0 over the shrink.
                    backgroundView.setAlpha(0.5f * (1 - value));
                    screenshotView.setAlpha(1 - scaleInterpolator.getInterpolation(value));
                    screenshotView.setScaleX(screenshotScale);
                    screenshotView.setScaleY(screenshotScale);

                    screenshotView.setTranslationX(endOffset.x * value);
                    screenshotView.setTranslationY(value * endOffset.y);
                }

            });
        } else {
            shrinkAnimator.setDuration(320);
            shrinkAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float t = (float) animation.getAnimatedValue();

                    // At t = 1 the scale is 0.6 + scaleRatio and both views are fully transparent.
                    float screenshotScale = (0.725f + scaleRatio - 0.125f * t);
                    backgroundView.setAlpha(0.5f * (1 - t));
                    screenshotView.setAlpha(1 - t);
                    screenshotView.setScaleX(screenshotScale);
                    screenshotView.setScaleY(screenshotScale);
                }
            });
        }
        return shrinkAnimator;
    }

    private ValueAnimator createFadeInAnimator() {
        Interpolator flash = new Interpolator() {
            /**
             * Interpolator for the flash shown while the screenshot fades in
             */
            @Override
            public float getInterpolation(float x) {
                // Flash alpha follows one sine arch: 0 at x = 0, a peak of 1 at half the cutoff,
                // back to 0 at the cutoff, and 0 after it.
                if (x <= 0.60465116279F) {
                    return (float) Math.sin(Math.PI * (x / 0.60465116279F));
                }
                return 0;
            }

        };

        /**
         * Interpolator used for the background alpha and the screenshot scaling.
         */
        Interpolator ramp = new Interpolator() {

            @Override
            public float getInterpolation(float x) {
                if (x < 0.60465116279F) {
                    return 0.f;
                } else {
                    // The two constants add up to 1, so past the cutoff the ramp rises linearly
                    // from 0 to 1 at x = 1; before the cutoff it stays 0.
                    return (x - 0.60465116279F) / 0.39534883721F;
                }
            }
        };


        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(430);

        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                // Resets state left by an earlier run: the shrink end listener hid both views, and
                // the corner branch left a translation set.
                backgroundView.setAlpha(0f);
                backgroundView.setVisibility(View.VISIBLE);

                screenshotView.setAlpha(0f);
                screenshotView.setTranslationX(0);
                screenshotView.setTranslationY(0);
                screenshotView.setScaleX(scaleRatio + 1f);
                screenshotView.setScaleY(scaleRatio + 1f);
                screenshotView.setVisibility(View.VISIBLE);
                flashView.setAlpha(0f);
                flashView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                flashView.setVisibility(View.GONE);
            }
        });

        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float t = (float) animation.getAnimatedValue();
                // The scale stays at 1 + scaleRatio until the ramp starts, then drops to 0.725 +
                // scaleRatio, which is where the shrink animator begins.
                float screenshotScale = (1 + scaleRatio - 0.27499998F * ramp.getInterpolation(t));

                backgroundView.setAlpha(0.5f * ramp.getInterpolation(t));
                // Screenshot alpha rises linearly over the whole fade-in, while the background
                // darkens toward 0.5 only after the cutoff.
                screenshotView.setAlpha(t);
                screenshotView.setScaleX(screenshotScale);
                screenshotView.setScaleY(screenshotScale);
                flashView.setAlpha(flash.getInterpolation(t));
            }
        });
        return animator;
    }

    private void logScreenshotFailure(Context ctx) {
        Logger.log("截图失败");
    }

    /**
     * Saves the screenshot to an image
     */
    private void saveScreenshot(Context context, final Runnable finisher) {
        // 截图保存目录
        String screenShotPath = SdkConfig.getInstance().getScreenshotDir().getPath();
        File file = new File(screenShotPath);
        if (!file.exists()) {
            file.mkdirs();
        }
        try {
            // The millisecond timestamp keeps names apart unless two saves fall in the same
            // millisecond, in which case saveBitmap overwrites the existing file.
            String fileName = "Screenshot_" + System.currentTimeMillis() + ".png";
            String shotPath = screenShotPath + "/" + fileName;
            File f = new File(shotPath);
            if (!f.exists()) {
                f.createNewFile();
            }
            boolean isSuccess = saveBitmap(screenshotBitmap, shotPath);

            if (isSuccess) {
                try {
                    // Registers the saved file with MediaStore using fileName as its title; a
                    // FileNotFoundException here is only printed and does not stop the scan
                    // broadcast or the toast.
                    MediaStore.Images.Media.insertImage(context.getContentResolver(), shotPath, fileName,
                            null);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
                // 最后通知图库更新
                context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(f)));

                Logger.log("截图已保存到" + shotPath);
                Logger.log("截图已保存到" + f.getAbsolutePath());
                Toast.makeText(context, "截图已保存到" + shotPath, Toast.LENGTH_SHORT).show();
            } else {
                logScreenshotFailure(context);
            }
        } catch (Exception e) {
            e.printStackTrace();
            logScreenshotFailure(context);
        }
        // Reached after success, failure and caught exceptions alike.
        finisher.run();
    }

    /**
     * 保存生成的Bitmap到文件
     */
    public boolean saveBitmap(Bitmap bitmap, String filePath) {
        boolean isSuccess = false;
        try {
            FileOutputStream out = new FileOutputStream(filePath);
            // PNG is lossless, so Android ignores the quality value 90.
            bitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
            out.flush();
            out.close();
            // True means only that writing, flushing and closing threw no exception.
            isSuccess = true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return isSuccess;
    }
}
