/*
 * Answers the engine's questions about the device and starts system activities, each through a
 * static method with no shared state. App lists come from ActivityManager or PackageManager; they
 * are collected into a LinkedHashSet so a repeated label appears once, in first-seen order, and
 * then joined with the separator. Network facts come from WifiManager and ConnectivityManager.
 * openURL and updateApk start an activity from AGMAdministrator's current Activity.
 */
package com.norlavex.manager.components;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.TextUtils;

import com.norlavex.manager.utils.AGMDebugUtil;
import com.norlavex.manager.utils.AGMFileUtil;

import java.io.File;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * System information and actions the engine asks for. App lists are labels joined with "|".
 */
public class AGMBridge {
    /**
     * The separator goes only between labels, so one app gives its bare label and no apps give "".
     */
    private static final String LIST_SEPARATOR = "|";

    /** Labels of the apps with a running process. */
    public static String getRunningApkName(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        // A process can list several packages and a package can appear in several processes, so
        // the set drops repeated labels while keeping the order they were first seen in.
        Set<String> labels = new LinkedHashSet<String>();
        // getRunningAppProcesses may return null; the result is then an empty list.
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                if (process.pkgList == null) {
                    continue;
                }
                for (String packageName : process.pkgList) {
                    labels.add(getApkLabel(context, packageName));
                }
            }
        }
        // getApkLabel gives "" for a package it cannot find, so removing it keeps empty entries
        // such as "a||b" out of the joined list.
        labels.remove("");
        return TextUtils.join(LIST_SEPARATOR, labels);
    }

    /**
     * Labels of the installed apps.
     * @param isWithoutSystemApp true leaves out the system's own apps
     */
    public static String getInstalledApkName(Context context, boolean isWithoutSystemApp) {
        PackageManager pm = context.getPackageManager();
        Set<String> labels = new LinkedHashSet<String>();
        for (PackageInfo info : pm.getInstalledPackages(0)) {
            ApplicationInfo app = info.applicationInfo;
            // Packages without applicationInfo are skipped. The FLAG_SYSTEM test applies only when
            // the caller asked to leave system apps out.
            if (app == null || (isWithoutSystemApp && (app.flags & ApplicationInfo.FLAG_SYSTEM) != 0)) {
                continue;
            }
            // Two different apps with the same label appear once because of the set.
            labels.add(pm.getApplicationLabel(app).toString());
        }
        return TextUtils.join(LIST_SEPARATOR, labels);
    }

    /** The label of an installed package, "" when it is not installed. */
    public static String getApkLabel(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        try {
            // Flags 0 asks for no extra metadata, since only the label is needed.
            return pm.getApplicationLabel(pm.getApplicationInfo(packageName, 0)).toString();
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    @SuppressWarnings("deprecation")
    public static String getMacAddress(Context context) {
        // The value stays null if the Wi-Fi service or its connection info is missing, or if any
        // call throws, and the method then returns "" rather than null.
        String mac = null;
        try {
            WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wm.getConnectionInfo();
            if (info != null) {
                mac = info.getMacAddress();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mac == null ? "" : mac;
    }

    public static String getPlatform() {
        return "android";
    }

    /** Maker and model, e.g. "Google Pixel 7". */
    public static String getPlatformDevice() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    public static String getPlatformVersion() {
        return Build.VERSION.RELEASE;
    }

    /** The active network as "wifi", "mobile" or "none". */
    @SuppressWarnings("deprecation")
    public static String getWifiStateStr(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // No active network, or one that is not yet connected, counts as "none".
        if (info == null || !info.isConnected()) {
            return "none";
        }
        // Only TYPE_WIFI maps to "wifi"; every other connected type, Ethernet included, is
        // reported as "mobile".
        return info.getType() == ConnectivityManager.TYPE_WIFI ? "wifi" : "mobile";
    }

    public static void openURL(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        AGMAdministrator.getActivity().startActivity(intent);
    }

    /**
     * Opens the system installer for a downloaded APK.
     * @param apkPath path under the res root, e.g. "update/game.apk"
     */
    public static void updateApk(String apkPath) {
        // The path is resolved against the res root by AGMFileUtil, so "update/game.apk" names a
        // file under that root.
        File apk = new File(AGMFileUtil.getResRootPath(apkPath));
        // A missing file, or a directory at that path, is only logged, and no installer is
        // started.
        if (!apk.isFile()) {
            AGMDebugUtil.logErrorPrint("updateApk():no apk at " + apk.getAbsolutePath());
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The package-archive MIME type is what routes this intent to the system installer.
        intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        AGMAdministrator.getActivity().startActivity(intent);
    }
}
