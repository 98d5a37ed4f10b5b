package com.bravalio.platform.android.model;

import com.bravalio.platform.android.XinydResponse;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * The channel's settings (every key of the settings JSON, as strings) and the game's login listener.
 */
public class CNChannelParams {

	/** Told the outcome of a channel login. */
	public interface LoginListener {
		void onComplete(XinydResponse response, XinydUser user);
		void onFail(int code, String message);
	}

	private final HashMap<String, String> values = new HashMap<String, String>();
	private LoginListener loginListener;

	/** Keeps every key of json; nested objects and arrays are kept as their JSON text. */
	public void initParams(JSONObject json) {
		values.clear();
		if (json == null) {
			return;
		}
		Iterator<String> keys = json.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			values.put(key, json.optString(key));
		}
	}

	/** The value of key, or "" when the settings do not have it. */
	public String getString(String key) {
		String value = values.get(key);
		return value == null ? "" : value;
	}

	public LoginListener getLoginListener() {
		return loginListener;
	}

	public void setLoginListener(LoginListener loginListener) {
		this.loginListener = loginListener;
	}
}
