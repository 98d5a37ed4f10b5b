/*
 * Exercises local alerts end to end: engine commands 5501 to add and 5502 to cancel, the
 * AGMServiceUtil entry, and the AGMDBManager store with one row per tag. Each alert gets an RTC
 * alarm aimed at AGMLocalNotifyService, which posts when fired while the app is in the background,
 * and the boot receiver is covered too. Alerts need the notify flag in the prop config. Helpers
 * read the store as tag@time@title strings, find an alarm by the tag its intent carries as type,
 * and set the process importance.
 */
package com.norlavex.manager.background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Process;

import com.norlavex.host.Device;
import com.norlavex.manager.bean.AGMPropConfig;
import com.norlavex.manager.components.AGMAdministrator;
import com.norlavex.manager.db.AGMDBManager;
import com.norlavex.manager.utils.AGMServiceUtil;
import com.norlavex.test.GameTestBase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/** Local notifications (5501 / 5502): the store, the alarm, the service posting when due, boot. */
public class LocalNotifyTest extends GameTestBase {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void aFutureAlertIsStoredAndPostedWhenItsAlarmFiresAndCancelRemovesAnother() {
        startGame();
        // Without the notify flag, alerts are neither stored nor scheduled.
        AGMPropConfig.Create().setNotifyFlag("true");
        long due = System.currentTimeMillis() + 3600000;
        // The 5501 fields are tag, due time in epoch milliseconds, title and body.
        sendToEngine("5501@daily@" + due + "@Title@Body");
        sendToEngine("5501@weekly@" + (due + 1000) + "@Other@Text");
        // Both sends are handled asynchronously, so the wait also covers the second alert's alarm.
        assertTrue(Device.pumpUntil(() -> rows().size() == 2 && alarmFor("weekly") != null, 10000));
        ScheduledAlarm alarm = alarmFor("daily");
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        // The alarm wakes the device at exactly the given epoch time.
        assertEquals(due, alarm.triggerAtTime);

        // Posting happens only when the app is not in front.
        inBackground(context);
        // The alarm's saved intent is handed to the service as if the alarm had fired.
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        Robolectric.buildService(AGMLocalNotifyService.class, fired).create().startCommand(0, 1);
        List<Notification> posted = notifications(context);
        assertEquals(1, posted.size());
        assertEquals("Title", posted.get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Body", posted.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Posting removes the daily row; the weekly row stays.
        assertEquals(Arrays.asList("weekly@" + (due + 1000) + "@Other"), rows());

        // 5502 takes only the tag, and both the row and its alarm go.
        sendToEngine("5502@weekly");
        assertTrue(Device.pumpUntil(() -> rows().isEmpty(), 10000));
        assertNull(alarmFor("weekly"));
    }

    @Test
    public void anAlertNeedsTheFlagReplacesItsTagAndWhenPastShowsAtOnceOnlyOutOfFront() {
        joinStorage();
        long due = System.currentTimeMillis() + 3600000;
        // The flag is not set yet, so this call leaves no row and no alarm.
        AGMServiceUtil.addLocalAlert(context, "daily", "" + due, "T", "B");
        assertTrue(rows().isEmpty());
        assertNull(alarmFor("daily"));

        AGMPropConfig.Create().setNotifyFlag("true");
        AGMServiceUtil.addLocalAlert(context, "daily", "" + due, "T", "B");
        // A second alert with the same tag replaces the first's row and alarm, leaving one of each
        // at due + 5000.
        AGMServiceUtil.addLocalAlert(context, "daily", "" + (due + 5000), "T2", "B2");
        assertEquals(Arrays.asList("daily@" + (due + 5000) + "@T2"), rows());
        assertEquals(1, shadowOf(alarms()).getScheduledAlarms().size());
        assertEquals(due + 5000, alarmFor("daily").triggerAtTime);

        long past = System.currentTimeMillis() - 1000;
        // A past time is shown at once rather than stored; here the app is in front, so nothing
        // shows.
        AGMServiceUtil.addLocalAlert(context, "old", "" + past, "Late", "News");
        assertTrue("the app in front is not disturbed", notifications(context).isEmpty());
        inBackground(context);
        // Repeated in the background, the alert posts, and the store still holds only daily.
        AGMServiceUtil.addLocalAlert(context, "old", "" + past, "Late", "News");
        assertEquals("Late", notifications(context).get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(1, rows().size());
    }

    @Test
    public void theStoreKeepsOneRowPerTagAndDeletesByTag() {
        AGMDBManager db = AGMDBManager.getInstance(context);
        db.add("a", "1", "t1", "c1");
        db.closeDatabase();
        db.add("b", "1", "t1", "c1");
        db.closeDatabase();
        // Adding tag a again replaces its row, giving a@2@t2, and delete then removes b by tag.
        db.add("a", "2", "t2", "c2");
        db.closeDatabase();
        db.delete("b");
        db.closeDatabase();
        assertEquals(Arrays.asList("a@2@t2"), rows());
    }

    @Test
    public void bootReschedulesFutureAlertsDropsPastOnesAndRestartsPollingAndWithTheFlagOffClearsThem() {
        joinStorage();
        AGMPropConfig.Create().setNotifyFlag("true");
        long soon = System.currentTimeMillis() + 60000;
        AGMDBManager db = AGMDBManager.getInstance(context);
        db.add("soon", "" + soon, "S", "s");
        db.add("gone", "" + (soon - 120000), "G", "g");
        db.closeDatabase();
        db.closeDatabase();

        // Boot gives the future alert a new alarm at its stored time and deletes the one already
        // 60 s past.
        boot();
        assertEquals(Arrays.asList("soon@" + soon + "@S"), rows());
        assertEquals(soon, alarmFor("soon").triggerAtTime);
        ScheduledAlarm polling = PushNotifyTest.pollingAlarm(context);
        // Polling repeats every 600000 ms, ten minutes, on elapsed time.
        assertEquals(AlarmManager.ELAPSED_REALTIME, polling.type);
        assertEquals(600000, polling.interval);

        // With the flag off, boot clears the store and its alarms.
        AGMPropConfig.Create().setNotifyFlag("false");
        boot();
        assertTrue(rows().isEmpty());
        assertNull(alarmFor("soon"));
    }

    private void boot() {
        // The 50 ms pump lets the boot receiver do its work.
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Device.pump(50);
    }

    private void joinStorage() {
        // Mounts 64 of storage and sets the administrator's package name without starting the
        // game.
        Device.mountStorage(64);
        AGMAdministrator.setPackageName(context.getPackageName());
    }

    /** The stored rows as "tag@time@title". */
    private List<String> rows() {
        // Reads rows in the order of the store's own query, picking columns by name, then closes
        // both the cursor and the database.
        AGMDBManager db = AGMDBManager.getInstance(context);
        List<String> rows = new ArrayList<String>();
        Cursor cursor = db.queryOrderList();
        while (cursor.moveToNext()) {
            rows.add(cursor.getString(cursor.getColumnIndex("notify_tag")) + "@"
                    + cursor.getString(cursor.getColumnIndex("notify_time")) + "@"
                    + cursor.getString(cursor.getColumnIndex("notify_title")));
        }
        cursor.close();
        db.closeDatabase();
        return rows;
    }

    private AlarmManager alarms() {
        return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }

    /**
     * Matches alarms whose intent targets the local-notify service and whose type holds the tag,
     * so other alarms such as polling are skipped; returns null when none match.
     */
    private ScheduledAlarm alarmFor(String tag) {
        for (ScheduledAlarm alarm : shadowOf(alarms()).getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (AGMLocalNotifyService.class.getName().equals(intent.getComponent().getClassName())
                    && tag.equals(intent.getType())) {
                return alarm;
            }
        }
        return null;
    }

    /** The app's process is no longer in front, as after the player left the game. */
    static void inBackground(Context context) {
        // A single process entry for this package, marked IMPORTANCE_CACHED, makes the app count
        // as not in front.
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo(
                context.getPackageName(), Process.myPid(), new String[] {context.getPackageName()});
        info.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(info));
    }

    static List<Notification> notifications(Context context) {
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }
}
