/*
 * Drives UnityPlayerActivity under Robolectric against a MockWebServer posing as the SDK back end,
 * checking init, key input, login, the floating switch-account button, buying and the exit dialog.
 * Methods Unity would call are reached by reflection, dialog buttons are pressed through
 * ShadowAlertDialog, and after each step the main looper is idled so posted work runs. What the
 * activity sends to Unity is read back from the log under the Unity tag.
 */
package com.dralatra.as.huawei;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import com.quavizo.sdk.ApiConfig;
import com.quavizo.sdk.platform.BTGameTWSDKApi;
import com.quavizo.sdk.platform.PlatformService;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

@RunWith(RobolectricTestRunner.class)
public class UnityPlayerActivityTest {
    private final MockWebServer backEnd = new MockWebServer();
    private ActivityController<UnityPlayerActivity> controller;
    private UnityPlayerActivity activity;

    @Before
    public void startBackEnd() throws Exception {
        ShadowLog.stream = System.out;
        // Only one answer is queued, which covers the init request sent at start.
        backEnd.enqueue(new MockResponse().setBody("{\"code\":0}"));
        backEnd.start();
        // Must come after start so the port is known, and before the activity starts so init goes
        // here.
        ApiConfig.baseUrl = backEnd.url("/").toString();
    }

    @After
    public void stop() throws Exception {
        // Skips teardown when a test has already destroyed the activity, as the float-window test
        // does.
        if (controller != null && !activity.isDestroyed()) {
            controller.pause().stop().destroy();
        }
        backEnd.shutdown();
        // setPaid is static, so its flag outlives the test and is reset here.
        PlatformService.setPaid(false);
    }

    @Test
    public void startInitsTheSdkThroughTheBackEnd() throws Exception {
        start();
        // Blocks until the init request reaches the server.
        RecordedRequest request = backEnd.takeRequest();
        assertEquals("POST", request.getMethod());
        assertEquals("/" + ApiConfig.initPath, request.getPath());
        assertTrue(request.getBody().readUtf8().startsWith("data="));
        // Expects the re-login callback to be registered only after init succeeds, which arrives
        // asynchronously.
        waitUntil(() -> BTGameTWSDKApi.getInstance().getReLoginCallBack() == activity.reLoginCallBack);
    }

    @Test
    public void startWithNoBackEndToastsTheFailure() throws Exception {
        // Shutting the server down first makes the init request fail to connect.
        backEnd.shutdown();
        start();
        waitUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("初始化失败："));
        // On failure the activity's callback must not be registered.
        assertNotSame(activity.reLoginCallBack, BTGameTWSDKApi.getInstance().getReLoginCallBack());
    }

    @Test
    public void inputReachesTheUnityPlayer() throws Exception {
        start();
        KeyEvent key = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A);
        assertTrue(activity.dispatchKeyEvent(key));
        // The activity is expected to log each injected event under the Unity tag.
        assertTrue(unityLog().contains("injectEvent " + key));
    }

    @Test
    public void loginKeepsTheUserOrToastsFailureOrCancel() throws Exception {
        start();
        login("alice");
        assertEquals("alice", field("strUsername"));
        assertFalse(((String) field("strToken")).isEmpty());

        // An empty name gets the SDK's empty-account message wrapped in the activity's failure
        // toast.
        login("");
        assertEquals("登录失败：账号不能为空", ShadowToast.getTextOfLatestToast());

        // Cancel is tested by pressing the negative button of a fresh login dialog.
        call("login");
        click(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("取消登录", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void floatWindowFollowsTheActivityAndSwitchesAccount() throws Exception {
        start();
        // Waits for registration so the tap below reaches the activity's callback.
        waitUntil(() -> BTGameTWSDKApi.getInstance().getReLoginCallBack() == activity.reLoginCallBack);
        Button floatButton = floatButton();
        assertEquals(View.VISIBLE, floatButton.getVisibility());

        floatButton.performClick();
        // A tap is expected to open the login dialog again through the re-login callback.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("登录", shadowOf(dialog).getTitle());

        // Pausing and stopping hides the button; destroying removes it from the window manager.
        controller.pause().stop();
        assertEquals(View.GONE, floatButton.getVisibility());
        controller.destroy();
        assertNull(floatButton());
    }

    @Test
    public void buyLogsInFirstThenPaysAndTellsUnity() throws Exception {
        start();
        // Before login, Buy returns two nulls and shows the login dialog instead of a pay dialog.
        assertArrayEquals(new String[2], call("Buy", "animalsquare499"));
        assertEquals("登录", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        login("alice");

        // Returns the article name and a 22-digit order number, used below to check the toasts.
        String[] article = call("Buy", "animalsquare499");
        assertEquals("500金币", article[0]);
        assertTrue(article[1].matches("\\d{22}"));
        // With the paid flag false, paying fails and Unity is told BuyOK with fall, then
        // DelectOrder.
        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals("购买失败:订单" + article[1] + "未支付", ShadowToast.getTextOfLatestToast());
        assertSentToUnity("fall");

        call("Buy", "animalsquare499");
        // Cancelling sends the same two messages as a failed payment.
        click(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("购买取消!", ShadowToast.getTextOfLatestToast());
        assertSentToUnity("fall");

        // Only with the flag set does BuyOK carry the article ID itself.
        PlatformService.setPaid(true);
        article = call("Buy", "animalsquare499");
        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals("购买成功：订单" + article[1] + "支付成功", ShadowToast.getTextOfLatestToast());
        assertSentToUnity("animalsquare499");
    }

    @Test
    public void articlesHaveTheirNamesAndPrices() throws Exception {
        start();
        login("alice");
        // Each row: article ID, expected name, expected amount as it prints; an unknown ID gets an
        // empty name and 0.01.
        String[][] articles = {
                {"animalsquare099", "90金币", "1.0"},
                {"animalsquare499", "500金币", "5.0"},
                {"animalsquare999", "1200金币", "10.0"},
                {"unknown", "", "0.01"}};
        for (String[] article : articles) {
            assertEquals(article[1], ((String[]) call("Buy", article[0]))[0]);
            // The pay dialog's message is the name, a newline and the amount.
            assertEquals(article[1] + "\n" + article[2], shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        }
    }

    @Test
    public void backKeyAsksBeforeLeaving() throws Exception {
        start();
        // Both cancel and continue must close the dialog and leave the activity running.
        int[] staying = {AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL};
        for (int button : staying) {
            // The back key is expected to be consumed and to open the exit dialog.
            assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            click(button);
            assertFalse(dialog.isShowing());
            assertFalse(activity.isFinishing());
        }
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("退出游戏", ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).getText());
        click(AlertDialog.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
        // Leaving also kills the process, which ShadowProcess records instead of doing.
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    private void start() {
        // setup runs create, start, postCreate, resume and visible, so init is sent here.
        controller = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        activity = controller.get();
    }

    // 后台的回答在另一个线程到达，再交给主线程
    private void waitUntil(BooleanSupplier done) throws InterruptedException {
        // Up to 500 rounds of 10 ms, about 5 seconds, before the final assert fails.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            // Idling runs the posted work; sleeping alone would never deliver it.
            shadowOf(getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    // Unity 通过 JNI 按名称调用 login() 与 Buy(String)
    @SuppressWarnings("unchecked")
    private <T> T call(String name, String... args) throws Exception {
        // No arguments selects login(); any arguments select the one-String overload, so only one
        // argument is supported.
        Method method = args.length == 0
                ? UnityPlayerActivity.class.getDeclaredMethod(name)
                : UnityPlayerActivity.class.getDeclaredMethod(name, String.class);
        method.setAccessible(true);
        // The cast passes args as the argument array rather than as one argument.
        T result = (T) method.invoke(activity, (Object[]) args);
        // Idling lets dialogs and toasts from the call appear before the test looks.
        shadowOf(getMainLooper()).idle();
        return result;
    }

    private Object field(String name) throws Exception {
        Field field = UnityPlayerActivity.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(activity);
    }

    private void login(String account) throws Exception {
        call("login");
        ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText(account);
        click(AlertDialog.BUTTON_POSITIVE);
    }

    private void click(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        // Runs the posted work the click set off, such as toasts.
        shadowOf(getMainLooper()).idle();
    }

    private List<String> unityLog() {
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            lines.add(item.msg);
        }
        return lines;
    }

    private void assertSentToUnity(String articleID) {
        List<String> log = unityLog();
        // Each purchase result must end the Unity log with BuyOK then DelectOrder with an empty
        // argument.
        int last = log.size() - 1;
        assertEquals("UnitySendMessage(ADAndIAP, BuyOK, " + articleID + ")", log.get(last - 1));
        assertEquals("UnitySendMessage(ADAndIAP, DelectOrder, )", log.get(last));
        // Clearing makes the next check see only lines logged after this one.
        ShadowLog.clear();
    }

    private Button floatButton() {
        // The application context's window manager, where FloatWindowManager adds its button.
        WindowManager windowManager = (WindowManager) activity.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews()) {
            if (view instanceof Button && "切换账号".contentEquals(((Button) view).getText())) {
                return (Button) view;
            }
        }
        return null;
    }
}
