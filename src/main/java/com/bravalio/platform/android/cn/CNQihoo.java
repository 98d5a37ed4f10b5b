/*
 * Adapter for the Qihoo game-center SDK (Matrix). init runs Matrix.init on the UI thread and then
 * sets the readiness flag that CNChannel.login waits for. channelLogin opens the SDK login screen,
 * reads access_token from its callback, and exchanges it on a background thread through
 * makeLoginRequest, reporting the outcome to the login listener from CNChannelParams. The token
 * and the platform user id are kept in fields for channelPay, which parses the platform order
 * response built by CNChannel.pay and opens the SDK payment screen. onBackPressed shows the SDK
 * quit dialog; the other lifecycle hooks do nothing apart from onDestroy.
 */
package com.bravalio.platform.android.cn;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.qihoo.gamecenter.sdk.activity.ContainerActivity;
import com.qihoo.gamecenter.sdk.common.IDispatcherCallback;
import com.qihoo.gamecenter.sdk.matrix.Matrix;
import com.qihoo.gamecenter.sdk.protocols.ProtocolConfigs;
import com.bravalio.platform.android.Constant;
import com.bravalio.platform.android.XinydResponse;
import com.bravalio.platform.android.model.CNChannelParams;
import com.bravalio.platform.android.model.XinydUser;
import com.bravalio.platform.android.utility.XinydToastUtil;
import com.bravalio.platform.android.utility.XinydUtils;

import org.json.JSONObject;

public class CNQihoo extends CNChannel {
	
	/**
	 * Both fields are set during login and are null until then; channelPay sends them as they are.
	 */
	String accessToken;
	String appUserId;

	public CNQihoo(Activity activity, JSONObject paramsJSON) {
		super(activity, paramsJSON);
	}

	@Override
	protected void init(final Activity activity) {
		// With a null activity, isInitFinished stays false.
		if(activity == null) {
			XinydUtils.logE("360 init failed");
		} else {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// The readiness flag is set in the same UI runnable, after Matrix.init
					// returns.
					Matrix.init(activity);
					isInitFinished = true;
				}
			}); 
		}
	}

	@Override
	protected void channelLogin(Activity activity) {
		
		final CNChannelParams initParams = getParams();
		
        Intent intent = new Intent(activity, ContainerActivity.class);
        intent.putExtra("function_code", ProtocolConfigs.FUNC_CODE_LOGIN);
        intent.putExtra("screen_orientation", true);
        intent.putExtra("show_autologin_switch", true);
        
        Matrix.execute(activity, intent, new IDispatcherCallback() {
            @Override
            public void onFinished(String data) {
                /**
                 data是返回的json串，errno是错误码
                 errno = -1  调用异常；
                 errno = 0   成功；
                 errno = 1   失败；
                 */
            	try {
					JSONObject joData = new JSONObject(data);
					// Only errno -1, or a missing errno, is rejected here. Any other value goes on
					// to read "data", and if that is absent the exception reaches the catch block
					// and onFail is called.
					if(joData.optInt("errno", -1) == -1) {
						XinydUtils.logE("login failed : joData false");
						initParams.getLoginListener().onFail(-1, "login failed");
						return;
					}
					
					JSONObject joRes = joData.getJSONObject("data");
					accessToken = joRes.getString("access_token");
					// getString throws if the key is missing; this check covers an empty token.
					if(TextUtils.isEmpty(accessToken)) {
						XinydUtils.logE("login failed : accessToken is null");
						initParams.getLoginListener().onFail(-1, "login failed");
						return;
					}
					
					final JSONObject json = new JSONObject();
					json.put("access_token", accessToken);
					
					// The platform request runs off the callback thread, so the listener is called
					// on this background thread.
					new Thread() {
						@Override
						public void run() {
							XinydUser user = makeLoginRequest(json.toString());
							appUserId = user.getUserId();
							
							// The two checks are exclusive: onComplete fires for a non-empty user
							// id and onFail otherwise, and neither fires when there is no
							// listener.
							if(!TextUtils.isEmpty(user.getUserId()) && initParams.getLoginListener() != null) {
								initParams.getLoginListener().onComplete(new XinydResponse(0, "", ""), user);
							}
							
							if(TextUtils.isEmpty(user.getUserId()) && initParams.getLoginListener() != null) {
								initParams.getLoginListener().onFail(-1, "login failed");
							}
						}
					}.start();
            	} catch (Exception e) {
            		e.printStackTrace();
            		XinydUtils.logE("login failed : " + e.getMessage());
            		initParams.getLoginListener().onFail(-1, "login failed");
				}
            }
        });
	}
	
	@Override
	protected void channelPay(final Activity activity, String goodsInfo) {
		JSONObject json = null;
		JSONObject initialRes = null;
		try {
			XinydUtils.logE("cn goods info:" + goodsInfo);
			// goodsInfo is the makePayRequest response; "" fails to parse, which leaves json null.
			json = new JSONObject(goodsInfo);
			initialRes = json.optJSONObject("initial_res");
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		
		// Payment is refused unless error_code is 0 and initial_res is an object. The toast shows
		// the server's error_msg if there is one, otherwise the localized failure text.
		if(json == null || json.optInt("error_code", -1) != 0 || initialRes == null) {
			final String msg = json == null ? "" : json.optString("error_msg");
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					XinydToastUtil.showMessage(activity, TextUtils.isEmpty(msg) ? XinydUtils.getWords("Stored value failure") : msg);
				}
			});
			return;
		}
		
		XinydUtils.logE("start Qihoo pay");

		Intent intent = new Intent(activity, ContainerActivity.class);
		Bundle bundle = new Bundle();
		bundle.putBoolean(
				"screen_orientation", true);
		bundle.putString("access_token", accessToken);
		bundle.putString("qihoo_user_id", initialRes.optString("qihoo_user_id"));
		// amount is sent in fen (1/100 yuan)
		bundle.putString("amount", String.valueOf(Math.round(initialRes.optDouble("pay_amount", 0)*100)));
		bundle.putString("product_name", initialRes.optString("product_name"));
		bundle.putString("product_id", initialRes.optString("product_id"));
		bundle.putString("notify_uri", initialRes.optString("notify_uri"));
		bundle.putString("app_name", initialRes.optString("app_name"));
		bundle.putString("app_user_name", initialRes.optString("user_name"));
		bundle.putString("app_user_id", appUserId);
		// The order id is read from the top level of the response, while the other fields come
		// from initial_res.
		bundle.putString("app_order_id", json.optString("order_sn"));
		intent.putExtras(bundle);

		intent.putExtra(
                "function_code",
                ProtocolConfigs.FUNC_CODE_PAY);
		Matrix.invokeActivity(activity, intent,
				new IDispatcherCallback() {
			@Override
			public void onFinished(String data) {
				// An empty callback result is ignored, with no toast.
				if (TextUtils.isEmpty(data)) {
					return;
				}
				try {
					JSONObject jsonRes = new JSONObject(data);
					// optInt returns 0 when error_code is missing, so such a result is treated as
					// success.
					int errorCode = jsonRes.optInt("error_code");
					String errorMsg = jsonRes.optString("error_msg");
					switch (errorCode) {
					case 0:
						//支付已经接收
						XinydToastUtil.showMessage(activity, XinydUtils.getWords("Stored value success"));
						break;
					case 1:
						//订单支付失败
						XinydToastUtil.showMessage(activity, XinydUtils.getWords("Stored value failure"));
						break;
					// An expired login authorization code shows the failure toast and also logs
					// the code and message.
					case 4009911:
						//登陆授权码已过期
						XinydToastUtil.showMessage(activity, XinydUtils.getWords("Stored value failure"));
						XinydUtils.logE("错误码：" + errorCode + "    原因：" + errorMsg);
						break;
					// An access token verification failure is handled the same way as an expired
					// authorization code.
					case 4010201:
						//accessToken验证失败。
						XinydToastUtil.showMessage(activity, XinydUtils.getWords("Stored value failure"));
						XinydUtils.logE("错误码：" + errorCode + "    原因：" + errorMsg);
						break;
					// User cancellation (-1) and other outcomes (-2) are only logged, with no
					// toast.
					case -1:
						//用户主动取消
						XinydUtils.logE("错误码：" + errorCode + "    原因：" + errorMsg);
						break;
					case -2:
						//其他
						XinydUtils.logE("错误码：" + errorCode + "    原因：" + errorMsg);
						break;
					default:
						XinydToastUtil.showMessage(activity, XinydUtils.getWords("Stored value failure"));
						break;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	@Override
	protected boolean checklibs() {
		// If any of the classes cannot be found, Class.forName throws, and the method returns
		// false.
		boolean result = false;
		try {
			Class.forName("com.qihoo.gamecenter.sdk.matrix.Matrix");
			Class.forName("com.qihoo.gamecenter.sdk.activity.ContainerActivity");
			Class.forName("com.qihoo.gamecenter.sdk.common.IDispatcherCallback");
			Class.forName("com.qihoo.gamecenter.sdk.protocols.ProtocolConfigs");
			Class.forName("com.qihoo.gamecenter.sdk.protocols.ProtocolKeys");
			result = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
	}

	@Override
	public void onStart() {
		
	}

	@Override
	public void onResume() {
		
	}

	@Override
	public void onPause() {
		
	}

	@Override
	public void onStop() {
		
	}

	@Override
	public void onRestart() {
		
	}

	@Override
	public void onDestroy() {
		
		// This acts on the shared Constant.activity rather than on an activity passed in.
		if(Constant.activity != null) {
			Matrix.destroy(Constant.activity);
		}
	}

	@Override
	public void onNewIntent(Intent intent) {
	}

	@Override
	public void onBackPressed() {
		
		if(Constant.activity != null) {
			Bundle bundle = new Bundle();
			bundle.putBoolean("screen_orientation", true);
			bundle.putInt("function_code", ProtocolConfigs.FUNC_CODE_QUIT);
			
			Intent intent = new Intent(Constant.activity, ContainerActivity.class);
			intent.putExtras(bundle);
			
			Matrix.invokeActivity(Constant.activity, intent, new IDispatcherCallback() {

				@Override
				public void onFinished(String data) {
					try {
						JSONObject joData = new JSONObject(data);
						// which 0 means the user chose to continue; 2 means exit; any other value
						// is ignored.
						int which = joData.optInt("which");
						
						switch (which) {
						case 0:
							/**
							 * 1)返回码：which=0  用户点击继续，
							 * 2)打印输出：label=按钮上的文字标签
							 **/
							XinydUtils.logE("label ------->" + joData.optString("label"));
							break;
						// Exiting shuts down the SDK through onDestroy before finishing the shared
						// activity.
						case 2:
							/**
							 * 返回码：which=2 退出游戏　
							 **/
							onDestroy();
							Constant.activity.finish();
							break;
						default:
							break;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}
	}
	
	/**
	 * Activity results are not forwarded to the SDK.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {}

}
