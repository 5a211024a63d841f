package com.calvolin.android_wiki2_library.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.calvolin.android_wiki2_library.wikiApplication;

import java.util.Vector;

/**
 * The titles the user has viewed, in an SQLite database. Viewing a title again replaces its row,
 * which gets the highest rowid, so rowid order is viewing order.
 */
public class History {

	private static SQLiteDatabase open() {
		SQLiteDatabase db = wikiApplication.mContext.openOrCreateDatabase("history.db", Context.MODE_PRIVATE, null);
		db.execSQL("CREATE TABLE IF NOT EXISTS history (title TEXT PRIMARY KEY)");
		return db;
	}

	public static void MarkViewed(String title) {
		if (title == null)
			return;
		SQLiteDatabase db = open();
		try {
			db.execSQL("INSERT OR REPLACE INTO history (title) VALUES (?)", new Object[] { title });
		} finally {
			db.close();
		}
	}

	/** Every title viewed, newest first, each once. */
	public static Vector<String> GetAllHistory() {
		Vector<String> titles = new Vector<String>();
		SQLiteDatabase db = open();
		try {
			Cursor cursor = db.rawQuery("SELECT title FROM history ORDER BY rowid DESC", null);
			while (cursor.moveToNext())
				titles.add(cursor.getString(0));
			cursor.close();
		} finally {
			db.close();
		}
		return titles;
	}
}
