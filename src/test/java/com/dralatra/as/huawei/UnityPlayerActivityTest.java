package com.dralatra.as.huawei;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;

import com.quavizo.sdk.ApiConfig;
import com.quavizo.sdk.platform.BTGameTWSDKApi;
import com.quavizo.sdk.platform.PlatformService;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UnityPlayerActivityTest {
    private final MockWebServer backEnd = new MockWebServer();
    private ActivityController<UnityPlayerActivity> controller;
    private UnityPlayerActivity activity;

    @Before
    public void startBackEnd() throws Exception {
        ShadowLog.stream = System.out;
        backEnd.enqueue(new MockResponse().setBody("{\"code\":0}"));
        backEnd.start();
        ApiConfig.baseUrl = backEnd.url("/").toString();
    }

    @After
    public void stop() throws Exception {
        if (controller != null && !activity.isDestroyed()) {
            controller.pause().stop().destroy();
        }
        backEnd.shutdown();
        PlatformService.setPaid(false);
    }

    @Test
    public void startInitsTheSdkThroughTheBackEnd() throws Exception {
        start();
        RecordedRequest request = backEnd.takeRequest();
        assertEquals("POST", request.getMethod());
        assertEquals("/" + ApiConfig.initPath, request.getPath());
        assertTrue(request.getBody().readUtf8().startsWith("data="));
        waitUntil(() -> BTGameTWSDKApi.getInstance().getReLoginCallBack() == activity.reLoginCallBack);
    }

    @Test
    public void startWithNoBackEndToastsTheFailure() throws Exception {
        backEnd.shutdown();
        start();
        waitUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("初始化失败："));
        assertNotSame(activity.reLoginCallBack, BTGameTWSDKApi.getInstance().getReLoginCallBack());
    }

    @Test
    public void inputReachesTheUnityPlayer() throws Exception {
        start();
        KeyEvent key = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A);
        assertTrue(activity.dispatchKeyEvent(key));
        assertTrue(unityLog().contains("injectEvent " + key));
    }

    private void start() {
        controller = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        activity = controller.get();
    }

    // 后台的回答在另一个线程到达，再交给主线程
    private void waitUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private List<String> unityLog() {
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            lines.add(item.msg);
        }
        return lines;
    }
}
