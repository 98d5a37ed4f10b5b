package com.norlavex.manager.components;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.norlavex.manager.utils.AGMFileUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Locale;

/**
 * Device facts handed to the engine as native strings, and the system share.
 */
public class AGMSystem {
    /** Share types: 0 text, 1 image. */
    public static final int SHARE_TYPE_IMAGE = 1;

    /** The current locale as "language_COUNTRY", e.g. "zh_CN". */
    @SuppressWarnings("deprecation")
    public static String getLanguageType(Context context) {
        Locale locale = context.getResources().getConfiguration().locale;
        return locale.getLanguage() + "_" + locale.getCountry();
    }

    /** Total memory in MB. */
    public static long getPlatformTotalMemory(Context context) {
        return getMemoryInfo(context).totalMem / 1024 / 1024;
    }

    /** Available memory in MB. */
    public static long getPlatformAvailableMemory(Context context) {
        return getMemoryInfo(context).availMem / 1024 / 1024;
    }

    /** The "Hardware" line of /proc/cpuinfo, else the board's hardware name. */
    public static String getPlatformCPU() {
        String line = readLine("/proc/cpuinfo", "Hardware");
        if (line != null && line.indexOf(':') > 0) {
            return line.substring(line.indexOf(':') + 1).trim();
        }
        return Build.HARDWARE;
    }

    /** The highest CPU frequency in kHz, "0" when the system does not tell. */
    public static String getPlatformCPUMaxFreq() {
        return readValue("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq");
    }

    public static int getPlatformCoreNum() {
        return Runtime.getRuntime().availableProcessors();
    }

    /** The highest GPU clock in Hz (Adreno), "0" when the system does not tell. */
    public static String getPlatformGPUMaxFreq() {
        return readValue("/sys/class/kgsl/kgsl-3d0/max_gpuclk");
    }

    @SuppressWarnings("deprecation")
    public static String getSerialNumber() {
        return Build.SERIAL;
    }

    /** The device's ANDROID_ID. */
    public static String getUniqueNumber(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    @SuppressWarnings("deprecation")
    public static String[] getSupportedABIS() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return Build.SUPPORTED_ABIS;
        }
        return new String[] {Build.CPU_ABI, Build.CPU_ABI2};
    }

    /**
     * The desktop shortcut is added on the first run, so it counts as installed once the app has
     * run before. The first call records the run.
     */
    public static boolean isShortcutInstalled() {
        return !AGMFileUtil.isFirstRun(AGMAdministrator.getActivity());
    }

    /**
     * Shares through the system chooser. An image share whose file does not exist falls back to
     * text.
     */
    public static void share(int shareType, String activityTitle, String msgTitle, String msgText, String imgPath) {
        Activity activity = AGMAdministrator.getActivity();
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_SUBJECT, msgTitle);
        intent.putExtra(Intent.EXTRA_TEXT, msgText);
        File image = new File(imgPath);
        if (shareType == SHARE_TYPE_IMAGE && image.isFile()) {
            intent.setType("image/*");
            intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(image));
        } else {
            intent.setType("text/plain");
        }
        activity.startActivity(Intent.createChooser(intent, activityTitle));
    }

    private static ActivityManager.MemoryInfo getMemoryInfo(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(info);
        return info;
    }

    private static String readValue(String path) {
        String line = readLine(path, "");
        return line == null || line.trim().length() == 0 ? "0" : line.trim();
    }

    /** The first line of the file starting with prefix, or null. */
    private static String readLine(String path, String prefix) {
        try {
            BufferedReader reader = new BufferedReader(new FileReader(path));
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    if (line.startsWith(prefix)) {
                        return line;
                    }
                }
            } finally {
                reader.close();
            }
        } catch (IOException e) {
            // not readable on this device
        }
        return null;
    }
}
