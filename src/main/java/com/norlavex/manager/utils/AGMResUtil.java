package com.norlavex.manager.utils;

import android.content.Context;

/**
 * Looks up resource ids by name in the app's own package, so library code needs no R class.
 */
public class AGMResUtil {

	public static int getStringId(Context context, String name) {
		return getResId(context, name, "string");
	}

	public static int getDrawableId(Context context, String name) {
		return getResId(context, name, "drawable");
	}

	public static int getLayoutId(Context context, String name) {
		return getResId(context, name, "layout");
	}

	public static int getId(Context context, String name) {
		return getResId(context, name, "id");
	}

	/** Returns 0 when the package has no such resource. */
	public static int getResId(Context context, String name, String type) {
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}
}
