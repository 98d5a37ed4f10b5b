// Stand-in for the 360 game SDK (com.qihoo.gamecenter.sdk): sign-in and billing are not rebuilt here.
package com.qihoo.gamecenter.sdk.common;

/**
 * Receives the SDK's answer to a call, as a JSON string, on the main thread.
 */
public interface IDispatcherCallback {
	void onFinished(String data);
}
