/*
 * Holds the game Activity and facts about it in static fields, and runs the Android 6.0+
 * storage-permission flow. init must come first: it stores the Activity with its launch Uri,
 * package name, ApplicationInfo and label. It then either requests WRITE_EXTERNAL_STORAGE, when
 * setNeedCheckPermission(true) was called earlier and the device is at M or later, or reports
 * PERMISSION_GRANTED to the callback at once. The Activity forwards its onResume and
 * onRequestPermissionsResult to this class. A denial shows a dialog and sets isRefuseOpen, after
 * which each onResume rereads the permission until a grant dismisses the dialog and fires the
 * callback.
 */
package com.norlavex.manager.components;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import com.norlavex.manager.interfaces.OnAGMRuntimePermissionCheckCallback;
import com.norlavex.manager.utils.AGMDebugUtil;
import com.norlavex.manager.utils.AGMDialogUtil;
import com.norlavex.manager.utils.AGMFileUtil;
import com.norlavex.manager.utils.AGMStringUtil;

public class AGMAdministrator {
    /**
     * Passed to requestPermissions, matched in onRequestPermissionsResult, and given as the first
     * argument of every callback.
     */
    public static final int REQUEST_CODE_WRITE_EXTERNAL_STORAGE = 1001;

    // 游戏Activity
    private static Activity gameActivity = null;
    // 游戏应用包名
    private static String gamePackageName = null;
    // 游戏应用Application信息
    private static ApplicationInfo gameApplicationInfo = null;
    // 游戏应用名
    private static String gameAppName = null;
    // 是否拒绝开启保存相关权限
    private static boolean isRefuseOpen = false;
    // 是否需要Android6.0逻辑
    private static boolean isNeedCheckPermission = false;
    // -1表示默认或未允许开启存储权限，0表示已允许开启存储权限
    private static int PERMISSION_STATUS_WRITE_EXTERNAL_STORAGE = PackageManager.PERMISSION_DENIED;
    // Android6.0回调
    private static OnAGMRuntimePermissionCheckCallback onRuntimePermissionCheckCallback = null;
    // 游戏初始数据
    private static Uri gameInitData = null;
    // 游戏恢复时传入的数据
    private static Uri gameResumeData = null;

    /**
     * 初始化，并按需进行权限检测
     * @param activity	游戏Activity
     * @param callback	回调接口
     */
    public static void init(Activity activity, OnAGMRuntimePermissionCheckCallback callback) {
        AGMDebugUtil.logPrint("[EGLSGame][init():START]");
        if (activity != null) {
            onRuntimePermissionCheckCallback = callback;
            gameActivity = activity;
            Intent intent = gameActivity.getIntent();
            // The launch Uri, if any, is kept for getInitData.
            gameInitData = intent.getData();
            gamePackageName = gameActivity.getPackageName();
            try {
                // GET_META_DATA makes the stored ApplicationInfo carry the manifest meta-data for
                // later getApplicationInfo callers.
                gameApplicationInfo = gameActivity.getPackageManager().getApplicationInfo(gamePackageName, PackageManager.GET_META_DATA);
                if (gameApplicationInfo != null) {
                    gameAppName = gameActivity.getPackageManager().getApplicationLabel(gameApplicationInfo).toString();
                }
            } catch (PackageManager.NameNotFoundException e) {
                // On failure a toast shows the error code, and the app name stays null.
                AGMDebugUtil.showToast(gameActivity, "ERROR:0001", true, true);
                e.printStackTrace();
            }
            // 根据这个值决定是否要走Android6.0的流程
            if (isNeedCheckPermission && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Checked again for each game activity: one created again in the same process
                // gets the callback as well.
                PERMISSION_STATUS_WRITE_EXTERNAL_STORAGE = PackageManager.PERMISSION_DENIED;
                checkPermission(true);
            } else if (onRuntimePermissionCheckCallback != null) {
                // Below Android 6.0, or with checking off, the callback is told GRANTED right away
                // without asking the system.
                onRuntimePermissionCheckCallback.onCheckResult(REQUEST_CODE_WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
            }
            AGMDebugUtil.logPrint("[EGLSGame][Init():END]");
        }
    }

    /**
     * 设置是否需要权限检测
     * @param isNeedCheck	true 表示需要，false表示不需要
     */
    public static void setNeedCheckPermission(boolean isNeedCheck) {
        // Must be set before init to affect its check; onResume reads it too.
        isNeedCheckPermission = isNeedCheck;
    }

    /**
     * 记录传入的uri
     * @param data	传入的uri
     */
    public static void setResumeData(Uri data) {
        gameResumeData = data;
    }

    /**
     * 获取记录的uri
     * @return	记录的uri
     */
    public Uri getResumeData() {
        return gameResumeData;
    }

    /**
     * 获取游戏Activity
     * @return	游戏Activity
     */
    public static Activity getActivity() {
        return gameActivity;
    }

    /**
     * 设置游戏包名，将会覆盖掉原有的数据
     * @param packageName		游戏包名
     */
    public static void setPackageName(String packageName) {
        AGMDebugUtil.logPrint("setPackageName:"+packageName);
        // 当包名发生变化的时候就清空以前的Res根目录
        if (packageName != null && !packageName.equalsIgnoreCase(gamePackageName)) {
            // The comparison ignores case. A null name never clears the res root dir, but it still resets
            // the stored name, which getPackageName then refills from the Activity.
            AGMFileUtil.clearResRootDir();
        }
        gamePackageName = packageName;
    }

    /**
     * 获取游戏包名
     * @return	游戏包名
     */
    public static String getPackageName() {
        // The fallback needs a known Activity; before init this returns whatever setPackageName
        // stored, possibly null.
        if (AGMStringUtil.isStringBlank(gamePackageName) && gameActivity != null) {
            gamePackageName = gameActivity.getPackageName();
        }
        return gamePackageName;
    }

    /**
     * 获取游戏名称
     * @return	游戏名称
     */
    public static String getAppName() {
        return gameAppName;
    }

    /**
     * 获取初始化数据
     * @return	初始化数据
     */
    public static Uri getInitData() {
        return gameInitData;
    }

    /**
     * 获取当前ApplicationInfo
     * @return	当前ApplicationInfo
     */
    public static ApplicationInfo getApplicationInfo() {
        if (gameApplicationInfo == null && gameActivity != null) {
            try {
                // Retried here when init's lookup failed, using the stored package name; a second
                // failure returns null.
                gameApplicationInfo = gameActivity.getPackageManager().getApplicationInfo(gamePackageName, PackageManager.GET_META_DATA);
                return gameApplicationInfo;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return gameApplicationInfo;
    }

    /**
     * 检测Android6.0存储权限
     * @param isNeedRequest		true 表示需要弹出Android6.0权限提醒界面
     */
    private static void checkPermission(boolean isNeedRequest) {
        // 小于0表示尚未允许开启存储权限
        if (PERMISSION_STATUS_WRITE_EXTERNAL_STORAGE < 0) {
            // checkSelfPermission gives GRANTED (0) or DENIED (-1); because of the < 0 guard
            // above, once access is granted later calls only print.
            PERMISSION_STATUS_WRITE_EXTERNAL_STORAGE = gameActivity.checkSelfPermission(
                    "android.permission.WRITE_EXTERNAL_STORAGE");
            // 表示需要弹框，未允许开启存储权限
            if (isNeedRequest && PERMISSION_STATUS_WRITE_EXTERNAL_STORAGE != PackageManager.PERMISSION_GRANTED) {
                // The answer arrives asynchronously, so the Activity must forward its
                // onRequestPermissionsResult here.
                gameActivity.requestPermissions(new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"},
                        REQUEST_CODE_WRITE_EXTERNAL_STORAGE);
            }
            // 表示已允许开启存储权限
            else if (PERMISSION_STATUS_WRITE_EXTERNAL_STORAGE == PackageManager.PERMISSION_GRANTED) {
                // 隐藏EGLS对话框
                if (AGMDialogUtil.getEGLSDialog() != null) {
                    // Any dialog AGMDialogUtil still holds is dismissed before the callback runs.
                    AGMDialogUtil.getEGLSDialog().dismiss();
                }
                // 执行游戏内回调
                if (onRuntimePermissionCheckCallback != null) {
                    onRuntimePermissionCheckCallback.onCheckResult(REQUEST_CODE_WRITE_EXTERNAL_STORAGE,
                            PERMISSION_STATUS_WRITE_EXTERNAL_STORAGE);
                }
            }
        }
        System.out.println("PERMISSION_STATUS_WRITE_EXTERNAL_STORAGE = "
                + PERMISSION_STATUS_WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Activity onResume时执行Android6.0权限检测
     */
    public static void onResume() {
        // Android6.0
        if (isNeedCheckPermission && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // 被拒绝开启存储权限
            if (isRefuseOpen
                    && PERMISSION_STATUS_WRITE_EXTERNAL_STORAGE != PackageManager.PERMISSION_GRANTED) {
                // With false, this only rereads the status, so a grant made in the settings app is
                // picked up on return without prompting again.
                checkPermission(false);
            }
        }
    }

    /**
     * Activity onRequestPermissionsResult执行
     */
    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_WRITE_EXTERNAL_STORAGE: {
                // 用户拒绝系统申请的相关存储权限
                if (grantResults.length <= 0
                        || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    // Makes each later onResume recheck the permission.
                    isRefuseOpen = true;
                    String title = "提示";
                    String message = "抱歉，由於您拒絕開啟存儲相關權限，導致遊戲數據無法正常初始化。為了不影響您正常遊戲，請在您的應用管理中開啟該權限（開啟后返回遊戲即可）。";
                    String okString = "權限設置";
                    String cancelString = "退出遊戲";
                    AGMDialogUtil.showDialog(gameActivity, title, message, okString,
                            new AGMDialogUtil.EglsDialogCallBack() {
                        @Override
                        public void dialogCallBack(DialogInterface dialog, int which) {
                            Intent intent = new Intent( Intent.ACTION_MAIN );
                            // Opens the system settings app's application list by explicit
                            // component name.
                            intent.setClassName("com.android.settings", "com.android.settings.ManageApplications");
                            gameActivity.startActivity(intent);
                        }
                    }, cancelString, new AGMDialogUtil.EglsDialogCallBack() {
                        @Override
                        public void dialogCallBack(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // Cancel ends the game: the Activity finishes and the process exits.
                            gameActivity.finish();
                            System.exit(0);
                        }
                    });
                }
                // 用户允许系统申请的相关存储权限
                else {
                    isRefuseOpen = false;
                    // Recorded as granted, so onResume and checkPermission skip further checks.
                    PERMISSION_STATUS_WRITE_EXTERNAL_STORAGE = PackageManager.PERMISSION_GRANTED;
                    // 执行游戏内回调
                    if (onRuntimePermissionCheckCallback != null) {
                        onRuntimePermissionCheckCallback.onCheckResult(requestCode,
                                PERMISSION_STATUS_WRITE_EXTERNAL_STORAGE);
                    }
                }
            }
            break;

            default:
                break;
        }
    }
}
