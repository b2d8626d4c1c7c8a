/*
 * Keeps one app-wide overlay button that is added to the window manager once, then only shown or
 * hidden until destroyFloat removes it, after which the next showFloat builds a fresh one. The tap
 * handler looks up the ReLoginCallBack at click time, so a callback registered after the button
 * appeared is still used.
 */
package com.quavizo.sdk.ui;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import com.quavizo.sdk.callback.ReLoginCallBack;
import com.quavizo.sdk.platform.BTGameTWSDKApi;

/**
 * SDK 浮动窗口：一个“切换账号”按钮，点击后触发注册的切换账号回调
 */
public class FloatWindowManager {
    private static FloatWindowManager instance;

    private final Context context;
    private final WindowManager windowManager;
    private Button floatView;

    private FloatWindowManager(Context context) {
        this.context = context;
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }

    public static synchronized FloatWindowManager getInstance(Context context) {
        if (instance == null) {
            // Using the application context keeps the singleton from holding an activity; contexts
            // passed on later calls are ignored.
            instance = new FloatWindowManager(context.getApplicationContext());
        }
        return instance;
    }

    public void showFloat() {
        // Guards against adding the same view twice, which the window manager rejects.
        if (floatView == null) {
            floatView = new Button(context);
            floatView.setText("切换账号");
            floatView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ReLoginCallBack reLoginCallBack = BTGameTWSDKApi.getInstance().getReLoginCallBack();
                    if (reLoginCallBack != null) {
                        reLoginCallBack.onReLogin();
                    }
                }
            });
            WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT
            );
            layoutParams.gravity = Gravity.START | Gravity.TOP;
            windowManager.addView(floatView, layoutParams);
        }
        floatView.setVisibility(View.VISIBLE);
    }

    public void hideFloat() {
        if (floatView != null) {
            // GONE keeps the view attached, so a later showFloat only makes it visible again.
            floatView.setVisibility(View.GONE);
        }
    }

    public void destroyFloat() {
        if (floatView != null) {
            windowManager.removeView(floatView);
            // Cleared so the next showFloat builds and adds a new button.
            floatView = null;
        }
    }
}
