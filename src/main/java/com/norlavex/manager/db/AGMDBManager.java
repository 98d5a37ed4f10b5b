/*
 * Shares one SQLite database behind a reference count: openDatabase opens the writable database
 * through AGMDBHelper only when the count goes from 0 to 1, and closeDatabase closes it when the
 * count returns to 0. The helper is created once, for a file named local_notify_db.db at version
 * 1. Each data method calls openDatabase itself and reads or writes the localnotifylist table,
 * filtering by notify_tag where a tag is given.
 */
package com.norlavex.manager.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.norlavex.manager.utils.AGMDebugUtil;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * 
 * <b>功能描述：</b>游戏本地通知管理器 <br>
 * <b>使用方法：</b>用于管理本地通知请求中保存的本地通知数据。<br>
 */
public class AGMDBManager {
	/** 数据库辅助工具对象 */
	private static AGMDBHelper mDatabaseHelper;
	/** 当前管理器实例 */
	private static AGMDBManager instance;

	/** 数据库对象 */
	private SQLiteDatabase mDatabase;
	/** 数据库使用计数器 */
	private AtomicInteger mOpenCounter = new AtomicInteger();

	/**
	 * 获取管理器实类
	 * 
	 * @param context
	 *            activity
	 * @return 当前管理器类
	 */
	public synchronized static AGMDBManager getInstance(Context context) {
		if (instance == null) {
			instance = new AGMDBManager();
			// Only the context from the first call is used; contexts passed to later calls are
			// ignored.
			mDatabaseHelper = new AGMDBHelper(context, "local_notify_db.db",
					null, 1);
		}
		return instance;
	}

	/**
	 * 使用计数器加1并打开当前数据库用于使用
	 * 
	 * @return 已打开的数据库对象
	 */
	public synchronized SQLiteDatabase openDatabase() {
		// After three opens the counter is 3, but only the first of them created the database
		// object; the other two return the same one.
		if (mOpenCounter.incrementAndGet() == 1) {
			mDatabase = mDatabaseHelper.getWritableDatabase();
		}
		return mDatabase;
	}

	/**
	 * 关闭数据库(使用计数器减1),当使用计数器为0时，关闭数据库
	 */
	public synchronized void closeDatabase() {
		// The database closes only when closes match opens, e.g. after three opens it is the third
		// close that closes it.
		if (mOpenCounter.decrementAndGet() == 0) {
			mDatabase.close();
		}
	}

	/** 增加一条新数据到数据库 */
	public void add(String tag, String time, String title, String content) {
		SQLiteDatabase db = openDatabase();
		db.beginTransaction();
		try {
			// SQLite's REPLACE removes any existing row that collides with the new values on a
			// unique constraint before inserting, and inserts plainly otherwise; the values are
			// bound, so quotes in them need no escaping.
			db.execSQL(
					"REPLACE INTO localnotifylist('notify_tag','notify_time','notify_title','notify_content')"
							+ " VALUES(?, ?, ?, ?)",
					new Object[] { tag, time, title, content });
			db.setTransactionSuccessful();
		} finally {
			// endTransaction commits only if setTransactionSuccessful ran, so a failing execSQL
			// rolls the change back.
			db.endTransaction();
		}
	}

	/** 根据通知标签删除对应通知 */
	public synchronized void delete(String tag) {
		SQLiteDatabase db = openDatabase();

		int result = db.delete("localnotifylist", "notify_tag = ?",
				new String[] { tag });
		AGMDebugUtil.logPrint("localnotifylist" + " delete by tag:" + tag
				+ " result:" + result);
	}

	/** 删除所有通知数据 */
	public synchronized void clear() {
		SQLiteDatabase db = openDatabase();

		db.delete("localnotifylist", null, null);
	}

	/**
	 * 根据标签查询符合标签的通知队列
	 * 
	 * @param tag
	 *            通知标签
	 */
	public synchronized Cursor queryOrderByTag(String tag) {
		SQLiteDatabase db = openDatabase();
		// The returned cursor belongs to the caller, who closes it after reading.
		return db.rawQuery("SELECT * FROM " + "localnotifylist"
				+ " WHERE notify_tag = ?", new String[] { tag });
	}

	/** 返回所有已保存的通知队列 */
	public synchronized Cursor queryOrderList() {
		SQLiteDatabase db = openDatabase();
		return db.rawQuery("SELECT * FROM " + "localnotifylist", null);
	}

}
