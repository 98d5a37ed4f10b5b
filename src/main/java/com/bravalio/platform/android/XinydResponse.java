package com.bravalio.platform.android;

/**
 * The result of a platform call as handed to the game: a code (0 is success), a message and data.
 */
public class XinydResponse {

	private final int code;
	private final String message;
	private final String data;

	public XinydResponse(int code, String message, String data) {
		this.code = code;
		this.message = message;
		this.data = data;
	}
}
