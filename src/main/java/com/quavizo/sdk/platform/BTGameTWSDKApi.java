/*
 * Entry point the game calls for SDK init, login, pay and exit, plus the hook the floating button
 * uses to ask for a re-login. init goes to the back end through ApiClient and reports to an
 * InitCallBack, while login, pay and exit each show an AlertDialog and map its buttons onto the
 * matching callback methods. Tokens and payment outcomes come from PlatformService. The one
 * instance keeps the registered ReLoginCallBack, which FloatWindowManager reads on each tap, so
 * registering again replaces the earlier one.
 */
package com.quavizo.sdk.platform;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.widget.EditText;

import com.lzy.okhttputils.callback.StringCallback;
import com.quavizo.sdk.callback.ExitCallBack;
import com.quavizo.sdk.callback.InitCallBack;
import com.quavizo.sdk.callback.LoginCallBack;
import com.quavizo.sdk.callback.PayCallBack;
import com.quavizo.sdk.callback.ReLoginCallBack;
import com.quavizo.sdk.model.PayParams;
import com.quavizo.sdk.network.ApiClient;
import com.quavizo.sdk.utils.logger.Logger;

public class BTGameTWSDKApi {
    /**
     * Created when the class loads, so getInstance needs no locking and every caller shares the
     * one callback field.
     */
    private static final BTGameTWSDKApi instance = new BTGameTWSDKApi();

    // 渠道参数
    private final String tgid = "0";
    private final String pf = "android";

    /**
     * Set by registerReLoginCallBack and read by FloatWindowManager on each tap; null until
     * registered.
     */
    private ReLoginCallBack reLoginCallBack;

    public static BTGameTWSDKApi getInstance() {
        return instance;
    }

    /**
     * 初始化：向后台发送初始化请求，未登录时 username 与 token 为空
     */
    public void init(Activity activity, int pid, String appkey, final InitCallBack callBack) {
        ApiClient.getInstance().sendRequest(tgid, pf, pid, appkey, "", "", new StringCallback() {
            @Override
            public void onSuccess(String body) {
                // The body is only logged, not parsed, before onInitSuccess.
                Logger.log("init:" + body);
                callBack.onInitSuccess();
            }

            @Override
            public void onError(Exception e) {
                Logger.log("init failed:" + e.getMessage());
                // The exception message is passed through as is and may be null.
                callBack.onInitFailure(e.getMessage());
            }
        });
    }

    /**
     * Replaces any earlier callback; passing null turns the floating button's taps into no-ops.
     */
    public void registerReLoginCallBack(ReLoginCallBack reLoginCallBack) {
        this.reLoginCallBack = reLoginCallBack;
    }

    public ReLoginCallBack getReLoginCallBack() {
        return reLoginCallBack;
    }

    /**
     * 登录对话框：输入账号，登录或取消
     */
    public void login(Activity activity, final LoginCallBack callBack) {
        // The input box is built per call, so each dialog starts empty.
        final EditText account = new EditText(activity);
        account.setHint("账号");
        // Buttons dismiss the dialog before their listener runs; closing it with the back key or
        // an outside touch calls no callback method, since no cancel listener is set.
        new AlertDialog.Builder(activity)
                .setTitle("登录")
                .setView(account)
                .setPositiveButton("登录", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Trimming makes an all-space entry count as empty, so "  " fails like "".
                        String username = account.getText().toString().trim();
                        if (TextUtils.isEmpty(username)) {
                            callBack.onLoginFailure("账号不能为空");
                        } else {
                            // The token comes from PlatformService.signIn for the trimmed name.
                            callBack.onLoginSuccess(username, PlatformService.signIn(username));
                        }
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callBack.onLoginCancel();
                    }
                })
                .show();
    }

    /**
     * 支付对话框：显示商品名称与金额，支付或取消
     */
    public void pay(Activity activity, final PayParams payParams, final PayCallBack callBack) {
        new AlertDialog.Builder(activity)
                .setTitle("支付")
                .setMessage(payParams.product_name + "\n" + payParams.amount)
                .setPositiveButton("支付", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Whether the order counts as paid is decided by PlatformService.charge,
                        // not by anything in payParams.
                        if (PlatformService.charge()) {
                            callBack.onPaySuccess("订单" + payParams.extendsinfo + "支付成功");
                        } else {
                            callBack.onPayFailure("订单" + payParams.extendsinfo + "未支付");
                        }
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callBack.onPayCancel();
                    }
                })
                .show();
    }

    /**
     * 退出对话框：退出游戏、取消或继续游戏
     */
    public void exit(Activity activity, int type, final ExitCallBack callBack, Object extra) {
        // The dialog itself finishes nothing; each button only calls its callback method.
        new AlertDialog.Builder(activity)
                .setMessage("确定要退出游戏吗？")
                .setPositiveButton("退出游戏", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callBack.onExit();
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callBack.onCancel();
                    }
                })
                .setNeutralButton("继续游戏", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callBack.onContinueGame();
                    }
                })
                .show();
    }
}
