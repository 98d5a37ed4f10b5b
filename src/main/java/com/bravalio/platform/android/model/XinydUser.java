package com.bravalio.platform.android.model;

/**
 * A user logged in through the platform: the platform's user id and the login session.
 */
public class XinydUser {

	private String userId = "";
	private String session = "";

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getSession() {
		return session;
	}

	public void setSession(String session) {
		this.session = session;
	}
}
