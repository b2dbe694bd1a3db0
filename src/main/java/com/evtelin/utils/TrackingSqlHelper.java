/*
 * Opens the SQLite database that holds the messages table, with the name and version given by the
 * caller. The table is created only when the database file is first made.
 */
package com.evtelin.utils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteOpenHelper;

public class TrackingSqlHelper extends SQLiteOpenHelper {

	public TrackingSqlHelper(Context context, String name,
			CursorFactory factory, int version) {
		// SQLiteOpenHelper opens nothing here; onCreate runs on the first getWritableDatabase or
		// getReadableDatabase of a new file.
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// messages waiting to be sent, the id given by the database
		db.execSQL("CREATE TABLE messages (id INTEGER PRIMARY KEY AUTOINCREMENT, content TEXT)");
	}

	/**
	 * With this body empty, a higher version passed to the constructor leaves the existing table
	 * as it is.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// version 1 is the only version
	}
}
