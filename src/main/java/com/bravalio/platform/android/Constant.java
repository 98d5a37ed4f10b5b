package com.bravalio.platform.android;

import android.app.Activity;

import com.bravalio.platform.android.model.XinydUser;

/**
 * Platform settings and state shared by the channel SDK. The start Activity fills the settings
 * from assets/channel.json.
 */
public class Constant {

	public static boolean isDebugMode = false;
	/** The user of the last platform login. */
	public static XinydUser CURRENT_USER = null;
	/** The publisher's platform server, where login and payment orders go. */
	public static String platformURL = "";
	public static int channelID = 0;
	public static String channel = "";
	/** Sent with each payment order in game_data.extra when not empty. */
	public static String purchaseExtra = "";
	public static Activity activity = null;
}
