/*
 * Binds the host activity's lifecycle to the native game engine through one shared instance, and
 * is also the channel for callbacks coming up from native. The host calls onCreate, onResume,
 * onPause, onStop and onDestroy. Each forwards to the game view, the native manager, the wake
 * lock, the broadcast receiver, the orientation listener and the screenshot observer. onCreate
 * loads a key/value property file from external storage, pushes device facts down with
 * DemoGLSurfaceView.setNativeString and registers the listeners that onDestroy removes. Requests
 * from native arrive as string arrays whose fields were split on "@", and results go back as named
 * script calls through runScripts. initAGMSetting copies manifest meta-data into the static
 * AGMSetting, which setLibStatusByScript later sends to native.
 */
package com.norlavex.manager.components;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.OrientationEventListener;
import android.view.WindowManager;

import com.norlavex.lib.DemoGLSurfaceView;
import com.norlavex.lib.R;
import com.norlavex.manager.background.AGMRestartService;
import com.norlavex.manager.background.AGMWatcherService;
import com.norlavex.manager.bean.AGMCommander;
import com.norlavex.manager.bean.AGMMedia;
import com.norlavex.manager.bean.AGMSetting;
import com.norlavex.manager.https.AGMHttpsUtil;
import com.norlavex.manager.interfaces.AGMInteractionListener;
import com.norlavex.manager.natives.AGMNativeManager;
import com.norlavex.manager.performances.AGMVideoPlayActivity;
import com.norlavex.manager.utils.AGMDebugUtil;
import com.norlavex.manager.utils.AGMDrawUtil;
import com.norlavex.manager.utils.AGMFileUtil;
import com.norlavex.manager.utils.AGMResUtil;
import com.norlavex.manager.utils.AGMServiceUtil;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;

/**
 * 该类为平台框架的控制核心，同时作为底层回调上层的中枢。
 * 
 * <p>该类为<b>单例类</b>，请使用
 * <br><br><b>getInstance()</b>方法获取实例对象。
 * <p>该对象将对整个游戏的生命周期进行管理和监控，
 * 由于该对象的复杂行可能导致生命周期管理上的其他问题，
 * 该对象已经交给平台方的Activity管理，请平台方根据业务需求在Activity中使用该对象。
 * 
 */
public class AGMController {

    // 单例对象
    private static AGMController instance = null;

    // 系统设定
    private static AGMSetting agmSetting = null;

    // native返回的消息处理
    private AGMNativeHandler agmNativeHandler = null;

    // 平台对游戏的监听
    private AGMInteractionListener agmInteractionListener = null;

    // 系统事件连接服务Rceiver
    private AGMControllerReceiver agmControllerReceiver = null;
    /**
     * Holds the listener only when the device can detect orientation; otherwise it stays null.
     * onDestroy disables and clears it.
     */
    private OrientationEventListener orientationListener = null;

    // 截屏监控
    private AGMScreenshotContentObserver agmScreenshotContentObserver = null;

    // 游戏运行时的环境配置
    private File sysPropFile;
    /**
     * Key/value pairs loaded from the property file in onCreate. getSysPropData creates the map
     * lazily, so callers never see null.
     */
    private HashMap<String, String> sysPropData;

    private File gamePropFile;
    private HashMap<String, String> gamePropData;

    // 电源管理
    private PowerManager.WakeLock wakeLock = null;

    /**
     * 构造方法，无法直接初始化该类。
     */
    private AGMController() {
        // Only getInstance calls this, after checking that the current activity implements
        // AGMInteractionListener, so the cast below holds. agmSetting is static: getAGMSetting
        // reuses an existing settings object rather than replacing it.
        super();
        
        // 获取Activity
        agmInteractionListener = (AGMInteractionListener)AGMAdministrator.getActivity();
        
        // 获取系统设定
        agmSetting = getAGMSetting();
    }

    /**
     * 获取该单例对象。
     * @return 单例对象
     */
    public static synchronized AGMController getInstance() {
        // 单例模式
        if (instance == null) {
            // If the activity does not implement the listener, a toast is shown and no instance is
            // stored, so the next call checks again.
            if (!(AGMAdministrator.getActivity() instanceof AGMInteractionListener)) {
                // Error:0002
                AGMDebugUtil.showToast(AGMAdministrator.getActivity(), "ERROR:0002", true, true);
                instance = null;
            } else {
                instance = new AGMController();
            }
        }
        // Returns null whenever the check above failed, so every caller must be prepared for a
        // null result.
        return instance;
    }

    /**
     * 设定系统设定。
     * 
     * <p>如有需求请重写该方法。
     */
    public void initAGMSetting() {

        // 设置日志存储打印
        AGMDebugUtil.setStoreLog(false);
        AGMDebugUtil.setPrintLog(false);

        // 平台库版本
        int libVersion = 3;
        try {
            // Bundle.getInt returns 0 for a missing key, so a present bundle without "lib_version"
            // stores 0. Only an exception, such as a null metaData bundle, falls back to 3.
            libVersion = AGMAdministrator.getApplicationInfo().metaData.getInt("lib_version");
            if (libVersion != 3) {
                getAGMSetting().setLibVersion(libVersion);
            } else {
                getAGMSetting().setLibVersion(libVersion);
            }
        } catch (Exception e) {
            libVersion = 3;
            getAGMSetting().setLibVersion(libVersion);
        }
        AGMDebugUtil.logPrint("lib_version = " + libVersion);

        // 登录模式
        int loginMode = 1;
        try {
            // Only 0 and 1 are stored. Any other value, such as 2, leaves the setting as it was,
            // while the log below still prints the raw 2. An exception forces 1.
            loginMode = AGMAdministrator.getApplicationInfo().metaData.getInt("login_mode");
            if (loginMode == 1) {
                getAGMSetting().setLoginMode(1);
            } else if (loginMode == 0) {
                getAGMSetting().setLoginMode(0);
            }
        } catch (Exception e) {
            getAGMSetting().setLoginMode(1);
        }
        AGMDebugUtil.logPrint("login_mode = " + loginMode);

        // 支付模式
        int payMode = 0;
        try {
            // Same rule as login mode: 0 or 1 are stored, other values leave the setting
            // unchanged, and an exception forces 0.
            payMode = AGMAdministrator.getApplicationInfo().metaData.getInt("pay_mode");
            if (payMode == 1) {
                getAGMSetting().setPayMode(1);
            } else if (payMode == 0) {
                getAGMSetting().setPayMode(0);
            }
        } catch (Exception e) {
            getAGMSetting().setPayMode(0);
        }
        AGMDebugUtil.logPrint("pay_mode = " + payMode);

        // 桌面自动创建快捷方式
        boolean isEnable = false;
        try {
            // Bundle.getBoolean gives false for a missing key, so the shortcut is created only
            // when the meta-data is explicitly true.
            isEnable = AGMAdministrator.getApplicationInfo().metaData.getBoolean("enable_shortcut");
            getAGMSetting().setCreateShortCut(isEnable);
        } catch (Exception e) {
            isEnable = false;
            getAGMSetting().setCreateShortCut(isEnable);
        }
        AGMDebugUtil.logPrint("enable_shortcut = " + isEnable);

        // 游戏类型
        int gameType = 0;
        try {
            gameType = AGMAdministrator.getApplicationInfo().metaData.getInt("game_type");
            // Anything other than 1 collapses to 0. For example, meta-data 2 stores game type 0,
            // while the log shows 2.
            if (gameType == 1) {
                getAGMSetting().setGameType(1);
            } else {
                getAGMSetting().setGameType(0);
            }
        } catch (Exception e) {
            getAGMSetting().setGameType(0);
        }
        AGMDebugUtil.logPrint("game_type = " + gameType);

        // 是否显示标题
        isEnable = true;
        try {
            // The flag is a static on AGMResManager. A missing key in a present bundle yields
            // false, and only an exception, such as a null bundle, yields true.
            isEnable = AGMAdministrator.getApplicationInfo().metaData.getBoolean("enable_pro_title");
            AGMResManager.IS_SHOW_PRO_TITLE = isEnable;
        } catch (Exception e) {
            AGMResManager.IS_SHOW_PRO_TITLE = true;
        }
        AGMDebugUtil.logPrint("enable_pro_title = " + isEnable);

        // 是否显示消息
        isEnable = true;
        try {
            // Same rule as the title flag: a missing key gives false, an exception gives true.
            isEnable = AGMAdministrator.getApplicationInfo().metaData.getBoolean("enable_pro_msg");
            AGMResManager.IS_SHOW_PRO_MSG = isEnable;
        } catch (Exception e) {
            AGMResManager.IS_SHOW_PRO_MSG = true;
        }
        AGMDebugUtil.logPrint("enable_pro_msg = " + isEnable);

        // 使用平台的提供的退出接口
        isEnable = false;
        try {
            // A missing key or an exception both leave the SDK exit method off.
            isEnable = AGMAdministrator.getApplicationInfo().metaData.getBoolean("use_sdk_exit_method");
            getAGMSetting().setUseSDKExitMethod(isEnable);
        } catch (Exception e) {
            isEnable = false;
            getAGMSetting().setUseSDKExitMethod(isEnable);
        }
        AGMDebugUtil.logPrint("use_sdk_exit_method = " + isEnable);
    }

    /**
     * 初始化EGLS平台。
     * @param agmNativeHandler 用于接受native数据的传递接口
     */
    @SuppressWarnings("deprecation")
    public void onCreate(AGMNativeHandler agmNativeHandler) {
        
        // 获取系统配置环境
        String path = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "EGLS";
        // The result of mkdirs is not checked. If the directory cannot be made, the file creation
        // below fails and loading is skipped.
        File file = new File(path);
        if (null != file && !file.exists()) {
            file.mkdirs();
        }
        
        // The property file is created empty when absent, so it always exists as a file for the
        // next run to edit.
        path = file.getAbsolutePath() + File.separator + "egls.prop";
        sysPropFile = new File(path);
        if (null != sysPropFile  && !sysPropFile.exists()) {
            try {
                // An IOException is only printed. The exists/isFile check that follows then skips
                // loading, and the map stays empty.
                sysPropFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        
        if (sysPropFile.exists() && sysPropFile.isFile()) {
            // Fills the same map that getSysPropData returns. The flag checks below read from it.
            AGMFileUtil.loadPropertyFile(sysPropFile, getSysPropData());
        }
        
        // The two debug flags are read only when the file produced at least one entry.
        if (getSysPropData() != null && getSysPropData().size() > 0) {
            try {
                // Boolean.parseBoolean is true only for "true" in any letter case. A missing key
                // gives null, which parses as false. When set, log storing and printing are turned
                // on in Java, and "log" is passed to native.
                boolean isGodModeOn = Boolean.parseBoolean(getSysPropData().get("OpenGodModeForGoodGuy"));
                if (isGodModeOn) {
                    AGMDebugUtil.setStoreLog(true);
                    AGMDebugUtil.setPrintLog(true);
                    
                    DemoGLSurfaceView.setNativeString("log", "true");
                    AGMGlobal.isGodModeForGoodGuy = true;
                } else {
                    AGMGlobal.isGodModeForGoodGuy = false;
                }

                // The second flag also starts AGMWatcherService. onResume, onPause and onDestroy
                // drive AGMFloatManager only while AGMGlobal.isGodModeForRedeemer is true, and
                // onDestroy stops the service again.
                isGodModeOn = Boolean.parseBoolean(getSysPropData().get("OpenGodModeForRedeemer"));
                if (isGodModeOn) {
                    AGMDebugUtil.setStoreLog(true);
                    AGMDebugUtil.setPrintLog(true);
                    
                    DemoGLSurfaceView.setNativeString("log", "true");

                    Intent it = new Intent(AGMAdministrator.getActivity(), AGMWatcherService.class);
                    AGMAdministrator.getActivity().startService(it);
                    
                    AGMGlobal.isGodModeForRedeemer = true;
                } else {
                    AGMGlobal.isGodModeForRedeemer = false;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        AGMDebugUtil.logPrint("[AGMController][onCreate():START]");

        // A null handler skips all remaining setup. The receiver, the observer and the orientation
        // listener are then never registered, and handleMessage only logs an error.
        this.agmNativeHandler = agmNativeHandler;

        if (this.agmNativeHandler != null) {
            // 停止守护进程服务
            if (AGMServiceUtil.isServiceRunning(AGMAdministrator.getActivity(), AGMRestartService.class.getName(), AGMAdministrator.getPackageName())) {
                // restartApp starts AGMRestartService before exiting. The relaunched game stops it
                // here so it does not keep running.
                AGMServiceUtil.stopPollingService(AGMAdministrator.getActivity(), AGMRestartService.class, "com.norlavex.manager.background.AGMRestartService");
            }

            // Android 2.3
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                // Every sensor reading is passed to setOrientation, which may flip between the two
                // landscape orientations.
                OrientationEventListener tempOrientationListener = new OrientationEventListener(AGMAdministrator.getActivity()) {
                    @Override
                    public void onOrientationChanged(int orientation) {
                        AGMController.this.setOrientation(orientation);
                    }
                };

                // Enabled and kept only when the sensor can report orientation, so onDestroy's
                // null check covers devices without one.
                if (tempOrientationListener.canDetectOrientation()) {
                    tempOrientationListener.enable();
                    orientationListener = tempOrientationListener;
                }
            }

            // 加载背景
            agmSetting.setBgImageId(AGMResUtil.getDrawableId(AGMAdministrator.getActivity(), "load_bg"));
            // The window background is looked up by resource name, so the drawable "load_bg" must
            // exist in the app's resources.
            AGMAdministrator.getActivity().getWindow().setBackgroundDrawableResource(agmSetting.getBgImageId());
            AGMDebugUtil.logPrint("[EglsLibController][onCreate():set background image]");

            // 首次启动时添加快捷方式
            if (AGMResManager.getInstance().isFirstStart() && agmSetting.isCreateShortCut() && !AGMSystem.isShortcutInstalled()) {
                // A shortcut is added only on the first start, with enable_shortcut on, and when
                // none is installed yet. All three must hold.
                addShortcutToDesktop();
            }

            // 初始化布局
            AGMViewContainer.getInstance().init();

            // 初始化native数据
            nativeCacheDataInit();

            // 初始化资源管理器
            AGMResManager.getInstance().init();

            // 常亮，禁止亮度变暗
            AGMAdministrator.getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            // 调整声音流
            AGMAdministrator.getActivity().setVolumeControlStream(AudioManager.STREAM_MUSIC);

            // 注册广播
            if (agmControllerReceiver == null) {
                // The null guard keeps the receiver from being registered twice while the activity
                // is alive.
                agmControllerReceiver = new AGMControllerReceiver();

                IntentFilter filter = new IntentFilter();
                // ACTION_BATTERY_CHANGED is a sticky broadcast, so the receiver gets the current
                // battery state as soon as it is registered, and native has a level before any
                // change.
                filter.addAction(Intent.ACTION_BATTERY_CHANGED);
                filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
                AGMAdministrator.getActivity().registerReceiver(agmControllerReceiver, filter);
            }

            // 截屏监控
            agmScreenshotContentObserver = new AGMScreenshotContentObserver(AGMAdministrator.getActivity(), agmScreenshotContentObserverHandler, 1029);
            // The observer is given the static handler and the code 1029, which is the same code
            // that handler checks for in msg.what.
            Uri imageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            // With notifyForDescendants false, only changes reported on the external images URI
            // itself reach the observer.
            AGMAdministrator.getActivity().getContentResolver().registerContentObserver(imageUri, false, agmScreenshotContentObserver);

            AGMDebugUtil.logPrint("[EglsLibController][onCreate():END]");
        }

    }

    /**
     * 恢复EGLS平台。
     */
    public void onResume() {

        AGMDebugUtil.logPrint("[EglsLibController][onResume():START]");

        // The wake lock is touched only when a game view exists. Before the view is created, only
        // native and the observer are resumed.
        if (AGMViewContainer.getInstance().getGameView() != null) {
            AGMViewContainer.getInstance().getGameView().onResume();
            AGMViewContainer.getInstance().getGameView().setFullScreen();
            
            PowerManager pm = (PowerManager)AGMAdministrator.getActivity().getSystemService(Context.POWER_SERVICE);
            if (null == wakeLock) {
                // Created once and reused. FULL_WAKE_LOCK keeps screen and keyboard bright, and
                // ON_AFTER_RELEASE resets the user-activity timer when it is released.
                wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "MyActivity");
            }
            // Wake locks are reference counted by default, so each acquire here needs one release,
            // which onPause supplies.
            wakeLock.acquire();
        }

        AGMNativeManager.nativeResume();

        if (agmScreenshotContentObserver != null) {
            agmScreenshotContentObserver.onResume();
        }

        // The floating manager is resumed only when the redeemer flag was set in onCreate.
        if (AGMGlobal.isGodModeForRedeemer) AGMFloatManager.getInstance().onResume();
        AGMDebugUtil.logPrint("[EglsLibController][onResume():END]");

    }

    /**
     * 暂停EGLS平台。
     */
    public void onPause() {
        AGMDebugUtil.logPrint("[EglsLibController][onPause():START]");
        
        // Steps run in the reverse order of onResume: the lock is released first, then native and
        // the view pause.
        if (null != wakeLock) {
            wakeLock.release();            
        }

        AGMNativeManager.nativePause();
        if (AGMViewContainer.getInstance().getGameView() != null) {
            AGMViewContainer.getInstance().getGameView().onPause();
        }
            
        if (AGMGlobal.isGodModeForRedeemer) AGMFloatManager.getInstance().onPause();
        AGMDebugUtil.logPrint("[EglsLibController][onPause():END]");
    }

    /**
     * 停止EGLS平台。
     */
    public void onStop() {
        AGMDebugUtil.logPrint("[EglsLibController][onStop():START]");

        // The observer is only stopped here. It stays registered with the content resolver until
        // onDestroy.
        if (agmScreenshotContentObserver != null) {
            agmScreenshotContentObserver.onStop();
        }

        AGMDebugUtil.logPrint("[EglsLibController][onStop():END]");
    }

    /**
     * 销毁EGLS平台。
     */
    public void onDestroy() {
        AGMDebugUtil.logPrint("[EglsLibController][onDestroy():START]");

        if (agmControllerReceiver != null) {
            AGMAdministrator.getActivity().unregisterReceiver(agmControllerReceiver);
            // A game activity created again registers a new one.
            agmControllerReceiver = null;
        }

        // Disabling stops sensor callbacks, so setOrientation is not called on a destroyed
        // activity.
        if (orientationListener != null) {
            orientationListener.disable();
            orientationListener = null;
        }

        if (agmScreenshotContentObserver != null) {
            // The field is not cleared. The next onCreate replaces it with a new observer.
            AGMAdministrator.getActivity().getContentResolver().unregisterContentObserver(agmScreenshotContentObserver);
        }

        AGMDebugUtil.logPrint("[EglsLibController][onDestroy():END]");
        
        // Pairs with onCreate: the watcher service started under the redeemer flag is stopped
        // here.
        if (AGMGlobal.isGodModeForRedeemer) {
            AGMFloatManager.getInstance().onDestroy();
            AGMAdministrator.getActivity().stopService(new Intent(AGMAdministrator.getActivity(), AGMWatcherService.class));
        }
    }

    /**
     * 获取EGLS平台游戏协作信息。
     */
    public void onNewIntent() {
        // 获取协作信息
        Intent tIntent = AGMAdministrator.getActivity().getIntent();
        // Reads getIntent(), so the host must call setIntent with the new intent first; otherwise
        // the original launch intent is handled again.
        Uri uri = tIntent.getData();
        AGMDebugUtil.logPrint("[EglsLibController][onNewIntent():uri = " + uri + "]");

        // 如果存在协作信息则调用脚本
        if (uri != null) {
            // The query names the script and the fragment is its argument. For example, a URI
            // ending "?start#42" runs script "start" with "42".
            AGMAdministrator.setResumeData(uri);
            String scriptName = uri.getQuery();
            AGMDebugUtil.logPrint("[EglsLibController][onNewIntent():scriptName = " + scriptName + "]");
            String scriptArg = uri.getFragment();
            AGMDebugUtil.logPrint("[EglsLibController][onNewIntent():scriptArg = " + scriptArg + "]");
            runScripts(scriptName, scriptArg);
        }
    }

    /**
     * 按键按下时执行。
     * @param keyCode
     * @param event
     * @return
     */
    public int onKeyDown(int keyCode, KeyEvent event) {
        // The int result from AGMInputKeyControl is returned unchanged, so the host decides what
        // it means for event handling.
        return AGMInputKeyControl.getInstance().onKeyDown(keyCode, event);
    }

    /**
     * 按键抬起时执行。
     * @param keyCode
     * @param event
     * @return
     */
    public int onKeyUp(int keyCode, KeyEvent event) {
        return AGMInputKeyControl.getInstance().onKeyUp(keyCode, event);
    }

    /**
     * EGLS平台运行脚本。
     * @param scriptsName 脚本名称
     * @param parameter 脚本参数
     */
    public void runScripts(String scriptsName, String parameter) {
        AGMDebugUtil.logPrint("runScripts: " + scriptsName + "   para:" + parameter);
        AGMNativeManager.nativeRunScript(scriptsName, parameter);
    }

    /**
     * EGLS平台运行脚本。
     * @param scriptsName 脚本名称
     * @param dataArray 脚本数据
     */
    public void runScripts(String scriptsName, byte[] dataArray) {
        // Concatenating a byte[] logs the array's identity, not its bytes.
        AGMDebugUtil.logPrint("runScripts: " + scriptsName + "   para:" + dataArray);
        // A null array, such as a failed HTTPS request, is only logged, and no script runs.
        if (null != dataArray) {
            AGMNativeManager.nativeRunScript(scriptsName, dataArray);
        } else {
            AGMDebugUtil.logErrorPrint("EglsLibController:runScripts():" + "dataArray is null");
        }
    }

    /**
     * 根据当前Lib的状态，初始化native脚本。
     */
    public void setLibStatusByScript() {
        AGMDebugUtil.logPrint("setLibStatusByScript():libVersion = " + agmSetting.getLibVersion());
        // Sends the three settings joined by "@". For example, lib 3, login 1 and pay 0 give
        // "integration_lib_set" the argument "3@1@0".
        runScripts("integration_lib_set",
                agmSetting.getLibVersion() + "@" + agmSetting.getLoginMode() + "@" + agmSetting.getPayMode());
    }

    /**
     * 重新运行游戏协作信息。
     */
    public void sendInitData() {
        // 获取协作信息
        Uri myURI = AGMAdministrator.getInitData();
        // Uses the same query-as-script, fragment-as-argument split as onNewIntent, but takes the
        // URI from AGMAdministrator.getInitData and does not store it as resume data.
        AGMDebugUtil.logPrint("sendInitData,myURI=" + myURI);
        // 如果存在协作信息则调用脚本
        if (myURI != null) {
            String scriptName = myURI.getQuery();
            String scriptArg = myURI.getFragment();
            AGMDebugUtil.logPrint("sendInitData,scriptName=" + scriptName + "...scriptArg=" + scriptArg);
            runScripts(scriptName, scriptArg);
        }

    }

    /**
     * HTTPS请求访问
     * @param val
     */
    public void httpsGetData(final String[] val) {

        // Runs on a new thread so the request does not block the caller. The callback script is
        // also invoked from this worker thread.
        new Thread() {

            public void run() {
                // 请求数据
                final int length = val.length;
                // Expected layout: val[1] is "get" or "post", val[2] is the timeout, val[3] is the
                // callback script, val[4] is the index, and val[index+1] is where the URL starts.
                // val[2] and val[4] must be decimal integers.
                final String type = val[1];
                final int timeOut = Integer.parseInt(val[2]);
                final String callbackScriptName = val[3];
                final int index = Integer.parseInt(val[4]);

                String url = val[index + 1];

                AGMDebugUtil.logPrint("httpsGetData():type = " + type);
                AGMDebugUtil.logPrint("httpsGetData():timeOut = " + timeOut);
                AGMDebugUtil.logPrint("httpsGetData():callbackScriptName = " + callbackScriptName);
                AGMDebugUtil.logPrint("httpsGetData():index = " + index);

                // url中含有的"@"被拆分，重新拼接
                if (length > index + 2) {
                    for (int i = index + 1; i < length - 1; i++) {
                        url += "@" + val[i + 1];
                    }
                }

                AGMDebugUtil.logPrint("httpsGetData():url = " + url);

                // Only the exact strings "get" and "post" are handled. Any other type sends no
                // request and runs no callback.
                if (type.equals("get")) {
                    // The response bytes go to the byte[] overload of runScripts, so a null result
                    // is logged and the callback is not run.
                    runScripts(callbackScriptName, AGMHttpsUtil.httpsGetByteArray(timeOut, url));
                } else if (type.equals("post")) {

                    URI uri = URI.create(url);
                    url = uri.getScheme() + "://" + uri.getRawAuthority() + uri.getPath();
                    String queryString = uri.getQuery();
                    AGMDebugUtil.logPrint("httpsGetData():post url = " + url);
                    AGMDebugUtil.logPrint("httpsGetData():post queryString = " + queryString);

                    // 连接查询字符串
                    String[] urlPaires = queryString == null ? new String[0] : queryString.split("&");
                    List<NameValuePair> params = new ArrayList<NameValuePair>();

                    String name = "";
                    String value = "";
                    String[] group = null;
                    for (int i = 0; i < urlPaires.length; ++i) {
                        // "a=b" gives (a, b). "y" and "a=" give an empty value because trailing
                        // empty parts are dropped. "=v" gives an empty name. In "a=b=c", only "b"
                        // is kept as the value.
                        group = urlPaires[i].split("=");
                        if (group.length != 1) {
                            name = group[0];
                            value = group[1];
                        } else {
                            name = group[0];
                            value = "";
                        }
                        params.add(new BasicNameValuePair(name, value));
                        AGMDebugUtil.logPrint("httpsGetData():urlPaires[" + i + "] = {name : " + name
                                + " ; value : " + value + "}");
                    }

                    // 用post方式请求，数据返回到script
                    runScripts(callbackScriptName, AGMHttpsUtil.httpsPostByteArray(timeOut, url, params));
                }
            };
        }.start();
    }

    /**
     * 转成图片
     * @param val
     */
    public void doImageWithPath(final String[] val) {

        // 打印参数
        AGMDebugUtil.logMsgArrayPrint(val);
        
        // val[1]
        int operationType = Integer.parseInt(val[1]);
        // val[2]
        String srcPath = val[2];
        // val[3]
        String dstPath = val[3];
        // val[4]
        int xOffset = Integer.parseInt(val[4]);
        // val[5]
        int yOffset = Integer.parseInt(val[5]);
        // val[6]
        int intentionType = Integer.parseInt(val[6]);
        // val[7]
        String jsonString = val[7];
        
        try {
            // val[1] to val[7] are parsed above, outside the try, so only a JSONException from
            // AGMDrawUtil.doImage is caught here.
            AGMDrawUtil.doImage(AGMAdministrator.getActivity(), operationType, srcPath, dstPath, xOffset, yOffset, intentionType, jsonString);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 系统分享
     * @param cmd
     */
    public void doSysShare(AGMCommander.SystemShareCmd cmd) {

        int shareType = cmd.getShareContentType();  
        String activityTitle = cmd.getSystemDialogTitle();
        String msgTitle = cmd.getShareContentTitle(); 
        String msgText = cmd.getShareContentText();
        String imgPath = cmd.getShareContentImage();
        // The command carries an image path relative to the resource root. For example,
        // "share/a.png" is prefixed with AGMFileUtil.getResRootDir() before sharing.
        imgPath = AGMFileUtil.getResRootDir() + imgPath;

        AGMSystem.share(shareType, activityTitle, msgTitle, msgText, imgPath);

    }

    /**
     * 重启游戏
     */
    public void restartApp() {
        // 开启守护进程
        AGMServiceUtil
                .startRestartService(AGMAdministrator.getActivity(), 1, AGMRestartService.class, "com.norlavex.manager.background.AGMRestartService");
        // 退出
        exitGame();
    }

    /**
     * 播放视频
     * @param msgArr
     */
    public void playVideo(String[] msgArr) {
        // Needs at least three entries: val[1] is the URL or path, val[2] is the integer video
        // type, and the optional val[3] marks remote video.
        if (msgArr.length < 3) {
            AGMDebugUtil.logPrint("the video length is not enough");
        } else {
            boolean isLocalVideo = true;
            if (msgArr.length > 3) {
                // Only the exact string "false" marks a remote URL. Anything else, or a missing
                // val[3], is treated as local and prefixed with the resource root.
                if ("false".equals(msgArr[3].toString())) {
                    isLocalVideo = false;
                }
            }
            String urlStr = "";
            int videoType = 0;
            try {
                urlStr = msgArr[1].toString();
                // A non-integer type logs a message and returns without starting the player.
                videoType = Integer.parseInt(msgArr[2]);
            } catch (Exception e) {
                AGMDebugUtil.logPrint("the video info is not error");
                return;
            }
            Intent it = new Intent(AGMAdministrator.getActivity(), AGMVideoPlayActivity.class);
            if (isLocalVideo) {
                urlStr = AGMFileUtil.getResRootDir() + urlStr;
            }
            it.putExtra("videourl", urlStr);
            it.putExtra("isshowbtn", videoType);
            // Request code 111 identifies this player's result when it comes back to the host
            // activity's onActivityResult.
            AGMAdministrator.getActivity().startActivityForResult(it, 111);
        }
    }

    /**
     * 退出游戏
     */
    public void exitGame() {
        // 通知平台游戏退出
        agmInteractionListener.exitgame();
        // The listener is told first, then rendering stops, then the process ends. A game view
        // must exist here, since getGameView() is used without a check.
        AGMViewContainer.getInstance().getGameView().finishRender();

        // 进程关闭
        System.exit(0);
        android.os.Process.killProcess(0);
    }

    ///////////////////////////////////////////////////////////////////////////////
    // Handler Processes
    ///////////////////////////////////////////////////////////////////////////////

    public void handleMessage(String val) {

        // The string is turned into a command by AGMCommander.create. For example, the receiver
        // below passes MESSAGE_NET_CONN_CHANGE as a decimal string. A null string or handler only
        // logs an error.
        if (val != null && agmNativeHandler != null) {
            agmNativeHandler.handleMessage(AGMCommander.create(val));
        } else {
            AGMDebugUtil.logErrorPrint("agmNativeHandler = null");
        }
    }

    public void getRunningAppInfo(String[] val) {
        // replaceAll("\\s*", "") strips all whitespace before sending, so "com.a b" becomes
        // "com.ab".
        String runningAppInfoStr = AGMBridge.getRunningApkName(AGMAdministrator.getActivity());
        // val[1] names the callback in both game types. Without it, game type 1 uses
        // "game_getRunningApkName" and others use "Platform_getRunningAppCallBack".
        if (agmSetting.getGameType() == 1) {
            if(val != null && val.length > 1){
                runScripts(val[1], "" + runningAppInfoStr.replaceAll("\\s*", ""));
            }else{
                runScripts("game_getRunningApkName", "" + runningAppInfoStr.replaceAll("\\s*", ""));
            }
        } else {
            if (val != null && val.length > 1) {
                runScripts(val[1], "" + runningAppInfoStr.replaceAll("\\s*", ""));
            } else {
                runScripts("Platform_getRunningAppCallBack", runningAppInfoStr.replaceAll("\\s*", ""));
            }
        }

    }

    public void getInstalledAppInfo(String[] val) {
        String installedAppInfoStr = AGMBridge.getInstalledApkName(AGMAdministrator.getActivity(), true);
        // Unlike the running-app call there is no default callback, so without val[1] nothing is
        // sent.
        if (val != null && val.length > 1){
            runScripts(val[1], "" + installedAppInfoStr.replaceAll("\\s*", ""));
        }
    }

    public void getAPKLabelName(String[] val) {
        // val[1] names the callback and val[2] is the package name. The script gets
        // "package@label" with all whitespace removed.
        if (val != null && val.length > 2) {
            String apkLabelName = AGMBridge.getApkLabel(AGMAdministrator.getActivity(), val[2]);
            String paramStr = val[2] + "@" + apkLabelName;
            runScripts(val[1], paramStr.replaceAll("\\s*", ""));
        }
    }
    
    ///////////////////////////////////////////////////////////////////////////////
    // get|set method
    ///////////////////////////////////////////////////////////////////////////////

    /**
     * 获取平台与游戏脚本之间的交互的接口。
     * @return
     */
    public AGMInteractionListener getLibInterface() {
        return agmInteractionListener;
    }

    /**
     * 获取系统设定对象。
     * 
     * @return
     */
    public AGMSetting getAGMSetting() {
        // Created lazily in a static field, so every instance and initAGMSetting share the same
        // settings object.
        if (agmSetting == null) {
            agmSetting = new AGMSetting();
        }
        return agmSetting;
    }

    /**
     * 获取EGLS运行环境配置。
     * @return
     */
    public HashMap<String, String> getSysPropData() {
        // Lazily created so onCreate can pass it to loadPropertyFile before any data exists.
        if (null == sysPropData) {
            sysPropData = new HashMap<String, String>();
        }
        return sysPropData;
    }
    public HashMap<String, String> getGamePropData() {
        if (null == gamePropData) {
            gamePropData = new HashMap<String, String>();
        }
        return gamePropData;
    }
    public File getSysPropFile() {
        return sysPropFile;
    }    
    public File getGamePropFile() {
        return gamePropFile;
    }

    ///////////////////////////////////////////////////////////////////////////////
    // private method
    ///////////////////////////////////////////////////////////////////////////////

    /**
     * 初始化native常量。
     */
    @SuppressWarnings("deprecation")
    private void nativeCacheDataInit() {

        AGMDebugUtil.logPrint("[AGMController][nativeCacheDataInit():START]");

        // Bundle.getString with default null gives null for a missing key. TextUtils.isEmpty below
        // treats that like an empty value.
        String agpVersion = AGMAdministrator.getApplicationInfo().metaData.getString("EGLS_AGP_VERSION", null);
        System.out.println("nativeStringInit():agpVersion = " + agpVersion);

        try {
            // Native logging is switched on when either debug flag was set by onCreate.
            if (AGMGlobal.isGodModeForGoodGuy || AGMGlobal.isGodModeForRedeemer) {
                // Debug日志显示
                DemoGLSurfaceView.setNativeString("log", "true");
            }
            
            // IEMI & Serial & MAC
            if (TextUtils.isEmpty(agpVersion)) {
                DemoGLSurfaceView.setNativeString("macAddress", AGMBridge.getMacAddress(AGMAdministrator.getActivity()));
            } else {
                DemoGLSurfaceView.setNativeString("macAddress", AGMSystem.getSerialNumber() + AGMSystem.getUniqueNumber(AGMAdministrator.getActivity()));
            }
            
            // 系统平台
            DemoGLSurfaceView.setNativeString("platform", AGMBridge.getPlatform());
            // Each value is pushed to native under a fixed key. The log lines call the getters a
            // second time rather than reusing the pushed value.
            AGMDebugUtil.logPrint("nativeCacheDataInit():platform = " + AGMBridge.getPlatform());

            // 系统硬件信息， 型号以及版本等
            DemoGLSurfaceView.setNativeString("platformDevice", AGMBridge.getPlatformDevice());
            AGMDebugUtil.logPrint("nativeCacheDataInit():platformDevice = " + AGMBridge.getPlatformDevice());

            // 系统版本
            DemoGLSurfaceView.setNativeString("platformVersion", AGMBridge.getPlatformVersion());
            AGMDebugUtil.logPrint("nativeCacheDataInit():platformVersion = " + AGMBridge.getPlatformVersion());

            // 设备唯一号码
            DemoGLSurfaceView.setNativeString("uid", AGMSystem.getUniqueNumber(AGMAdministrator.getActivity()));

            // 网络状态
            DemoGLSurfaceView.setNativeString("wifi", AGMBridge.getWifiStateStr(AGMAdministrator.getActivity()));

            // 存储路径
            DemoGLSurfaceView.setNativeString("path", AGMFileUtil.getResRootDir());

            // Serial
            DemoGLSurfaceView.setNativeString("serial", "" + Build.SERIAL);

            // 系统总内存
            DemoGLSurfaceView.setNativeString("platformTotalMemory",
                    "" + AGMSystem.getPlatformTotalMemory(AGMAdministrator.getActivity()));

            // 系统可用内存
            DemoGLSurfaceView.setNativeString("platformAvailableMemory",
                    "" + AGMSystem.getPlatformAvailableMemory(AGMAdministrator.getActivity()));

            // 系统CPU
            DemoGLSurfaceView.setNativeString("platformCPU", AGMSystem.getPlatformCPU());

            // 系统CPU最大频率
            DemoGLSurfaceView.setNativeString("platformCPUMaxFreq", AGMSystem.getPlatformCPUMaxFreq());

            // 系统CPU核心数
            DemoGLSurfaceView.setNativeString("platformCoreNum", "" + AGMSystem.getPlatformCoreNum());

            // 系统GPU最大频率
            DemoGLSurfaceView.setNativeString("platformGPUMaxFreq", "" + AGMSystem.getPlatformGPUMaxFreq());

            // Reached only if every push succeeded. An exception stops the remaining pushes, shows
            // the toast, and leaves keys already set in place.
            AGMDebugUtil.logPrint("[EglsLibController][nativeStringInit():init ok]");
        } catch (Exception e) {
            // Error:0003
            AGMDebugUtil.showToast(AGMAdministrator.getActivity(), "ERROR:0003", true, true);
            e.printStackTrace();
        }

        AGMDebugUtil.logPrint("[AGMController][nativeCacheDataInit():END]");
    }

    /**
     * 横屏方向的更换。
     * @param rotation
     */
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    private void setOrientation(int rotation) {
        // Flips only between the two landscape orientations. Readings are in degrees, 0 to 359, or
        // -1 when unknown. Landscape with a reading of 95 switches to reverse landscape, and
        // reverse landscape with 270 switches back. A reading such as 180, or any portrait
        // request, changes nothing.
        if (AGMAdministrator.getActivity().getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            if (rotation >= 70 && rotation <= 110) {
                AGMAdministrator.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
            }
        } else if (AGMAdministrator.getActivity().getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE) {
            if (rotation >= 250 && rotation <= 290) {
                AGMAdministrator.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
        }
    }

    /**
     * 添加快捷方式到桌面。
     */
    private void addShortcutToDesktop() {
        // 创建桌面Shortcut
        Intent shortcut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");

        // 快捷方式名称
        shortcut.putExtra("duplicate", false);
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, AGMAdministrator.getAppName());
        Parcelable icon = Intent.ShortcutIconResource.fromContext(AGMAdministrator.getActivity(), R.drawable.icon);
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon);

        // The shortcut relaunches the current activity class with the MAIN action and LAUNCHER
        // category, as the launcher icon would.
        Intent mainIntent = new Intent(AGMAdministrator.getActivity(), AGMAdministrator.getActivity().getClass());
        mainIntent.setAction(Intent.ACTION_MAIN);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        // The shortcut name is the app name, and the icon resource is bound to the activity's
        // package.
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, mainIntent);

        // 发送广播
        AGMAdministrator.getActivity().sendBroadcast(shortcut);
    }

    ///////////////////////////////////////////////////////////////////////////////
    // Classes
    ///////////////////////////////////////////////////////////////////////////////

    /**
     * 系统广播，主要实现监控电量和网络两个内容。
     */
    private class AGMControllerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles the two actions registered in onCreate and ignores anything else.
            if (intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)) {
                int rawlevel = intent.getIntExtra("level", -1);
                int scale = intent.getIntExtra("scale", -1);
                int level = -1;
                if (rawlevel >= 0 && scale > 0) {
                    // Converts to a percentage. For example, raw 45 with scale 50 gives 90.
                    // Missing or invalid extras leave -1.
                    level = (rawlevel * 100) / scale;
                }
                int status = intent.getIntExtra("status", BatteryManager.BATTERY_STATUS_UNKNOWN);

                // While charging, native receives the word "charging" instead of a number.
                if (status == BatteryManager.BATTERY_STATUS_CHARGING) {
                    DemoGLSurfaceView.setNativeString("batteryLevel", "charging");
                } else {
                    DemoGLSurfaceView.setNativeString("batteryLevel", level + "");
                }
            } else if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                // A connectivity change is sent to the native handler as its message code in
                // string form.
                AGMController.this.handleMessage(AGMNativeHandler.MESSAGE_NET_CONN_CHANGE + "");
            }
        }

    }

    ///////////////////////////////////////////////////////////////////////////////
    // Handlers
    ///////////////////////////////////////////////////////////////////////////////

    private static Handler agmScreenshotContentObserverHandler = new Handler() {
        // The no-argument Handler binds to the Looper of the thread that loads this class, so the
        // class must first be loaded on a thread with a Looper, such as the main thread.
        public void handleMessage(Message msg) {
            if (msg.what == 1029) {
                String data = "null";

                // Without a media object, the literal string "null" is sent as the data.
                if (msg.obj != null) {
                    AGMMedia agmMedia = (AGMMedia)msg.obj;
                    data = agmMedia.getData();
                    AGMDebugUtil.logPrint("AGMMedia.getData() = " + data);
                    AGMDebugUtil.logPrint("AGMMedia.getDisplayName() = " + agmMedia.getDisplayName());
                    AGMDebugUtil.logPrint("AGMMedia.getDateAdded() = " + agmMedia.getDateAdded());
                    AGMDebugUtil.logPrint("AGMMedia.getId() = " + agmMedia.getId());
                    AGMDebugUtil.logPrint("AGMMedia.getMineTyp() = " + agmMedia.getMineTyp());
                }

                // The parameter is the Screenshot operation code's string, a "|", then the media
                // data path or "null".
                String parameter = AGMGlobal.AGMOperationCode.Screenshot.toString() + "|" + data;

                // getInstance returns the existing instance here, and the result is sent to the
                // native script "Device_operation_callback".
                AGMController.getInstance().runScripts("Device_operation_callback", parameter);
            }
        }
    };

}
