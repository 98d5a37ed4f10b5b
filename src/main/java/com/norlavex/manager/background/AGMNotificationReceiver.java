/*
 * Starts or stops the periodic AGMNotificationService based on the stored config. After boot,
 * onReceive starts polling and checks pending local notifications. openNotifyService and
 * closeNotifyService store a new notify flag before starting or stopping the service. Every entry
 * point sets the package name on AGMAdministrator before creating the AGMPropConfig it reads.
 */
package com.norlavex.manager.background;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.norlavex.manager.bean.AGMPropConfig;
import com.norlavex.manager.components.AGMAdministrator;
import com.norlavex.manager.utils.AGMDebugUtil;
import com.norlavex.manager.utils.AGMServiceUtil;
import com.norlavex.manager.utils.AGMStringUtil;

public class AGMNotificationReceiver extends BroadcastReceiver {
    static final String OPEN_PHONE_ACTION = Intent.ACTION_BOOT_COMPLETED;

    @Override // android.content.BroadcastReceiver
    public void onReceive(Context context, Intent intent) {
        AGMDebugUtil.logPrint("EglsNotificationReceiver onReceive");
        // Only the boot-completed broadcast is acted on; any other action is just logged.
        if (intent.getAction().equals(OPEN_PHONE_ACTION)) {
            startEglsNotifyService(context);
            AGMServiceUtil.checkLocalNotify(context);
            return;
        }
        AGMDebugUtil.logPrint("receive eglsservice without action BOOT_COMPLETED");
    }

    public static void startEglsNotifyService(Context context) {
        AGMAdministrator.setPackageName(context.getPackageName());
        AGMPropConfig prop = AGMPropConfig.Create();
        // Config values are turned into text with + "", so polling is enabled only when the flag's
        // text is exactly true.
        String notifyFlag = prop.getNotifyFlag() + "";
        String notifyType = prop.getNotifyType() + "";
        String notifyInterval = prop.getNotifyInterval() + "";
        AGMDebugUtil.logPrint("notifyFlag:" + notifyFlag + "  notifyType:" + notifyType + "  notifyInterval:" + notifyInterval);
        if ("true".equals(notifyFlag)) {
            // A blank type defaults to 1 and is written back to the config. Any type other than 1
            // starts nothing.
            if (AGMStringUtil.isStringBlank(notifyType)) {
                notifyType = "1";
                prop.setNotifyType(notifyType);
            }
            if ("1".equals(notifyType)) {
                if (AGMStringUtil.isStringBlank(notifyInterval)) {
                    notifyInterval = "10";
                    prop.setNotifyInterval(notifyInterval);
                }
                // An interval that fails to parse keeps this default of 10.
                int intervalTime = 10;
                try {
                    intervalTime = Integer.parseInt(notifyInterval);
                } catch (Exception e) {
                }
                // A zero or negative interval turns polling off: a running service is stopped, and
                // otherwise nothing happens.
                if (intervalTime <= 0) {
                    if (AGMServiceUtil.isServiceRunning(context, AGMNotificationService.class.getName(), context.getPackageName())) {
                        AGMServiceUtil.stopPollingService(context, AGMNotificationService.class, AGMNotificationService.ACTION);
                        return;
                    }
                    return;
                }
                // The interval is multiplied by 60, so the default of 10 passes 600.
                AGMServiceUtil.startPollingService(context, intervalTime * 60, AGMNotificationService.class, AGMNotificationService.ACTION);
            }
        }
    }

    public static void openNotifyService(Context context) {
        AGMAdministrator.setPackageName(context.getPackageName());
        AGMPropConfig prop = AGMPropConfig.Create();
        String notifyFlag = prop.getNotifyFlag() + "";
        AGMDebugUtil.logPrint("openNotifyService notifyFlag:" + notifyFlag);
        // The flag logged above is the value from before this change.
        prop.setNotifyFlag("true");
        startEglsNotifyService(context);
    }

    public static void closeNotifyService(Context context) {
        AGMAdministrator.setPackageName(context.getPackageName());
        AGMPropConfig prop = AGMPropConfig.Create();
        String notifyFlag = prop.getNotifyFlag() + "";
        AGMDebugUtil.logPrint("closeNotifyService notifyFlag:" + notifyFlag);
        prop.setNotifyFlag("false");
        // Polling is stopped whether or not the service is currently running.
        AGMServiceUtil.stopPollingService(context, AGMNotificationService.class, AGMNotificationService.ACTION);
    }
}
