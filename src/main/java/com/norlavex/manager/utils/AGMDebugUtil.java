/*
 * Routes logging in two ways. Logcat output goes through logPrint, logErrorPrint and
 * logMsgArrayPrint, which do nothing unless setPrintLog(true) has been called, and each sets TAG
 * to the libsnsgame tag before writing. File logging goes through writeLogToFile, which stamps
 * each message with the time and writes it to the path AGMFileUtil.getResRootPath gives,
 * overwriting once the file passes one million bytes. storeDebugLog writes only when
 * setStoreLog(true) is on, whereas storePaymentState writes its payment record regardless and also
 * forwards it to a native script callback. Both switches start off.
 */
package com.norlavex.manager.utils;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

import com.norlavex.manager.natives.AGMNativeManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class AGMDebugUtil {
    public static String TAG_STRING_EGLSLIB = "eglslib";
    public static String TAG_STRING_LIBSNSGAME = "libsnsgame";
    public static String TAG = null;
    public static final String ERROR_0001 = "ERROR:0001";
    public static final String ERROR_0002 = "ERROR:0002";
    public static final String ERROR_0003 = "ERROR:0003";
    public static final String ERROR_0004 = "ERROR:0004";

    public static final String ERROR_0005 = "ERROR:0005";
    public static final String ERROR_0006 = "ERROR:0006";

    public static final String ERROR_0007 = "ERROR:0007";
    public static final String ERROR_0008 = "ERROR:0008";
    public static final String ERROR_0009 = "ERROR:0009";

    public static final String ERROR_0010 = "ERROR:0010";

    public static final String ERROR_0011 = "ERROR:0011";
    public static final String ERROR_0012 = "ERROR:0012";
    public static final String ERROR_0013 = "ERROR:0013";

    public static final String ERROR_0014 = "ERROR:0014";

    public static final String ERROR_0015 = "ERROR:0015";
    public static final String ERROR_0016 = "ERROR:0016";
    public static final String ERROR_0017 = "ERROR:0017";
    public static final String ERROR_0018 = "ERROR:0018";
    public static final String ERROR_0019 = "ERROR:0019";
    public static final String ERROR_0020 = "ERROR:0020";

    public static void logLine(int priority, String msg) {
        Log.println(priority, TAG, msg);
    }

    /**
     * Posts to the UI thread, so it can be called from any thread; the error log line is printed
     * only when print logging is switched on.
     */
    public static void showToast(final Activity activity, final String content,
            final boolean isNeedPrintLog, final boolean isNeedRecord) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, content, Toast.LENGTH_SHORT).show();

                if (isNeedPrintLog) {
                    logErrorPrint(content);
                }
            }
        });
    }

    private static boolean isStoreLogOpen = false;
    private static boolean isPrintLogOpen = false;

    public static void logPrint(String log) {
        if (isPrintLogOpen) {
            setTag();

            Log.d(TAG, log);
        }
    }

    public static void logErrorPrint(String log) {
        if (isPrintLogOpen) {
            setTag();

            Log.e(TAG, log);
        }
    }

    public static void logMsgArrayPrint(String[] msgArr) {
        // A null or empty array prints nothing; otherwise each element is printed with its index,
        // e.g. "msgArr[0] = ...".
        if (isPrintLogOpen && (msgArr != null && msgArr.length > 0)) {
            setTag();

            for (int i = 0; i < msgArr.length; i++) {
                Log.v(TAG, "msgArr[" + i + "] = " + msgArr[i]);
            }
        }
    }

    public static void storeDebugLog(String msg) {
        if (isStoreLogOpen) {
            writeLogToFile("debuglog.txt", msg);
        }
    }

    /**
     * Requires channel, state and orderid to be non-blank, otherwise nothing happens. Example:
     * channel "gp", state "ok", orderid "42" and extMsg null give "Channel:gp|State:ok|OrderId:42"
     * in paymentlog.txt, and "Channel:gp|State:ok|OrderId:42|null" for the debug log and the
     * script.
     */
    public static void storePaymentState(String channel, String state, String orderid, String extMsg) {
        if (!AGMStringUtil.isStringBlank(channel)
                && !AGMStringUtil.isStringBlank(state)
                && !AGMStringUtil.isStringBlank(orderid)) {

            String storeMsg = "Channel:" + channel + '|' + "State:" + state + '|' + "OrderId:" + orderid;
            String detailMsg = storeMsg + '|' + extMsg;

            // The payment file is written regardless of the store-log switch; only the detailed
            // copy below depends on it.
            writeLogToFile("paymentlog.txt", storeMsg);

            storeDebugLog(detailMsg);

            // Reaches the script only if AGMNativeManager has been told the library is loaded.
            AGMNativeManager.nativeRunScript("Channel_logChargeState_callback", detailMsg);
        }
    }

    public static void setPrintLog(boolean isOpen) {
        isPrintLogOpen = isOpen;
    }

    public static void setStoreLog(boolean isOpen) {
        isStoreLogOpen = isOpen;
    }

    public static boolean getLogIsOpen() {
        return isPrintLogOpen;
    }

    private static void writeLogToFile(String fileName, String msg) {
        // Logged before the blank check, so a blank message still produces this line when printing
        // is on.
        logPrint("writeLogToFile:" + msg);

        try {
            if (!AGMStringUtil.isStringBlank(msg) && !AGMStringUtil.isStringBlank(fileName)) {
                String storeStr = addTimeInfoStr(msg);

                String absoluteFilePath = AGMFileUtil.getResRootPath(fileName);
                byte[] storeByte = storeStr.getBytes("utf-8");
                // For example, a file at 1,200,000 bytes is overwritten with this single entry,
                // while one at 999,999 bytes gets the entry appended.
                long fileSize = AGMFileUtil.getFileSize(absoluteFilePath);

                AGMDebugUtil.logPrint(fileName + " file size:" + fileSize);

                // Overwrite once the file grows too large, otherwise append
                if (fileSize > 1000000) {
                    AGMFileUtil.writeDataToFile(absoluteFilePath, storeByte, false, false);
                } else {
                    AGMFileUtil.writeDataToFile(absoluteFilePath, storeByte, true, false);
                }
            }
        } catch (Exception e) {
            // Failures in encoding, sizing or writing are swallowed here, so logging never
            // interrupts the caller.
            e.printStackTrace();
        }
    }

    /**
     * Returns an empty string for a blank message, otherwise "Time:" plus a yyyy-MM-dd-HH-mm-ss
     * timestamp, a '|', the message and CRLF. Locale.US keeps the digits ASCII whatever the device
     * locale.
     */
    private static String addTimeInfoStr(String msg) {
        String printStr = "";

        if (!AGMStringUtil.isStringBlank(msg)) {
            Date date = new Date(System.currentTimeMillis());
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss",
                    Locale.US);
            String timeStr = dateFormat.format(date);

            printStr = "Time:" + timeStr + '|' + msg + "\r\n";
        }

        return printStr;
    }

    private static void setTag() {
        TAG = TAG_STRING_LIBSNSGAME;
    }
}
