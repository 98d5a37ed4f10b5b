/*
 * Hosts the native engine's OpenGL surface: the constructor reads the GL ES version from
 * application metadata, picks an EGL config to match and installs a DemoRenderer. Touch and key
 * input are turned into native pointer and key calls through AGMNativeManager. For game type 1
 * those calls run at once on the UI thread; for other types they are queued onto the GL thread
 * with queueEvent. A static string map keeps every value set through setNativeString so
 * uploadNativeString can send the whole set again.
 */
package com.norlavex.lib;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import com.norlavex.manager.components.AGMAdministrator;
import com.norlavex.manager.components.AGMController;
import com.norlavex.manager.components.AGMInputKeyControl;
import com.norlavex.manager.natives.AGMNativeManager;
import com.norlavex.manager.utils.AGMDebugUtil;

import java.util.HashMap;
import java.util.Map;

public class DemoGLSurfaceView extends GLSurfaceView implements SurfaceHolder.Callback {
	private DemoRenderer mRenderer;
	private int mEGLContextVersion = 0;
	/**
	 * Static, so it is shared by every view instance and outlives any one of them.
	 */
	private static HashMap<String, String> settings = new HashMap<>();
	public DemoGLSurfaceView(Activity execActivity){
		super(execActivity);
		AGMDebugUtil.logPrint("--------------new DemoGLSurfaceView-----------");
		// Stays 0 when there is no metadata, and Bundle.getInt also gives 0 when the key is
		// absent; the value is passed to the client-version setter as it stands.
		int glversion = 0;
		if (AGMAdministrator.getApplicationInfo().metaData != null) {
			glversion = AGMAdministrator.getApplicationInfo().metaData.getInt("EGLS_GL_VERSION");
		}
		AGMDebugUtil.logPrint("--------------DemoGLSurfaceView glversion:" + glversion);
		// GLSurfaceView requires the context version and config chooser to be set before
		// setRenderer, which is why they come first here.
		setEGLContextClientVersion(glversion);
		mRenderer = new DemoRenderer(this,execActivity);
		// Version 2 asks for a 16-bit RGB565 colour buffer; anything else asks for 8 bits per
		// colour channel. Both ask for a 16-bit depth buffer with no alpha or stencil.
		if(glversion == 2)
			setEGLConfigChooser(5, 6, 5, 0, 16, 0);
		else
			setEGLConfigChooser(8, 8, 8, 0, 16, 0);
		setRenderer(mRenderer);
	}
	
	/**
	 * The renderer ends the native engine and kills the process, so nothing runs after this call.
	 */
	public void finishRender(){
		mRenderer.finishRender();
	}
	
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h)	{
		super.surfaceChanged(holder, format, w, h);
		AGMDebugUtil.logPrint("surfaceChanged():start");
		AGMDebugUtil.logPrint("surfaceChanged():w = " + w);
		AGMDebugUtil.logPrint("surfaceChanged():h = " + h);
		AGMDebugUtil.logPrint("surfaceChanged():end");
	}
	
	/**
	 * Below KitKat this does nothing.
	 */
	public void setFullScreen() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			this.setSystemUiVisibility(SYSTEM_UI_FLAG_LAYOUT_STABLE | SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
					| SYSTEM_UI_FLAG_HIDE_NAVIGATION | SYSTEM_UI_FLAG_FULLSCREEN | SYSTEM_UI_FLAG_IMMERSIVE | SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
		}
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	@Override
	public void setSystemUiVisibility(int visibility) {
		// On KitKat and later the immersive full-screen flags are ORed into every request, so no
		// caller can clear them through this view.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			super.setSystemUiVisibility(visibility | SYSTEM_UI_FLAG_LAYOUT_STABLE | SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
					| SYSTEM_UI_FLAG_HIDE_NAVIGATION | SYSTEM_UI_FLAG_FULLSCREEN | SYSTEM_UI_FLAG_IMMERSIVE | SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
		} else {
			super.setSystemUiVisibility(visibility);
		}
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Every pointer is copied into final arrays because the queued runnables run later on the
		// GL thread, after Android may have recycled the MotionEvent.
		int pointerNumber = event.getPointerCount();
		final int[] ids = new int[pointerNumber];
		final float[] xs = new float[pointerNumber];
		final float[] ys = new float[pointerNumber];
		//多点触摸
		for (int i = 0; i < pointerNumber; i++) {
			ids[i] = event.getPointerId(i);
			xs[i] = event.getX(i);
			ys[i] = event.getY(i);
		}
		// Type 1 calls native code directly on the UI thread; any other type defers each call to
		// the GL thread.
		int gameType = AGMController.getInstance().getAGMSetting().getGameType();
		switch (event.getAction() & MotionEvent.ACTION_MASK){
			case MotionEvent.ACTION_POINTER_DOWN://多点按下
			{
				// The pointer index sits in the high bits of the action. For example, action
				// 0x0105 masks to ACTION_POINTER_DOWN (5) and shifts down to index 1.
				int indexPointerDown = event.getAction() >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
				final int idPointerDown = event.getPointerId(indexPointerDown);
				final float xPointerDown = event.getX(indexPointerDown);
				final float yPointerDown = event.getY(indexPointerDown);
				if(gameType == 1)
					AGMNativeManager.nativePointerPressed(idPointerDown,(int)xPointerDown,(int)yPointerDown);
				else {
					this.queueEvent(new Runnable() {
						@Override
						public void run() {
							AGMNativeManager.nativePointerPressed(idPointerDown,(int)xPointerDown,(int)yPointerDown);
						}
					});
				}
			}
				break;
			case MotionEvent.ACTION_DOWN://第一个点按下
			{
				// ACTION_DOWN is only the first finger, so index 0 always holds it.
				final int idDown = event.getPointerId(0);
				final float xDown = xs[0];
				final float yDown = ys[0];
				if(gameType == 1)
					AGMNativeManager.nativePointerPressed(idDown,(int)xDown,(int)yDown);
				else {
					this.queueEvent(new Runnable() {
						@Override
						public void run() {
							AGMNativeManager.nativePointerPressed(idDown,(int)xDown,(int)yDown);
						}
					});
				}
			}
				break;
			// One MOVE event carries every active pointer, so each one is reported as dragged.
			case MotionEvent.ACTION_MOVE://多点合并处理 或  单点滑动处理
			if(gameType == 1) {
				for (int i = 0; i < pointerNumber; i++)
					AGMNativeManager.nativePointerDragged(ids[i],(int)xs[i],(int)ys[i]);
			}
			else {
				this.queueEvent(new Runnable() {
					@Override
					public void run() {
						for (int i = 0; i < pointerNumber; i++)
							AGMNativeManager.nativePointerDragged(ids[i],(int)xs[i],(int)ys[i]);
					}
				});
			}
			break;
			// A cancelled gesture releases every pointer still in the event.
			case MotionEvent.ACTION_CANCEL://Touch进程被中断
			{
				if(gameType == 1) {
					for (int i = 0; i < pointerNumber; i++)
						AGMNativeManager.nativePointerReleased(ids[i],(int)xs[i],(int)ys[i]);
				}
				else {
					this.queueEvent(new Runnable() {
						@Override
						public void run() {
							for (int i = 0; i < pointerNumber; i++)
								AGMNativeManager.nativePointerReleased(ids[i],(int)xs[i],(int)ys[i]);
						}
					});
				}
			}
			break;
			case MotionEvent.ACTION_UP://单点抬起 0（第一个抬起）
			{
				// ACTION_UP is the last remaining finger, which is at index 0.
				final int idUp = event.getPointerId(0);
				final float xUp = xs[0];
				final float yUp = ys[0];
				if(gameType == 1)
					AGMNativeManager.nativePointerReleased(idUp,(int)xUp,(int)yUp);
				else {
					this.queueEvent(new Runnable() {
						@Override
						public void run() {
							AGMNativeManager.nativePointerReleased(idUp,(int)xUp,(int)yUp);
						}
					});
				}
			}
			break;
			case MotionEvent.ACTION_POINTER_UP://多点抬起（非0）
				int indexPointUp = event.getAction() >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
				final int idPointerUp = event.getPointerId(indexPointUp);
				final float xPointerUp = event.getX(indexPointUp);
				final float yPointerUp = event.getY(indexPointUp);
				if(gameType == 1)
					AGMNativeManager.nativePointerReleased(idPointerUp,(int)xPointerUp,(int)yPointerUp);
				else {
					this.queueEvent(new Runnable() {
						@Override
						public void run() {
							AGMNativeManager.nativePointerReleased(idPointerUp,(int)xPointerUp,(int)yPointerUp);
						}
					});
				}
				break;
			// Other actions are dropped, but the event is still consumed.
			default:
				break;
		}
		// Returning true for every event keeps the rest of each gesture coming to this view.
		return true;
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		AGMDebugUtil.logPrint("--------------DemoGLSurfaceView onKeyDown-----------");
		// The remapped code is what native code receives, what is compared with BACK and what is
		// passed to super.
		keyCode = AGMInputKeyControl.ecodeKey(keyCode, event);
		setFocusable(true);
		AGMNativeManager.nativeKeyDown(keyCode);
		// Consuming BACK keeps the default Activity handling from running; native code has already
		// seen the key.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		AGMDebugUtil.logPrint("--------------DemoGLSurfaceView onKeyUp-----------");
		keyCode = AGMInputKeyControl.ecodeKey(keyCode, event);
		setFocusable(true);
		AGMNativeManager.nativeKeyUp(keyCode);
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
		} else {
			return super.onKeyUp(keyCode, event);
		}
	}
	/**
	 * Declared on this class for JNI binding. In the shown code only nativeKeyRock is called
	 * through this class, from DemoRenderer; the other calls go through AGMNativeManager.
	 */
	public static native void nativeKeyDown(int keyCode);
	public static native void nativeKeyUp(int keyCode);
	public static native void nativePause();
	public static native void nativeResume();
	public static native void nativeVirtualPointerPressed(int x, int y);
	public static native void nativeVirtualPointerMove(int x, int y);
	public static native void nativeVirtualPointerDragged(int x, int y);
	public static native void nativeVirtualPointerReleased(int x, int y);
	public static native void nativeSetVirtualPointerEnable(int isEnable);
	public static native void nativePointerPressed(int id, int x, int y);
	public static native void nativePointerDragged(int id, int x, int y);
	public static native void nativePointerReleased(int id, int x, int y);
	public static native void nativeKeyRock(int rockerX, int rockerY);
	public static native void nativeSetString(String key, String value);

	/**
	 * Values are held in a static map for uploadNativeString, which sends them once the engine is
	 * loaded; a value set after that (battery, network) goes to the engine at once too. A repeated
	 * key replaces the older value.
	 */
	public static void setNativeString(String key, String value)
	{
		settings.put(key, value);
		AGMNativeManager.nativeSetString(key, value);
	}
	/**
	 * Resends every stored pair in HashMap order, which is not the order they were set.
	 */
	public static void uploadNativeString()
	{
		for (Map.Entry<String, String> entry : settings.entrySet()) {
			AGMNativeManager.nativeSetString(entry.getKey(), entry.getValue());
		}
	}

}
