package com.norlavex.lib;

/**
 * The engine's text input entry: the input box hands its text over when it closes.
 */
public class AInputConnection {
	public static native void nativeSetInputString(String str);
}
