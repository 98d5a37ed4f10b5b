// Stand-in for the 360 game SDK (com.qihoo.gamecenter.sdk): sign-in and billing are not rebuilt here.
package com.qihoo.gamecenter.sdk.matrix;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.qihoo.gamecenter.sdk.common.IDispatcherCallback;
import com.qihoo.gamecenter.sdk.protocols.ProtocolConfigs;
import com.qihoo.gamecenter.sdk.protocols.ProtocolKeys;

import java.security.SecureRandom;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Entry of the SDK. Calls are intents with a function code (ProtocolConfigs); the answer is a JSON
 * string given to the callback later on the main thread. Sign-in succeeds whenever the device is
 * online; billing answers unpaid.
 */
public class Matrix {

	private static final String[] PAY_KEYS = {ProtocolKeys.QIHOO_USER_ID, ProtocolKeys.AMOUNT,
		ProtocolKeys.PRODUCT_NAME, ProtocolKeys.PRODUCT_ID, ProtocolKeys.NOTIFY_URI, ProtocolKeys.APP_NAME,
		ProtocolKeys.APP_USER_NAME, ProtocolKeys.APP_USER_ID, ProtocolKeys.APP_ORDER_ID};
	private static final int ERROR_TOKEN = 4010201;

	private static boolean initialised = false;
	/** Billing outcome; stays false (unpaid) outside tests. */
	private static boolean paid = false;
	private static final SecureRandom RANDOM = new SecureRandom();

	public static void init(Activity activity) {
		initialised = activity != null;
	}

	public static void destroy(Activity activity) {
		initialised = false;
	}

	/** Runs a call without a screen of its own (login). */
	public static void execute(Activity activity, Intent intent, IDispatcherCallback callback) {
		dispatch(activity, intent, callback);
	}

	/** Runs a call that has a screen (pay, quit). */
	public static void invokeActivity(Activity activity, Intent intent, IDispatcherCallback callback) {
		dispatch(activity, intent, callback);
	}

	private static void dispatch(final Activity activity, final Intent intent, final IDispatcherCallback callback) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				int code = intent.getIntExtra(ProtocolKeys.FUNCTION_CODE, 0);
				if (!initialised) {
					callback.onFinished(failure(code, "sdk not initialised"));
				} else if (code == ProtocolConfigs.FUNC_CODE_LOGIN) {
					callback.onFinished(login(activity));
				} else if (code == ProtocolConfigs.FUNC_CODE_PAY) {
					callback.onFinished(pay(intent));
				} else if (code == ProtocolConfigs.FUNC_CODE_QUIT) {
					showQuit(activity, callback);
				} else {
					callback.onFinished(failure(code, "unknown function code " + code));
				}
			}
		});
	}

	/** A failed call: login answers {"errno":-1,"errmsg":..}, other calls {"error_code":-1,"error_msg":..}. */
	private static String failure(int code, String message) {
		boolean login = code == ProtocolConfigs.FUNC_CODE_LOGIN;
		return json(login ? "errno" : "error_code", -1, login ? "errmsg" : "error_msg", message).toString();
	}

	/** Signs in when the device is online: a fresh access token each time. */
	private static String login(Activity activity) {
		ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = manager == null ? null : manager.getActiveNetworkInfo();
		if (network == null || !network.isConnected()) {
			return failure(ProtocolConfigs.FUNC_CODE_LOGIN, "no network");
		}
		byte[] bytes = new byte[16];
		RANDOM.nextBytes(bytes);
		StringBuilder token = new StringBuilder();
		for (byte b : bytes) {
			token.append(String.format("%02x", b & 0xff));
		}
		return json("errno", 0, "data", json(ProtocolKeys.ACCESS_TOKEN, token.toString())).toString();
	}

	/** Checks the order the intent carries; a complete order answers paid or unpaid. */
	private static String pay(Intent intent) {
		if (TextUtils.isEmpty(intent.getStringExtra(ProtocolKeys.ACCESS_TOKEN))) {
			return json("error_code", ERROR_TOKEN, "error_msg", "access_token invalid").toString();
		}
		for (String key : PAY_KEYS) {
			if (TextUtils.isEmpty(intent.getStringExtra(key))) {
				return json("error_code", -2, "error_msg", "missing " + key).toString();
			}
		}
		String order = intent.getStringExtra(ProtocolKeys.APP_ORDER_ID);
		return paid ? json("error_code", 0, "error_msg", "order " + order + " paid").toString()
			: json("error_code", 1, "error_msg", "order " + order + " not paid").toString();
	}

	/** Asks whether to leave the game: "continue" answers which 0, "exit" which 2, with the button's text. */
	private static void showQuit(Activity activity, final IDispatcherCallback callback) {
		final String keep = "继续游戏";
		final String exit = "退出游戏";
		new AlertDialog.Builder(activity)
			.setMessage("确定要退出游戏吗？")
			.setCancelable(false)
			.setNegativeButton(keep, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					callback.onFinished(json("which", 0, "label", keep).toString());
				}
			})
			.setPositiveButton(exit, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					callback.onFinished(json("which", 2, "label", exit).toString());
				}
			})
			.show();
	}

	private static JSONObject json(Object... pairs) {
		JSONObject json = new JSONObject();
		try {
			for (int i = 0; i < pairs.length; i += 2) {
				json.put((String) pairs[i], pairs[i + 1]);
			}
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		return json;
	}
}
