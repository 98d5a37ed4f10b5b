// Stand-in for the 360 game SDK (com.qihoo.gamecenter.sdk): sign-in and billing are not rebuilt here.
package com.qihoo.gamecenter.sdk.protocols;

/**
 * Extra keys of the call intents and keys of the answers.
 */
public class ProtocolKeys {
	public static final String FUNCTION_CODE = "function_code";
	public static final String IS_SCREEN_ORIENTATION_LANDSCAPE = "screen_orientation";
	public static final String IS_SHOW_AUTOLOGIN_SWITCH = "show_autologin_switch";
	public static final String ACCESS_TOKEN = "access_token";
	public static final String QIHOO_USER_ID = "qihoo_user_id";
	public static final String AMOUNT = "amount";
	public static final String PRODUCT_NAME = "product_name";
	public static final String PRODUCT_ID = "product_id";
	public static final String NOTIFY_URI = "notify_uri";
	public static final String APP_NAME = "app_name";
	public static final String APP_USER_NAME = "app_user_name";
	public static final String APP_USER_ID = "app_user_id";
	public static final String APP_ORDER_ID = "app_order_id";
}
