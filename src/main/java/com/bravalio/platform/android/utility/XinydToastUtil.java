package com.bravalio.platform.android.utility;

import android.app.Activity;
import android.widget.Toast;

/**
 * Short messages to the user.
 */
public class XinydToastUtil {

	/** Shows message as a short Toast on the UI thread; callable from any thread. */
	public static void showMessage(final Activity activity, final String message) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
			}
		});
	}
}
