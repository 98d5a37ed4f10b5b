package com.bravalio.platform.android;

/**
 * Platform method ids. Each platform request carries the id of its call as the form field "mid",
 * so the server knows which call it is.
 */
public class XinydMid {

	private static final String[][] MIDS = {
		{"cnchannel_login", "2101"},
		{"cnchannel_pay", "2102"},
	};

	/** The method id of the named call; an unknown name is a programming error. */
	public static String mid(String method) {
		for (String[] entry : MIDS) {
			if (entry[0].equals(method)) {
				return entry[1];
			}
		}
		throw new IllegalArgumentException("unknown platform method: " + method);
	}
}
