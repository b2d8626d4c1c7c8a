/*
 * Hosts a Unity player full-screen and connects it to the BTGameTWSDKApi game SDK for init, login,
 * payment and exit. onCreate builds the player and starts SDK init, and only a successful init
 * registers the re-login callback, which reopens login. A successful login stores the username and
 * token in fields that Buy reads; with no username, Buy starts login instead of paying. Payment
 * outcomes go back to Unity through getArticleToUnity, while lifecycle and input events are
 * forwarded to the player and the SDK float window follows resume, stop and destroy.
 */
package com.dralatra.as.huawei;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;
import com.quavizo.sdk.callback.ExitCallBack;
import com.quavizo.sdk.callback.InitCallBack;
import com.quavizo.sdk.callback.LoginCallBack;
import com.quavizo.sdk.callback.PayCallBack;
import com.quavizo.sdk.callback.ReLoginCallBack;
import com.quavizo.sdk.model.PayParams;
import com.quavizo.sdk.platform.BTGameTWSDKApi;
import com.quavizo.sdk.ui.FloatWindowManager;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;

public class UnityPlayerActivity extends Activity {

	/**
	 * Set only by a successful login; null means nobody has logged in yet, which Buy takes as the
	 * signal to log in first.
	 */
	private String strUsername;
	private String strToken;

	protected UnityPlayer mUnityPlayer;

	@Override
	protected void onCreate(Bundle bundle) {
		// Must come before super.onCreate and setContentView, since Android rejects window feature
		// requests once content exists.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(bundle);
		getWindow().setFormat(PixelFormat.RGBX_8888);
		mUnityPlayer = new UnityPlayer(this);
		setContentView(mUnityPlayer);
		mUnityPlayer.requestFocus();

		init();

	}

	/**
	 * reLoginCallBack is registered only inside onInitSuccess, so after a failed init no re-login
	 * callback exists and the user just sees a toast.
	 */
	private void init() {
		//初始化SDK
		BTGameTWSDKApi.getInstance().init(this, 2057, "YOUR_APP_KEY", new InitCallBack() {
			@Override
			public void onInitSuccess() {
				BTGameTWSDKApi.getInstance().registerReLoginCallBack(reLoginCallBack);                //注册切换账号彻底退出回调
			}

			@Override
			public void onInitFailure(String msg) {
				Toast.makeText(UnityPlayerActivity.this, "初始化失败：" + msg, Toast.LENGTH_SHORT).show();
			}
		});
	}

    /*
     * 切换账号彻底退出回调
     */

	ReLoginCallBack reLoginCallBack = new ReLoginCallBack() {
		// Called by the SDK after an account switch fully logs out; reopening login lets
		// onLoginSuccess overwrite the stored username and token.
		@Override
		public void onReLogin() {
			//重新拉起登录界面
			login();
		}
	};

	private void login() {
		//2.登录*********************************************************
		BTGameTWSDKApi.getInstance().login(this, new LoginCallBack() {
					@Override
					public void onLoginSuccess(String username, String token) {
						// Both values are kept for Buy, which copies them into PayParams.
						strUsername=username;
						strToken=token;
						//登录成功逻辑处理
					}

					@Override
					public void onLoginFailure(String msg) {
						//登录失败逻辑处理
						Toast.makeText(UnityPlayerActivity.this, "登录失败：" + msg, Toast.LENGTH_SHORT).show();
					}

					@Override
					public void onLoginCancel() {
						Toast.makeText(UnityPlayerActivity.this, "取消登录", Toast.LENGTH_SHORT).show();
					}
				}
		);

	}

	//充值*********************************************************
	private String[] Buy(String articleID) {

		// Both elements stay null when nobody is logged in, because then only login starts and no
		// payment is made; otherwise they hold the product name and the generated order number.
		String[] nameAndOrderID = new String[2];

		if(strUsername==null){
			login();
		}else{
			PayParams payParams = new PayParams();
			payParams.gameid = "YOUR_GAME_ID";
			payParams.extendsinfo = createOrderID();        //游戏生成的订单号
			payParams.username = strUsername;                   //在登录中获取到的username
			payParams.token = strToken;                       //登录后得到的token
			// Price and name come from matching lookups on the same articleID; an ID outside the
			// three known ones gives a price of 0.01 and an empty name.
			payParams.amount = getPrice(articleID);                            //充值金额
			payParams.product_name = getArticleName(articleID);                //充值游戏币名称
			payParams.role_id = "1";                           //角色ID
			payParams.role_name =  strUsername;                        //角色名称
			payParams.servername = "btgame";                       //区服名称

			nameAndOrderID[0] = payParams.product_name;
			nameAndOrderID[1] = payParams.extendsinfo;

			//发起支付请求
			BTGameTWSDKApi.getInstance().pay(UnityPlayerActivity.this, payParams, new PayCallBack() {
				@Override
				public void onPaySuccess(String msg) {
					//支付成功逻辑处理
					Toast.makeText(UnityPlayerActivity.this, "购买成功：" + msg, Toast.LENGTH_SHORT).show();
					// Success passes the article ID to Unity, while failure and cancel both send
					// "fall", so Unity gets one BuyOK message per payment outcome.
					getArticleToUnity(articleID);
				}

				@Override
				public void onPayFailure(String msg) {
					//支付失败逻辑处理
					Toast.makeText(UnityPlayerActivity.this, "购买失败:" + msg, Toast.LENGTH_SHORT).show();
					getArticleToUnity("fall");
				}

				@Override
				public void onPayCancel() {
					//支付取消逻辑处理
					Toast.makeText(UnityPlayerActivity.this, "购买取消!", Toast.LENGTH_SHORT).show();
					getArticleToUnity("fall");
				}
			});

		}
		// Returned as soon as pay has been started and before any callback runs, so the caller
		// gets the order data whatever the payment later does.
		return nameAndOrderID;

	}

	public void getArticleToUnity(String strArticleID)
	{
		// Sends two messages to the Unity object ADAndIAP: BuyOK with the article ID, then
		// DelectOrder with an empty argument.
		UnityPlayer.UnitySendMessage("ADAndIAP", "BuyOK",strArticleID);
		UnityPlayer.UnitySendMessage("ADAndIAP", "DelectOrder","");
	}

	private String createOrderID() {
		// Builds a 22-character ID from 17 timestamp digits and a zero-padded five-digit random
		// part. Example: nextInt() = -1234567 gives % 100000 = -34567, which is negated to 34567
		// and appended as "34567"; 42 would become "00042".
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddhhmmssSSS");
		SecureRandom random = new SecureRandom();
		// Java's % keeps the sign of nextInt(), so this lies in -99999..99999, and the next line
		// folds it into 0..99999.
		int randomPart = random.nextInt() % 100000;
		if (randomPart < 0) randomPart = -randomPart;
		return String.format("%s%05d", dateFormat.format(new Date()), randomPart);
	}

	private float getPrice(String articleID)
	{
		float price=0.01f;

		if(articleID.equals("animalsquare099"))
		{
			price=1f;
		}
		else if(articleID.equals("animalsquare499"))
		{
			price=5f;
		}
		else if(articleID.equals("animalsquare999"))
		{
			price=10f;
		}

		return price;

	}

	private String getArticleName(String articleID)
	{
		String name="";

		if(articleID.equals("animalsquare099"))
		{
			name="90金币";
		}
		else if(articleID.equals("animalsquare499"))
		{
			name="500金币";
		}
		else if(articleID.equals("animalsquare999"))
		{
			name="1200金币";
		}

		return name;

	}

	//退出游戏*********************************************************

	/**
	 * 退出游戏
	 */
	private void exit() {
		// The SDK chooses which of onExit, onCancel or onContinueGame to call; only onExit ends
		// the activity, and it kills the process after finish.
		BTGameTWSDKApi.getInstance().exit(this,
				1, new ExitCallBack() {

					@Override
					public void onExit() {
						//退出游戏时调用、
						finish();
						// 将进程杀死
						android.os.Process.killProcess(android.os.Process.myPid());
					}

					@Override
					public void onCancel() {
						//取消游戏时调用、
					}

					@Override
					public void onContinueGame() {
						//继续游戏时调用
					}
				}, null);

	}

	//生命周期的控制*********************************************************
	@Override
	protected void onDestroy() {
		// The player is shut down before super.onDestroy runs, and the SDK float window is
		// destroyed afterwards.
		mUnityPlayer.quit();
		super.onDestroy();

		//销毁SDK浮动窗口
		FloatWindowManager.getInstance(getApplicationContext()).destroyFloat();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mUnityPlayer.pause();
		// Passing zero for both animations turns off the transition animation when the activity
		// pauses.
		overridePendingTransition(0, 0);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The float window is shown on every resume and hidden in onStop, so it appears only while
		// the activity is visible.
		mUnityPlayer.resume();

		//显示SDK浮动窗口
		FloatWindowManager.getInstance(getApplicationContext()).showFloat();
	}

	@Override
	protected void onStop() {
		super.onStop();

		//隐藏SDK浮动窗口
		FloatWindowManager.getInstance(getApplicationContext()).hideFloat();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		mUnityPlayer.configurationChanged(newConfig);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		mUnityPlayer.windowFocusChanged(hasFocus);
	}

	// 按键消息
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// ACTION_MULTIPLE events go straight to the player; all others take normal dispatch, which
		// reaches onKeyDown and onKeyUp below.
		if (event.getAction() == KeyEvent.ACTION_MULTIPLE) {
			return mUnityPlayer.injectEvent(event);
		}
		return super.dispatchKeyEvent(event);
	}

	/*API (if you want to handle the event in the using activity) */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return mUnityPlayer.injectEvent(event);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed here to open the SDK exit flow and never reaches the player; every
		// other key is injected into it.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			exit();
			return true;
		}

		return mUnityPlayer.injectEvent(event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return mUnityPlayer.injectEvent(event);
	}

	/*API (if you want to handle the event in the using activity) */
	@Override
	public boolean onGenericMotionEvent(MotionEvent event) {
		return mUnityPlayer.injectEvent(event);
	}
}
