/*
 * Creates and upgrades the SQLite table localnotifylist that holds local notifications. Because
 * notify_tag is UNIQUE, a REPLACE INTO with an existing tag deletes the old row and inserts a new
 * one with a new _id.
 */
package com.norlavex.manager.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Local notification store: one row per tag, so REPLACE INTO replaces a tag's row.
 */
public class AGMDBHelper extends SQLiteOpenHelper {

	public AGMDBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE IF NOT EXISTS localnotifylist("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, notify_tag TEXT UNIQUE, notify_time TEXT, "
				+ "notify_title TEXT, notify_content TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// An upgrade drops every stored notification and recreates the table empty.
		db.execSQL("DROP TABLE IF EXISTS localnotifylist");
		onCreate(db);
	}
}
