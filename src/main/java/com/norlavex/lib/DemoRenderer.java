/*
 * Renders for the native engine on the GL thread. The first surface change starts a
 * message-polling thread, sets up input scaling and initialises the engine, and any later surface
 * creation reloads it at the last size. Each frame is throttled to a metadata FPS limit, rendered
 * natively, and then the native input state is polled to show or hide the input view or handle an
 * exit request on the UI thread. The polling thread hands each native message to AGMController
 * every 20 ms. finishRender stops the engine and kills the process.
 */
package com.norlavex.lib;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.res.AssetManager;
import android.graphics.Point;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.SurfaceView;
import android.view.WindowManager;

import com.norlavex.manager.components.AGMAdministrator;
import com.norlavex.manager.components.AGMController;
import com.norlavex.manager.components.AGMInputKeyControl;
import com.norlavex.manager.components.AGMNativeHandler;
import com.norlavex.manager.components.AGMViewContainer;
import com.norlavex.manager.natives.AGMNativeManager;
import com.norlavex.manager.utils.AGMDebugUtil;
import com.norlavex.manager.utils.AGMDialogUtil;
import com.norlavex.manager.utils.AGMResUtil;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class DemoRenderer implements GLSurfaceView.Renderer, Runnable {
	private Thread mThread;
	/**
	 * Static fields written by every constructor, so the most recently built renderer's view and
	 * activity are the ones used.
	 */
	private static SurfaceView mSurfaceView = null;
	private static Activity mActivity = null;
	private int mWinWidth = 0;
	private int mWinHeight = 0;
	private boolean mIsInitOk = false;
	private boolean mIsFinish = false;
	private long mTime = 0;
	private WindowManager mWindowManager = null;
	/**
	 * Frame interval in milliseconds. It defaults to 20 (about 50 fps), and a metadata limit of 1
	 * to 99 replaces it, for example 30 fps gives 1000/30 = 33 ms.
	 */
	private int mFpsInterval = 20;
	/**
	 * Read on every frame and sent as a rocker key only under the conditions checked in
	 * onDrawFrame.
	 */
	public static int rockerCurrentX = 0;
	public static int rockerCurrentY = 0;
	public static boolean IS_OPEN_ROCKER = false;

	public DemoRenderer(SurfaceView surfaceView, Activity activity) {
		AGMDebugUtil.logPrint("--------------new DemoRenderer-----------");
		if (AGMAdministrator.getApplicationInfo().metaData != null) {
			int fps = AGMAdministrator.getApplicationInfo().metaData.getInt("EGLS_FPS_LIMIT");
			if (fps > 0 && fps < 100) {
				mFpsInterval = 1000 / fps;
			}
		}
		// Assigns the static field through this, so it affects every instance.
		this.mActivity = activity;
		this.mSurfaceView = surfaceView;
		AGMDebugUtil.logPrint("--------------mFpsInterval:" + mFpsInterval);
	}

	public void finishRender() {
		// Set first so onDrawFrame stops making native calls before the engine is torn down.
		mIsFinish = true;
		AGMDebugUtil.logPrint("finishRender");
		AGMNativeManager.nativeDone();
		AGMDebugUtil.logPrint("kill process");
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	/**
	 * on surface created
	 */
	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		AGMDebugUtil.logPrint("--------------onSurfaceCreated-----------");
		// The first creation has no size and no initialised engine yet, since init happens in
		// onSurfaceChanged. A later creation, such as after the GL context is lost, reloads at the
		// stored size.
		if (mIsInitOk) {
			AGMNativeManager.nativeReload(mWinWidth, mWinHeight);
		}else{
			AGMDebugUtil.logPrint("--------------can not reload-----------");
		}
	}

	/**
	 * on surface changed
	 */
	@Override
	public void onSurfaceChanged(GL10 gl, int w, int h) {
		AGMDebugUtil.logPrint("--------------onSurfaceChanged w:" + w + "  h:" + h);
		boolean isReset = true;
		int limitX = 0, limitY = 0;
		// Below API 17 the display size comes from DisplayMetrics; from 17 on it comes from
		// Display.getSize.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
			DisplayMetrics dm = new DisplayMetrics();
			mWindowManager = mActivity.getWindowManager();
			Display d = mWindowManager.getDefaultDisplay();
			d.getMetrics(dm);
			limitX = dm.widthPixels;
			limitY = dm.heightPixels;
		} else {
			Point p = new Point();
			mWindowManager = mActivity.getWindowManager();
			Display d = mWindowManager.getDefaultDisplay();
			d.getSize(p);
			limitX = p.x;
			limitY = p.y;
		}
		// Swaps so limitX is the shorter display side. For example, 1920x1080 becomes limitX 1080
		// and limitY 1920.
		if (limitX > limitY) { // 纠正错误分辨率
			int w0 = limitX;
			limitX = limitY;
			limitY = w0;
		}
		Log.e("libsnsgame", "limitX = " + Integer.toString(limitX));
		Log.e("libsnsgame", "limitY = " + Integer.toString(limitY));
		// The size is taken from the view itself rather than from the w and h arguments.
		mWinWidth = mSurfaceView.getWidth();
		mWinHeight = mSurfaceView.getHeight();
		Log.e("libsnsgame", "mWinWidth = " + Integer.toString(mWinWidth));
		Log.e("libsnsgame", "mWinHeight = " + Integer.toString(mWinHeight));

		// A view taller than the short display side (for example height 1920 against limitX 1080)
		// is still portrait, so this call skips both the viewport and nativeResize.
		if (mWinHeight > limitX) {
			Log.e("libsnsgame", "ORIENTATION : PORTRAIT -> LANDSCAPE");
			isReset = false;
		}
		if (isReset) {
			gl.glViewport(0, 0, mWinWidth, mWinHeight);
		}
		
		// The input view is a UI-thread view, so its resize is posted there.
		AGMAdministrator.getActivity().runOnUiThread(new Runnable(){
			@Override
			public void run() {
				AGMViewContainer.getInstance().changeInputView(mWinWidth,mWinHeight);
			}
		});

		// Only one message thread is started per renderer, however often the surface changes.
		if (mThread == null) {
			mThread = new Thread(this);
			mThread.start();
		}
		if (!mIsInitOk) {
			AGMInputKeyControl.getInstance().init(mWinWidth,mWinHeight);
			// Init is retried with no delay on the GL thread until it succeeds, so no frame is
			// drawn before it does.
			while (!AGMNativeManager.nativeInit(mWinWidth, mWinHeight)) {
				AGMDebugUtil.logPrint("native init failure, while contine");
			}
			// The asset manager is handed over only when the library version is above 1 and the
			// native JNI interface reports a positive version.
			if(AGMController.getInstance() != null &&
					AGMController.getInstance().getAGMSetting().getLibVersion() > 1) {
				int jniInterfaceVer = nativeGetJniInterfaceVersion();
				AGMDebugUtil.logPrint("DemoRenderer.nativeGetJniInterfaceVersion()...jniInterfaceVer=="+jniInterfaceVer);
				if(jniInterfaceVer > 0) {
					nativeSetAssetMgr(AGMAdministrator.getActivity().getAssets());
				}
			}
			mIsInitOk = true;
		}
		if(isReset) {
			AGMDebugUtil.logPrint("native init failure, while contine");
			AGMNativeManager.nativeResize(mWinWidth, mWinHeight);
		}
		// A zero width clears the init flag, so the next surface change runs init again and
		// onSurfaceCreated skips the reload.
		if (mWinWidth == 0) {
			mIsInitOk = false;
		}
	}

	/**
	 * on draw frame
	 */
	@Override
	public void onDrawFrame(GL10 gl) {
		if(!mIsFinish) {
			// Sleeps away what is left of the interval. For example, with 33 ms and 10 ms elapsed
			// it sleeps 23 ms. Because mTime starts at 0, the first frame never sleeps.
			long passTime = System.currentTimeMillis() - mTime;
			if (mFpsInterval > 0 && passTime <= mFpsInterval) {
				try {
					Thread.sleep(mFpsInterval - passTime);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			// Taken after the sleep, so the interval is measured from one frame's start to the
			// next.
			mTime = System.currentTimeMillis();
			AGMInputKeyControl.getInstance().calculateMousePos();
			AGMNativeManager.nativeRender();
			// The input state is polled after each render: 1 opens the input view with the native
			// text, 2 closes it and 3 is an exit request.
			int inputState = AGMNativeManager.nativeGetInputState();
			if (inputState == 1) {
				AGMAdministrator.getActivity().runOnUiThread(new Runnable(){
					@Override
					public void run() {
						AGMViewContainer.getInstance().showInputView(AGMNativeManager.nativeGetInputString(), 0, 1024);	
					}
				});
			} else if (inputState == 2) { // 软键盘退出	
				AGMAdministrator.getActivity().runOnUiThread(new Runnable(){
					@Override
					public void run() {
						AGMViewContainer.getInstance().hideInputView();
					}
				});
			} else if (inputState == 3) {
				// For game type 1 without the SDK exit method, a native confirm dialog is shown;
				// for other types a script call is made instead.
				int type = AGMController.getInstance().getAGMSetting().getGameType();
				boolean isUseSDKExitMethod = AGMController.getInstance().getAGMSetting().isUseSDKExitMethod();
				switch (type) {
					case 1:
						if (isUseSDKExitMethod) {
							AGMController.getInstance().handleMessage(AGMNativeHandler.MESSAGE_SDK_EXIT_APP + "");
						}else{
							mActivity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									// Each resource lookup falls back to an English default when
									// it throws or returns null.
									String dialogTitle = null;
									try {
										dialogTitle = AGMAdministrator.getActivity().getResources().getString(
												AGMResUtil.getStringId(AGMAdministrator.getActivity(), "egls_agm_text_tip"));
									} catch (Exception e) {
										e.printStackTrace();
									}
									if (dialogTitle == null) {
										dialogTitle = "Tip";
									}
									String dialogString = null;
									try {
										dialogString = AGMAdministrator.getActivity().getResources().getString(
												AGMResUtil.getStringId(AGMAdministrator.getActivity(), "egls_agm_talk_exitgame"));
									} catch (Exception e) {
										e.printStackTrace();
									}
									if (dialogString == null) {
										dialogString = "Will you exit game?";
									}
									// Confirming exits the game, while the other button only
									// dismisses the dialog.
									AGMDialogUtil.showDialog(AGMAdministrator.getActivity(), dialogTitle, dialogString, null, new AGMDialogUtil.EglsDialogCallBack() {
										@Override
										public void dialogCallBack(DialogInterface dialog, int which) {
											AGMController.getInstance().exitGame();
										}
									}, null, new AGMDialogUtil.EglsDialogCallBack() {
										@Override
										public void dialogCallBack(DialogInterface dialog, int which) {
											dialog.dismiss();
										}
									});
								}
							});
						}
						break;
					default:
						if (isUseSDKExitMethod) {
							AGMController.getInstance().handleMessage(AGMNativeHandler.MESSAGE_SDK_EXIT_APP + "");
						}else{
							AGMController.getInstance().runScripts("System_showExitDialog", "0");
						}
						break;
				}
			}
			// The rocker is sent only when it is enabled, the game type is 1 and either axis
			// exceeds 4000 in magnitude. For example, (4500, 0) is sent but (3000, 3000) is not.
			if(DemoRenderer.IS_OPEN_ROCKER && AGMController.getInstance().getAGMSetting().getGameType() == 1 &&(Math.abs(rockerCurrentX)>4000 ||Math.abs(rockerCurrentY)>4000)){
				DemoGLSurfaceView.nativeKeyRock(DemoRenderer.rockerCurrentX, DemoRenderer.rockerCurrentY);
			}
		}
	}

	@Override
	public void run() {
		// The loop never ends. A null message means nothing is pending, and exceptions are printed
		// and polling goes on.
		while(true){
			try {
				String msg = AGMNativeManager.nativeGetMessage();
				if (msg != null) {
					AGMController.getInstance().handleMessage(msg);
				}
				Thread.sleep(20);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
	}
	/**
	 * Declared here for JNI binding; this class calls only nativeGetJniInterfaceVersion and
	 * nativeSetAssetMgr directly and reaches the rest through AGMNativeManager.
	 */
	public static native void nativeDone();
	public static native void nativeResize(int w, int h);
	public static native boolean nativeInit(int w, int h);
	public static native void nativeRender();
	public static native void nativeReload(int w, int h);
	public static native int nativeGetInputState();	
	public static native String nativeGetInputString();
	public static native void nativeRunScript(String methodName, String param);

	public static native void nativeRunScriptByteArray(String methodName,byte[] param);
	public static native String nativeGetMessage();
	public static native String nativeGetWord(int charCode);
	public static native String nativeGetWords(String param);
	public static native void nativeSendResult(String param);
	public static native void nativeSendRecordData(byte[] data);
	public static native void nativeSetAssetMgr(AssetManager am);
	public native static int nativeGetJniInterfaceVersion();
}
