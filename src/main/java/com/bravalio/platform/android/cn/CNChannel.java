/*
 * Base for the mainland channel SDK adapters. The constructor loads the channel parameters and
 * then calls the subclass init, which must set isInitFinished once the channel SDK is ready. login
 * waits for that flag and then calls channelLogin. pay either builds a comma-separated goods
 * string itself (sdk_type "tencent") or first posts an order to the platform through
 * makePayRequest, and then passes the result to channelPay. Subclasses call makeLoginRequest to
 * exchange channel credentials for a platform user. That user is stored in Constant.CURRENT_USER,
 * which makePayRequest later requires.
 */
package com.bravalio.platform.android.cn;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.bravalio.platform.android.Constant;
import com.bravalio.platform.android.XinydMid;
import com.bravalio.platform.android.model.CNChannelParams;
import com.bravalio.platform.android.model.XinydUser;
import com.bravalio.platform.android.utility.XinydUtils;

import java.io.IOException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class CNChannel {

	/**
	 * Volatile because the subclass init may set it on the UI thread while the polling thread
	 * started by login reads it.
	 */
	protected volatile boolean isInitFinished = false;
	protected CNChannelParams params = null;
	
	/**
	 * checklibs runs only in debug mode and only logs on failure. init comes last so that it can
	 * read params, but the subclass's own field initializers have not run yet at that point.
	 */
	protected CNChannel(final Activity activity, final JSONObject paramsJSON) {
		if(Constant.isDebugMode) {
			if(!checklibs()) {
				XinydUtils.logE("checklibs failed.");
			}
		}
		
		params = new CNChannelParams();
		params.initParams(paramsJSON);
		
		init(activity);
	}
	
	public CNChannelParams getParams() {
		return params;
	}
	
	public void login(final Activity activity) {
		// The dialog is created on every call but is shown only in the branch that waits for init.
		final Dialog  waitingDialog = XinydUtils.createLoadingDialog(activity, XinydUtils.getWords("loading")); 
		if(!isInitFinished) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if(waitingDialog != null && !waitingDialog.isShowing()) {
						waitingDialog.show();
					}
				}
			});
			
			// wait for the channel SDK to finish initializing before logging in
			new Thread() {
				public void run() {
					// The loop ends only when isInitFinished becomes true; if the thread is
					// interrupted, the stack trace is printed and polling continues every 500 ms.
					while (true) {
						try {
							Thread.sleep(500);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						if(isInitFinished) {
							break;
						}
					}
					if(waitingDialog != null && waitingDialog.isShowing()) {
						waitingDialog.dismiss();
					}
					// In this branch channelLogin runs on the UI thread; in the else branch it
					// runs on the caller's thread.
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							channelLogin(activity);
						}
					});
				}
			}.start();	
		} else {
			channelLogin(activity);
		}
	}
	
	public void pay(final Activity activity, final String serverID, final String payAmount, final String giftbagID, final String payMethodData) {
		final Dialog waitingDialog = XinydUtils.createLoadingDialog(activity, XinydUtils.getWords("loading"));
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (waitingDialog != null && !waitingDialog.isShowing()) {
					waitingDialog.show();
				}
			}
		});
		new Thread() {
			public void run() {
				// This runs on a background thread so that the network request in makePayRequest
				// stays off the UI thread.
				CNChannelParams payParams = getParams();
				if ("tencent".equals(payParams.getString("sdk_type"))) {
					if (waitingDialog != null && waitingDialog.isShowing()) {
						waitingDialog.dismiss();
					}
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							XinydUtils.logE("start Midas channelPay");
							// For example, serverID "s1", payAmount "6", empty giftbagID and
							// payMethodData "m" give "s1,6,noNUM,m".
							String goodsInfo = giftbagID.equals("") ? serverID + "," + payAmount + "," + "noNUM" + "," + payMethodData : serverID + "," + payAmount + "," + giftbagID + "," + payMethodData;
							channelPay(activity, goodsInfo);
						}
					});
				} else {
					// This yields "" when no user is logged in or a required value is empty, and
					// channelPay is still called with that empty string.
					final String res = makePayRequest(serverID, payParams.getString("paymentID"), payParams.getString("currencyName"), payAmount, giftbagID, payMethodData);
					if (waitingDialog != null && waitingDialog.isShowing()) {
						waitingDialog.dismiss();
					}
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							XinydUtils.logE("start channelPay");
							channelPay(activity, res);
						}
					});
				}
			}
		}.start();
	}

	public abstract void onStart();
	public abstract void onResume();
	public abstract void onPause();
	public abstract void onStop();
	public abstract void onRestart();
	public abstract void onDestroy();
	public abstract void onNewIntent(Intent intent);
	public abstract void onCreate(Bundle savedInstanceState);
	public abstract void onBackPressed();
	public abstract void onActivityResult(int requestCode, int resultCode, Intent data);
	protected abstract void init(Activity activity);
	protected abstract void channelLogin(Activity activity);
	protected abstract void channelPay(Activity activity, String goodsInfo);
	protected abstract boolean checklibs();
	
	/**
	 * 平台登录
	 */
	protected XinydUser makeLoginRequest(String loginParamsJSON) {
		XinydUser bean = new XinydUser();
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("login_info", loginParamsJSON);
		params.put("sdk_type", this.getParams().getString("sdk_type"));
		// The empty bean becomes the current user before the request, so on failure
		// Constant.CURRENT_USER is left as a user with no id.
		Constant.CURRENT_USER = bean;
		String result;
		try {
			// Any exception from the request or the JSON parse is printed, and the bean is
			// returned with only the fields set so far.
			result = XinydUtils.makeRequest(Constant.platformURL, params, XinydMid.mid("cnchannel_login"));
			XinydUtils.logE("cn login result:"+result);
			JSONObject infoRes = new JSONObject(result);
			bean.setUserId(infoRes.optString("uid"));
			if (Constant.CURRENT_USER != null) {
				// The session is derived from the same parameter map and endpoint id as the login
				// request.
				bean.setSession(XinydUtils.getLoginSession(params, XinydMid.mid("cnchannel_login"), 0));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bean;
	}
	
	/**
	 * 平台支付
	 */
	protected String makePayRequest(String serverID, String paymentID, String currencyName, String payAmount, String giftbagID, String payMethodData) {
		String result = "";
		HashMap<String, String> params = new HashMap<String, String>();
		// A request is sent only for a logged-in user with a non-empty id and when all four
		// required values are non-empty; otherwise the result is "" and nothing is sent.
		if (Constant.CURRENT_USER != null && !TextUtils.isEmpty(Constant.CURRENT_USER.getUserId()) && checkPayParams(serverID, paymentID, currencyName, payAmount)) {
			params.put("uid", Constant.CURRENT_USER.getUserId());
			params.put("server_id", serverID);
			params.put("payment_id", paymentID);
			params.put("currency_name", currencyName);
			params.put("pay_amount", payAmount);
			// Optional fields are sent only when they are non-empty.
			if(!TextUtils.isEmpty(giftbagID)) {
				params.put("giftbag_id", giftbagID);
			}
			if(!TextUtils.isEmpty(payMethodData)) {
				params.put("pay_method_data", payMethodData);
			}
			// game_data and extra_data go out as JSON text nested inside the form parameters.
			JSONObject game_data = new JSONObject();
			try {
				game_data.put("sdk_id", String.valueOf(Constant.channelID));
				if(!TextUtils.isEmpty(Constant.purchaseExtra)) {
					game_data.put("extra", Constant.purchaseExtra);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			params.put("game_data", game_data.toString());
			
			JSONObject extra_data = new JSONObject();
			try {
				extra_data.put("channel", Constant.channel);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			params.put("extra_data", extra_data.toString());
			
			try {
				// On an IOException the result stays "".
				result = XinydUtils.makeRequest(Constant.platformURL, params, XinydMid.mid("cnchannel_pay"));
			} catch (IOException e) {
				e.printStackTrace();
			}
			return result;
		} else {
			return "";
		}
	}

	/**
	 * 检查参数
	 */
	private boolean checkPayParams (String serverID, String paymentID, String currencyName, String payAmount) {
		// TextUtils.isEmpty treats null as empty, so a null value also fails this check.
		if(TextUtils.isEmpty(serverID) || TextUtils.isEmpty(paymentID) || TextUtils.isEmpty(currencyName)
				 || TextUtils.isEmpty(payAmount)) {
			return false;
		}
		return true;
	}

}
