package com.bravalio.platform.android.utility;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * Helpers of the platform SDK: log, loading dialog, localized words and platform requests.
 */
public class XinydUtils {

	private static final String TAG = "XinydSDK";
	private static final int TIMEOUT_MS = 15000;

	/** key, Chinese, English */
	private static final String[][] WORDS = {
		{"loading", "加载中...", "Loading..."},
		{"Stored value failure", "充值失败", "Payment failed"},
		{"Stored value success", "充值成功", "Payment succeeded"},
	};

	public static void logE(String msg) {
		Log.e(TAG, msg);
	}

	/** A loading dialog showing message; the caller shows and dismisses it. */
	public static Dialog createLoadingDialog(Activity activity, String message) {
		ProgressDialog dialog = new ProgressDialog(activity);
		dialog.setMessage(message);
		dialog.setCanceledOnTouchOutside(false);
		return dialog;
	}

	/** The word for key in the device language: Chinese for zh, English otherwise, key when unknown. */
	public static String getWords(String key) {
		boolean zh = "zh".equals(Locale.getDefault().getLanguage());
		for (String[] word : WORDS) {
			if (word[0].equals(key)) {
				return zh ? word[1] : word[2];
			}
		}
		return key;
	}

	/**
	 * POSTs params and mid (form field "mid") form-urlencoded in UTF-8 to url and returns the
	 * response body. Throws IOException when the request fails or the status is not 200.
	 */
	public static String makeRequest(String url, HashMap<String, String> params, String mid) throws IOException {
		StringBuilder form = new StringBuilder();
		HashMap<String, String> fields = new HashMap<String, String>(params);
		fields.put("mid", mid);
		for (Map.Entry<String, String> field : fields.entrySet()) {
			if (form.length() > 0) {
				form.append('&');
			}
			form.append(URLEncoder.encode(field.getKey(), "UTF-8")).append('=')
				.append(URLEncoder.encode(field.getValue() == null ? "" : field.getValue(), "UTF-8"));
		}
		byte[] body = form.toString().getBytes("UTF-8");

		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setRequestMethod("POST");
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			connection.setDoOutput(true);
			connection.setUseCaches(false);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			connection.setFixedLengthStreamingMode(body.length);
			OutputStream out = connection.getOutputStream();
			out.write(body);
			out.close();

			int status = connection.getResponseCode();
			if (status != HttpURLConnection.HTTP_OK) {
				throw new IOException("platform request " + mid + " answered HTTP " + status);
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream result = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) != -1) {
				result.write(buffer, 0, n);
			}
			in.close();
			return result.toString("UTF-8");
		} finally {
			connection.disconnect();
		}
	}

	/**
	 * The session of a login: hex MD5 of mid, the login's params sorted by key ("k=v" joined with
	 * '&') and index, so the same login gives the same session.
	 */
	public static String getLoginSession(HashMap<String, String> params, String mid, int index) {
		StringBuilder source = new StringBuilder(mid);
		for (Map.Entry<String, String> param : new TreeMap<String, String>(params).entrySet()) {
			source.append('&').append(param.getKey()).append('=').append(param.getValue());
		}
		source.append('&').append(index);
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(source.toString().getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
