/*
 * Keeps a local SQLite queue of message payloads in a messages table with id and content columns.
 * insertMessage stores only the cached metaData text. getFirstMessage turns one row back into an
 * EventMessage whose metaData is preset, so getContent reuses it, and deleteByIndex removes that
 * row by its id. The database is opened writable in the constructor and must not be used after
 * Close.
 */
package com.evtelin.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.evtelin.SdkManager;
import com.evtelin.message.EventMessage;
import com.evtelin.message.TbMessage;

public class DataHelper {
	private static String DB_NAME = "tracking.db";
	private static int DB_VERSION = 1;
	private SQLiteDatabase db;
	private TrackingSqlHelper dbHelper;
	public DataHelper(Context context) {  
		dbHelper = new TrackingSqlHelper(context, DB_NAME, null, DB_VERSION);  
	    db = dbHelper.getWritableDatabase();
	}  
	
	public void Close() {  
	    db.close();
	    dbHelper.close();
	}
	
	public void insertMessage(TbMessage msg){
		ContentValues cv = new ContentValues();
		cv.putNull("id");
		// Only metaData is stored, and it stays null until getContent or setMetaData has run on
		// the message.
		cv.put("content", msg.getMetaData());
		long ret = db.insert("messages", null, cv);
		// The insert result is only logged; SQLiteDatabase.insert returns -1 on error, and the
		// caller cannot see that.
		Conf.testbirdLog(Conf.Tag, ret + " insert msg " + msg.getMetaData());
	}
	
	public TbMessage getFirstMessage(){
		TbMessage msg = null;
		// The limit of 1 returns a single row. Because no ordering is given, the query does not
		// fix which row comes first, and an empty table yields null.
		Cursor cursor = db.query("messages", new String[]{"id","content"}, null, null, null, null, null, "1");
		if(cursor.moveToNext()){
			int id = cursor.getInt(cursor.getColumnIndex("id"));
			String content = cursor.getString(cursor.getColumnIndex("content"));
			// The row id becomes the message id, so passing getMessageId to deleteByIndex removes
			// this row.
			msg = new EventMessage(id, SdkManager.getInstance().getSender(), null, null);
			msg.setMetaData(content);
		}
		cursor.close();
		return msg;
	}
	
	public boolean deleteByIndex(long index){
		return db.delete("messages", "id=?", new String[]{index+""}) > 0;
	}
}
