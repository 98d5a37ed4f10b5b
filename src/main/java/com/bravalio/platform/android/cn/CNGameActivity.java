/*
 * Starts the program in a fixed order: onCreate records the Activity in Constant, reads
 * assets/channel.json into Constant, builds the CNQihoo channel and registers itself as its login
 * listener, then runs the AGM permission check and starts the engine only once it passes. Each
 * lifecycle and input callback is passed on to AGMController and to the channel. The engine's SDK
 * commands arrive through AGMInteractionListener: login and pay go to the channel, login outcomes
 * return to the script through runScripts, and most other commands are only logged.
 */
package com.bravalio.platform.android.cn;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.KeyEvent;

import com.bravalio.platform.android.Constant;
import com.bravalio.platform.android.XinydResponse;
import com.bravalio.platform.android.model.CNChannelParams;
import com.bravalio.platform.android.model.XinydUser;
import com.norlavex.manager.bean.AGMCommander;
import com.norlavex.manager.components.AGMAdministrator;
import com.norlavex.manager.components.AGMController;
import com.norlavex.manager.components.AGMInputKeyControl;
import com.norlavex.manager.components.AGMNativeHandler;
import com.norlavex.manager.interfaces.AGMInteractionListener;
import com.norlavex.manager.interfaces.OnAGMRuntimePermissionCheckCallback;
import com.norlavex.manager.utils.AGMDebugUtil;
import com.norlavex.manager.utils.AGMFileUtil;
import com.norlavex.manager.utils.AGMServiceUtil;

import org.json.JSONObject;

/**
 * The game's Activity and the program's start: it starts the AGM platform and the 360 channel,
 * and answers the engine's SDK commands through the channel.
 */
public class CNGameActivity extends Activity implements AGMInteractionListener, CNChannelParams.LoginListener {
	/** The script told the outcome of a login: "0@userId@session", or "code@message" on failure. */
	public static final String SCRIPT_LOGIN_CALLBACK = "Channel_login_callback";

	/**
	 * Null until startChannel runs in onCreate; every lifecycle method below calls into it, so
	 * startChannel must stay ahead of channel.onCreate.
	 */
	private CNChannel channel = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Stored before anything else runs, so Constant.activity is already set when the channel
		// is built.
		Constant.activity = this;
		startChannel();
		channel.onCreate(savedInstanceState);

		AGMAdministrator.setNeedCheckPermission(true);
		// The engine is started only from this callback and only when errortype equals
		// PERMISSION_GRANTED (0); any other result leaves AGMController without initAGMSetting and
		// onCreate.
		AGMAdministrator.init(this, new OnAGMRuntimePermissionCheckCallback() {
			@Override
			public void onCheckResult(int permissionresultcode, int errortype) {
				if (errortype == PackageManager.PERMISSION_GRANTED) {
					startGame();
				}
			}
		});
	}

	/** The channel's settings ship in assets/channel.json. */
	private void startChannel() {
		try {
			// The file is decoded as UTF-8; getString makes platformURL required, while optInt,
			// optString and optBoolean fall back to 0, "" and false. Any failure, a missing file
			// or bad JSON, is rethrown as IllegalStateException, so onCreate stops before the
			// channel exists. The whole settings object also goes to CNQihoo.
			JSONObject settings = new JSONObject(new String(AGMFileUtil.readByteFromAssets(this, "channel.json"), "UTF-8"));
			Constant.platformURL = settings.getString("platformURL");
			Constant.channelID = settings.optInt("channelID");
			Constant.channel = settings.optString("channel");
			Constant.isDebugMode = settings.optBoolean("isDebugMode");
			channel = new CNQihoo(this, settings);
			// Registering this Activity routes the channel's login outcome to onComplete and
			// onFail below.
			channel.getParams().setLoginListener(this);
		} catch (Exception e) {
			throw new IllegalStateException("assets/channel.json is missing or broken", e);
		}
	}

	private void startGame() {
		// Settings are initialized before the controller's onCreate gets its native handler.
		AGMController.getInstance().initAGMSetting();
		AGMController.getInstance().onCreate(new AGMNativeHandler());
	}

	/** A launch from a push notification carries what the engine is to get. */
	private void handleNotifyExtras(Intent intent) {
		// A launch without these extras gives null from getStringExtra, and null is passed on as
		// it is.
		AGMServiceUtil.setNotifyNativeString(intent.getStringExtra(AGMServiceUtil.Const_notifyValue));
		AGMServiceUtil.runNotifyScripts(intent.getStringExtra(AGMServiceUtil.Const_notifyScript));
	}

	@Override
	protected void onStart() {
		super.onStart();
		channel.onStart();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		channel.onRestart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Only onResume reaches AGMAdministrator; onStart and onRestart reach only the channel.
		AGMAdministrator.onResume();
		AGMController.getInstance().onResume();
		channel.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		AGMController.getInstance().onPause();
		channel.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
		AGMController.getInstance().onStop();
		channel.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		AGMController.getInstance().onDestroy();
		channel.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent makes later getIntent calls return this newest intent instead of the launch
		// intent.
		setIntent(intent);
		AGMController.getInstance().onNewIntent();
		// A push that arrives while the game runs is handed to the engine at once, unlike the
		// launch intent, which waits for callbackInitOK.
		handleNotifyExtras(intent);
		channel.onNewIntent(intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		channel.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Forwarded to AGMAdministrator, which ran the permission check started in onCreate.
		AGMAdministrator.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The engine sees each key first; the event is consumed only when it answers KEY_HANDLED,
		// otherwise the Activity's default handling applies.
		if (AGMController.getInstance().onKeyDown(keyCode, event) == AGMInputKeyControl.KEY_HANDLED) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (AGMController.getInstance().onKeyUp(keyCode, event) == AGMInputKeyControl.KEY_HANDLED) {
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

	///////////////////////////////////////////////////////////////////////////////
	// CNChannelParams.LoginListener
	///////////////////////////////////////////////////////////////////////////////

	@Override
	public void onComplete(XinydResponse response, XinydUser user) {
		// Success message for the script; for user id 1001 and session abcd it is "0@1001@abcd".
		AGMController.getInstance().runScripts(SCRIPT_LOGIN_CALLBACK, "0@" + user.getUserId() + "@" + user.getSession());
	}

	@Override
	public void onFail(int code, String message) {
		// Failure message; code -1 with message "cancel" gives "-1@cancel".
		AGMController.getInstance().runScripts(SCRIPT_LOGIN_CALLBACK, code + "@" + message);
	}

	///////////////////////////////////////////////////////////////////////////////
	// AGMInteractionListener
	///////////////////////////////////////////////////////////////////////////////

	@Override
	public void callbackInitOK() {
		AGMDebugUtil.logPrint("callbackInitOK");
		// The launch intent's notify extras are handed over only now, after the engine reports its
		// init.
		handleNotifyExtras(getIntent());
	}

	@Override
	public void sdkLogin(AGMCommander.LoginCmd cmd) {
		// The outcome comes back through onComplete or onFail; the command's fields are not used.
		channel.login(this);
	}

	@Override
	public void sdkPayment(AGMCommander.PurchaseCmd cmd) {
		// Kept in Constant.purchaseExtra before pay so the order can send it; missing command
		// fields read as "".
		Constant.purchaseExtra = cmd.getExtra();
		AGMDebugUtil.storePaymentState(Constant.channel, "start", cmd.getExtra(), cmd.toString());
		channel.pay(this, cmd.getServerId(), cmd.getPayAmount(), cmd.getGiftbagId(), cmd.getPayMethodData());
	}

	@Override
	public void sdkExitApp(String[] parameter) {
		// The engine's exit request goes to the channel's back handling; parameter is not used.
		channel.onBackPressed();
	}

	@Override
	public void exitgame() {
		// The Activity's own onDestroy also calls channel.onDestroy.
		channel.onDestroy();
	}

	@Override
	public void sdkLoginSucceed(String[] parameter) {
		// The commands from here on are only logged.
		logCommand("sdkLoginSucceed", parameter);
	}

	@Override
	public void sdkRegisterSucceed(String[] parameter) {
		logCommand("sdkRegisterSucceed", parameter);
	}

	@Override
	public void netConnChange(String[] parameter) {
		logCommand("netConnChange", parameter);
	}

	@Override
	public void returnLogin(String[] parameter) {
		logCommand("returnLogin", parameter);
	}

	@Override
	public void sdkStatisticData(String[] parameter) {
		logCommand("sdkStatisticData", parameter);
	}

	@Override
	public void sdkStartApp(String[] parameter) {
		logCommand("sdkStartApp", parameter);
	}

	@Override
	public void sdkUserCenter(AGMCommander.UserCenterCmd cmd) {
		AGMDebugUtil.logPrint("sdkUserCenter: " + cmd);
	}

	@Override
	public void sdkSetToolBox(AGMCommander.SetFloatViewCmd cmd) {
		AGMDebugUtil.logPrint("sdkSetToolBox: " + cmd);
	}

	@Override
	public void sdkEnterGameData(AGMCommander.UserInfoSubmitCmd cmd) {
		AGMDebugUtil.logPrint("sdkEnterGameData: " + cmd);
	}

	@Override
	public void sdkRoleLevelUpData(AGMCommander.UserInfoSubmitCmd cmd) {
		AGMDebugUtil.logPrint("sdkRoleLevelUpData: " + cmd);
	}

	@Override
	public void sdkCreateRoleData(AGMCommander.UserInfoSubmitCmd cmd) {
		AGMDebugUtil.logPrint("sdkCreateRoleData: " + cmd);
	}

	@Override
	public void sdkExitGameData(AGMCommander.UserInfoSubmitCmd cmd) {
		AGMDebugUtil.logPrint("sdkExitGameData: " + cmd);
	}

	@Override
	public void sdkLogoutData(AGMCommander.UserInfoSubmitCmd cmd) {
		AGMDebugUtil.logPrint("sdkLogoutData: " + cmd);
	}

	@Override
	public void sdkLogout(AGMCommander.LogoutCmd cmd) {
		AGMDebugUtil.logPrint("sdkLogout: " + cmd);
	}

	@Override
	public void sdkChangeAccount(AGMCommander.SwitchAccountCmd cmd) {
		AGMDebugUtil.logPrint("sdkChangeAccount: " + cmd);
	}

	@Override
	public void sdkInit(Bundle bundle) {
		AGMDebugUtil.logPrint("sdkInit: " + bundle);
	}

	@Override
	public void sdkShare(AGMCommander.SDKShareCmd cmd) {
		AGMDebugUtil.logPrint("sdkShare: " + cmd);
	}

	private void logCommand(String name, String[] parameter) {
		// Joins the fields back with '@' as the engine wrote them; {"a", "b"} logs "a: b" as
		// "name: a@b".
		AGMDebugUtil.logPrint(name + ": " + android.text.TextUtils.join("@", parameter));
	}
}
