/*
 * Posts queued local notifications as a started service. Each start command carries a tag in the
 * intent's type field; the rows stored under that tag in AGMDBManager are read, shown through
 * showNotification and deleted one by one. showNotification is static and can be called without
 * the service. It keeps a shared manager, the last built notification and a rising id in static
 * fields, so ids keep growing across calls within one process. It posts nothing while the app is
 * in the foreground; otherwise its notification reopens the app's launch activity.
 */
package com.norlavex.manager.background;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Build;
import android.os.IBinder;
import android.text.Html;

import com.norlavex.manager.db.AGMDBManager;
import com.norlavex.manager.utils.AGMDebugUtil;
import com.norlavex.manager.utils.AGMResUtil;
import com.norlavex.manager.utils.AGMServiceUtil;
import com.norlavex.manager.utils.AGMStringUtil;

import java.lang.reflect.Field;

public class AGMLocalNotifyService extends Service {
    public static final String ACTION = "com.norlavex.manager.background.AGMLocalNotifyService";
    /**
     * Set true on every start command and false in onDestroy, so other code can tell whether the
     * service has been started and not yet destroyed.
     */
    public static boolean g_isServiceRun = false;
    /**
     * Incremented before each post, so the first notification uses 3001. The same value is the
     * PendingIntent request code, which gives each notification its own pending intent.
     */
    private static int mCurrNotificationId = 3000;
    private static Notification mNotification = null;
    private static NotificationManager mManager = null;

    @Override // android.app.Service
    public IBinder onBind(Intent intent) {
        AGMDebugUtil.logPrint("-------------------------EglsLocalNotifyService onBind");
        return null;
    }

    @Override // android.app.Service
    public void onCreate() {
        AGMDebugUtil.logPrint("------------------------EglsLocalNotifyService onCreate");
    }

    @Override // android.app.Service
    public void onStart(Intent intent, int startId) {
        AGMDebugUtil.logPrint("------------------------EglsLocalNotifyService onStart");
    }

    @Override // android.app.Service
    public void onDestroy() {
        AGMDebugUtil.logPrint("-------------------------EglsLocalNotifyService onDestroy");
        g_isServiceRun = false;
        super.onDestroy();
    }

    @Override // android.app.Service
    public int onStartCommand(Intent intent, int flags, int startId) {
        AGMDebugUtil.logPrint("------------------------onStartCommand");
        g_isServiceRun = true;
        // A null intent or a blank tag skips the query entirely and only marks the service as
        // running.
        if (intent != null) {
            String tag = intent.getType();
            AGMDebugUtil.logPrint("------------------------onStartCommand tag:" + tag);
            if (!AGMStringUtil.isStringBlank(tag)) {
                AGMDBManager dBManager = AGMDBManager.getInstance(this);
                Cursor cursor = dBManager.queryOrderByTag(tag);
                for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                    String notifyTag = cursor.getString(cursor.getColumnIndex("notify_tag"));
                    String msgTitle = cursor.getString(cursor.getColumnIndex("notify_title"));
                    String msgTxt = cursor.getString(cursor.getColumnIndex("notify_content"));
                    showNotification(this, msgTitle, msgTxt);
                    // Each row is removed once handled, whether or not showNotification actually
                    // posted it.
                    dBManager.delete(notifyTag);
                    dBManager.closeDatabase();
                }
                cursor.close();
                dBManager.closeDatabase();
            }
        }
        // The return value comes from the base Service implementation.
        return super.onStartCommand(intent, 1, startId);
    }

    public static void showNotification(Context con, String msgTitle, String msgTxt) {
        if (mManager == null) {
            mManager = (NotificationManager) con.getSystemService(Context.NOTIFICATION_SERVICE);
        }
        // Returns before the counter is touched, so a skipped call leaves the id sequence
        // unchanged.
        if (AGMServiceUtil.isAppOnForeground(con)) {
            AGMDebugUtil.logPrint("isAppOnForeground");
            return;
        }
        mCurrNotificationId++;
        AGMDebugUtil.logPrint("mCurrNotificationId:" + mCurrNotificationId);
        long when = System.currentTimeMillis();
        CharSequence tickerText = Html.fromHtml(msgTitle);
        CharSequence contentText = Html.fromHtml(msgTxt);
        Intent notificationIntent = con.getPackageManager().getLaunchIntentForPackage(con.getPackageName());
        // FLAG_CANCEL_CURRENT replaces any earlier pending intent that has the same request code.
        // The intent is the package's launch intent, so tapping the notification opens the app.
        PendingIntent contentIntent = PendingIntent.getActivity(con, mCurrNotificationId, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        // Both pre-Jelly Bean branches build the same notification with the drawable named icon.
        // Only newer versions add maximum priority, the accent color and the egls_agm_notify_icon
        // drawable.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            Notification.Builder builder = new Notification.Builder(con);
            builder.setContentIntent(contentIntent).setSmallIcon(AGMResUtil.getDrawableId(con, "icon")).setTicker(tickerText).setWhen(when).setAutoCancel(true).setContentTitle(tickerText).setContentText(contentText);
            mNotification = builder.build();
            mNotification.defaults |= Notification.DEFAULT_SOUND;
            mManager.notify(mCurrNotificationId, mNotification);
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            Notification.Builder builder = new Notification.Builder(con);
            builder.setContentIntent(contentIntent).setSmallIcon(AGMResUtil.getDrawableId(con, "icon")).setTicker(tickerText).setWhen(when).setAutoCancel(true).setContentTitle(tickerText).setContentText(contentText);
            mNotification = builder.build();
            mNotification.defaults |= Notification.DEFAULT_SOUND;
            mManager.notify(mCurrNotificationId, mNotification);
        } else {
            Notification.Builder builder = new Notification.Builder(con);
            builder.setContentIntent(contentIntent).setSmallIcon(AGMResUtil.getDrawableId(con, "egls_agm_notify_icon")).setTicker(tickerText).setWhen(when).setAutoCancel(true).setContentTitle(tickerText).setPriority(Notification.PRIORITY_MAX).setContentText(contentText);
            mNotification = builder.build();
            Class notificationClass = mNotification.getClass();
            try {
                // Set the accent color through reflection
                Field field = notificationClass.getDeclaredField("color");
                field.setAccessible(true);
                field.set(mNotification, Color.rgb(0, 129, 213));
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The default sound is OR-ed onto whatever defaults the builder already set.
            mNotification.defaults |= Notification.DEFAULT_SOUND;
            mManager.notify(mCurrNotificationId, mNotification);
        }
    }
}
