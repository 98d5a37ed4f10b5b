package com.norlavex.lib;

import android.app.Activity;

/**
 * The game view for API 14 and up: it keeps the EGL context while paused, so the engine's textures
 * survive a pause and resume.
 */
public class DemoGLSurfaceViewUpFour extends DemoGLSurfaceView {

	public DemoGLSurfaceViewUpFour(Activity execActivity) {
		super(execActivity);
		setPreserveEGLContextOnPause(true);
	}
}
