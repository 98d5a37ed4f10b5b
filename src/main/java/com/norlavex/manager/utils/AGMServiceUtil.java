/*
 * Schedules services through AlarmManager, and keeps local notifications in a database so they can
 * be rescheduled or cancelled by tag. Each scheduling call first stops a running instance of the
 * target service, then builds a PendingIntent with request code 0 and FLAG_UPDATE_CURRENT. Android
 * matches such intents by component, action and type, so an alarm is replaced or cancelled only by
 * an intent built the same way. Local alerts use AGMLocalNotifyService with its class name as
 * action and the notification tag as type, which gives each tag its own alarm. Further methods
 * report whether a service or the app process is in a given state, and pass strings to the native
 * layer.
 */
package com.norlavex.manager.utils;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.SystemClock;

import com.norlavex.manager.background.AGMLocalNotifyService;
import com.norlavex.manager.bean.AGMPropConfig;
import com.norlavex.manager.db.AGMDBManager;
import com.norlavex.manager.natives.AGMNativeManager;

import java.util.Iterator;
import java.util.List;

public class AGMServiceUtil {
	public final static String Const_notifyScript = "eglsNotifyScript";
	/**
	 * Key under which setNotifyNativeString stores its string in the native layer.
	 */
	public final static String Const_notifyValue = "eglsNotifyValue";

	/**
	 * 启动轮询服务
	 * @param context
	 * @param second
	 * @param serviceClass
	 * @param action
	 */
	public static void startPollingService(Context context, int second,Class<?> serviceClass, String action) {
		AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

		//检测服务是否在运行，如果是则重新启动服务，以保证其配置为最新配置  
		if (isServiceRunning(context, serviceClass.getName(), context.getPackageName())) {
			AGMDebugUtil.logPrint("PollingService is running");

			//关闭服务，以免定时器不准
			stopPollingService(context, serviceClass, action);
		} else {
			AGMDebugUtil.logPrint("startPollingService");
		}

		Intent intent = new Intent(context, serviceClass);
		intent.setAction(action);

		PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		// The first run fires at once, because the start time is the current elapsed time.
		long triggerAtTime = SystemClock.elapsedRealtime();//开机之后到现在的运行时间(包括睡眠时间)  
		// The interval is in milliseconds: second 60 gives 60000. second must stay at or below
		// 2147483 for the int product to stay positive. ELAPSED_REALTIME alarms do not wake a
		// sleeping device, so they fire when it next wakes.
		manager.setRepeating(AlarmManager.ELAPSED_REALTIME, triggerAtTime, second * 1000, pendingIntent);
	}
	/**
	 * 启动服务，服务重启之后自动启动该服务
	 * @param context
	 * @param second
	 * @param serviceClass
	 * @param action
	 */
	public static void startRestartService(Context context, int second,Class<?> serviceClass, String action) {
		AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

		//检测服务是否在运行，如果是则重新启动服务，以保证其配置为最新配置  
		if (isServiceRunning(context, serviceClass.getName(), context.getPackageName())) {
			AGMDebugUtil.logPrint("RestartService is running");

			//关闭服务，以免定时器不准
			stopPollingService(context, serviceClass, action);
		} else {
			AGMDebugUtil.logPrint("start RestartService");
		}

		Intent intent = new Intent(context, serviceClass);
		intent.setAction(action);

		PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		// One-shot alarm: second 30 fires 30000 ms of elapsed time from now, counted on the same
		// clock as the polling alarm.
		long triggerAtTime = SystemClock.elapsedRealtime()+second * 1000;//开机之后到现在的运行时间(包括睡眠时间)  

		// Because the PendingIntent matches, set replaces any pending alarm for this class and
		// action.
		manager.set(AlarmManager.ELAPSED_REALTIME, triggerAtTime, pendingIntent);
	}
	/**
	 * 启动通知
	 * @param context
	 * @param notify_time       通知的时间
	 * @param localTag     通知的tag，与类型绑定
	 */
	public static void startLocalAlert(Context context, long notify_time,String localTag) {
		AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

		//检测服务是否在运行，如果是则重新启动服务，以保证其配置为最新配置  
		if (isServiceRunning(context, AGMLocalNotifyService.class.getName(), context.getPackageName())) {
			AGMDebugUtil.logPrint("startLocalService is running");

			//关闭服务，以免定时器不准
			stopPollingService(context, AGMLocalNotifyService.class, AGMLocalNotifyService.class.getName());
		} else {
			AGMDebugUtil.logPrint("start startLocalService");
		}

		Intent intent = new Intent(context, AGMLocalNotifyService.class);
		intent.setAction(AGMLocalNotifyService.class.getName());
		// Using the tag as the intent type keeps alarms of different tags apart, so scheduling one
		// tag leaves the others pending.
		intent.setType(localTag);
		PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		long triggerRealTime = notify_time;

		AGMDebugUtil.logPrint("triggerRealTime:" + triggerRealTime);

		// notify_time is wall-clock milliseconds on the RTC clock, and this alarm wakes the
		// device.
		manager.set(AlarmManager.RTC_WAKEUP, triggerRealTime, pendingIntent);
	}

	/**
	 * 添加通知
	 * @param context
	 * @param tag
	 * @param time
	 * @param title
	 * @param content
	 */
	public static void addLocalAlert(Context context, String tag, String time, String title, String content)
	{
		AGMDebugUtil.logPrint("addLocalAlert tag:" + tag + "  time:" + time + "  title:" + title + " content:" + content);
		// Blank tags are ignored entirely.
		if (!AGMStringUtil.isStringBlank(tag))
		{
			AGMPropConfig configProp = AGMPropConfig.Create();
			String notifyFlag = "" + configProp.getNotifyFlag();
			// The notify flag must print as exactly "true"; any other value, including null
			// printed as "null", drops the alert.
			if(!"true".equals(notifyFlag))
			{
				AGMDebugUtil.logPrint("Warning!!! addLocalAlert but notify is closed");
				return;
			}
			
			// time must be decimal milliseconds, and non-numeric text throws NumberFormatException
			// out of this method. Example: with a current time of 1000 and time "500", the
			// notification is shown at once and nothing is stored.
			long notifyTime = Long.parseLong(time);
			long currTime = System.currentTimeMillis();
			if (currTime > notifyTime)
			{
				//已过时的通知立即显示
				AGMLocalNotifyService.showNotification(context, title, content);
			}
			else
			{
				AGMDBManager dbManager = AGMDBManager.getInstance(context);
				Cursor cursor = dbManager.queryOrderByTag(tag);
				cursor.moveToFirst();
				
				// The earlier row for the tag is removed through delete and its alarm cancelled
				// before the new row and alarm are added.
				if (!cursor.isAfterLast()) {
					dbManager.delete(tag);
					dbManager.closeDatabase();
					
					// false keeps the database step out of cancelLocalAlert, since the row was
					// just deleted here.
					cancelLocalAlert(context,tag,false);
				}
				cursor.close();
				dbManager.closeDatabase();
				
				//重新添加通知
				dbManager.add(tag, time, title, content);
				dbManager.closeDatabase();
				
				AGMServiceUtil.startLocalAlert(context, notifyTime, tag);
			}
		}
	}

	/**
	 * 取消通知
	 * @param context
	 * @param localTag
	 * @param isRemoveFromDb 是否同时从数据库删除
	 */
	public static void cancelLocalAlert(Context context, String localTag,boolean isRemoveFromDb) {
		AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		
		Intent intent = new Intent(context, AGMLocalNotifyService.class);
		intent.setAction(AGMLocalNotifyService.class.getName());
		intent.setType(localTag);
		// This intent matches the one built in startLocalAlert, including the tag as type, which
		// is what lets cancel find that alarm.
		PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		manager.cancel(pendingIntent);
		
		// With false, only the alarm is cancelled and the stored row remains.
		if(isRemoveFromDb)
		{
			AGMDBManager dbManager = AGMDBManager.getInstance(context);
			dbManager.delete(localTag);
			dbManager.closeDatabase();
		}
		
	}

	/**
	 * Re-syncs alarms with the stored rows. When notifications are off, it cancels every stored
	 * alarm and clears the table; otherwise rows whose time has passed are deleted without being
	 * shown, and the rest are scheduled again through startLocalAlert.
	 */
	public static void checkLocalNotify(Context context)
	{
		AGMDebugUtil.logPrint("Begin checkLocalNotify");
		AGMDBManager dbManager = AGMDBManager.getInstance(context);
		Cursor cursor = dbManager.queryOrderList();
		cursor.moveToFirst();
		AGMPropConfig configProp = AGMPropConfig.Create();
		String notifyFlag = "" + configProp.getNotifyFlag();
		if(!"true".equals(notifyFlag))
		{
			AGMDebugUtil.logPrint("Warning!!! addLocalAlert but notify is closed");
			while (!cursor.isAfterLast()) {
				String notify_tag = cursor.getString(cursor.getColumnIndex("notify_tag"));
				cancelLocalAlert(context, notify_tag,false);
				cursor.moveToNext();
			}
			dbManager.clear();
			dbManager.closeDatabase();
			cursor.close();
			dbManager.closeDatabase();
			return;
		}
		
		while (!cursor.isAfterLast()) {
			String id = cursor.getString(cursor.getColumnIndex("_id"));
			String notify_tag = cursor.getString(cursor.getColumnIndex("notify_tag"));
			String notify_time = cursor.getString(cursor.getColumnIndex("notify_time"));
			AGMDebugUtil.logPrint("CheckLocalNotify id:" + id + " notify_tag:" + notify_tag + "  notify_time:" + notify_time);
			
			// Same millisecond parsing as addLocalAlert, so a non-numeric stored time throws here.
			long notifyTime = Long.parseLong(notify_time);
			long currTime = System.currentTimeMillis();
			if (currTime > notifyTime)
			{
				dbManager.delete(notify_tag);
				dbManager.closeDatabase();
			}
			else
				AGMServiceUtil.startLocalAlert(context, notifyTime, notify_tag);
			cursor.moveToNext();
		}
		cursor.close();
		dbManager.closeDatabase();
	}

	/**
	 * 关闭轮询服务
	 * @param context
	 * @param serviceClass
	 * @param action
	 */
	public static void stopPollingService(Context context, Class<?> serviceClass, String action) {
		AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

		Intent intent = new Intent(context, serviceClass);
		intent.setAction(action);
		PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		manager.cancel(pendingIntent);
		// cancel matches only alarms set with this class and action and no type, so tagged alarms
		// from startLocalAlert are not cancelled here; stopService stops the service either way.
		context.stopService(intent);
	}

	/**
	 * 判断某个服务是否正在运行的方法  
	 *   
	 * @param context  
	 * @param className  服务的类名
	 * @param packageName  服务所属的包名
	 * @return true代表正在运行，false代表服务没有正在运行  
	 */
	public static boolean isServiceRunning(Context context, String className, String packageName) {
		boolean isRunning = false;
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Integer.MAX_VALUE asks for the full list, and a match needs both the class name and the
		// package name to be equal.
		List<ActivityManager.RunningServiceInfo> servicesList = activityManager.getRunningServices(Integer.MAX_VALUE);
		Iterator<ActivityManager.RunningServiceInfo> iterator = servicesList.iterator();
		while (iterator.hasNext()) {
			ActivityManager.RunningServiceInfo si = iterator.next();
			if (className.equals(si.service.getClassName())) {
				if (packageName.equals(si.service.getPackageName())) {
					isRunning = true;
					break;
				}
			}
		}
		return isRunning;
	}

	/**
	 * 判断某个app是否在前台
	 * @param context
	 * @return
	 */
	public static boolean isAppOnForeground(Context context) {
		// Returns a list of application processes that are running on the
		// device
		boolean isAppOnForeground = false;
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		String packageName = context.getPackageName();

		List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
		if (appProcesses == null)
			return false;

		for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
			// The name of the process that this object is associated with.
			if (appProcess.processName.equals(packageName) && appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
				isAppOnForeground = true;
				break;
			}
		}

		return isAppOnForeground;
	}
	
	/**
	 * 判断某个app是否在后台
	 * @param context
	 * @return
	 */
	public static boolean isAppOnBackground(Context context) {
		
		boolean isBackgroundApp = false;
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		
		String packageName = context.getPackageName();
	
		List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
		if (appProcesses == null) {
			return false;
		}
		for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
			// Only the exact IMPORTANCE_BACKGROUND level counts, so a process at any other
			// non-foreground level returns false both here and from isAppOnForeground.
			if (appProcess.processName.equals(packageName)
					&& appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND) {
				isBackgroundApp = true;
				break;
			}
		}
		return isBackgroundApp;
	}

	public static void setNotifyNativeString(String str) {
		AGMDebugUtil.logPrint("setNotifyNativeString" + str);
		// Blank strings are logged but not forwarded.
		if (!AGMStringUtil.isStringBlank(str)) {
			AGMDebugUtil.logPrint("nativeSetString");
			AGMNativeManager.nativeSetString(Const_notifyValue, str);
		}
	}

	public static void runNotifyScripts(String str) {
		AGMDebugUtil.logPrint("runNotifyScripts" + str);
		if (!AGMStringUtil.isStringBlank(str)) {
			// Splits on '#': "a#b#c" runs nativeRunScript("a", "b") and ignores "c", while "a#"
			// splits to one element because trailing empty parts are dropped, so it is only
			// logged.
			String[] scriptsInfoArr = str.split("\\#");
			if (scriptsInfoArr.length>1) {
				AGMNativeManager.nativeRunScript(scriptsInfoArr[0], scriptsInfoArr[1]);
			}else {
				AGMDebugUtil.logPrint("runNotifyScripts length error");
			}
		}
	}
	
}
