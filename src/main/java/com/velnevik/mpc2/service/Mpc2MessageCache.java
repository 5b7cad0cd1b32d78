/*
 * Keeps messages for apps that are not registered in the SQLite table t_message and hands them
 * back once. save inserts one row; query reads the matching rows and then deletes them with the
 * same selection, so a stored message is returned by one query only. A single database handle,
 * opened on first use with the first caller's context, serves every call.
 */
package com.velnevik.mpc2.service;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

class Mpc2MessageCache {
	/**
	 * Opened lazily by getSQLiteDatabase and reused for the life of the process.
	 */
	private static SQLiteDatabase db;

	private static SQLiteDatabase getSQLiteDatabase(Context context) {
		if (null == db) {
			db = new Mpc2Sqlite(context).getWritableDatabase();
		}
		return db;
	}

	public static class Mpc2Message {
		public String appCode;
		public String userCode;
		public String content;
		public long sendTime;

		public Mpc2Message(String appCode, String userCode, String content,
				long sendTime) {
			this.appCode = appCode;
			this.userCode = userCode;
			this.content = content;
			this.sendTime = sendTime;
		}

	}

	public static long save(Context context, Mpc2Message mpc2Message) {
		ContentValues values = new ContentValues();
		values.put("appCode", mpc2Message.appCode);
		values.put("userCode", mpc2Message.userCode);
		values.put("content", mpc2Message.content);
		values.put("sendTime", mpc2Message.sendTime);
		// Returns the new row id, or -1 when the insert fails, as SQLiteDatabase.insert does.
		return getSQLiteDatabase(context).insert("t_message", null, values);
	}

	public static List<Mpc2Message> query(Context context, String appCode,
			String userCode) {
		String[] columns = { "appCode", "userCode", "content", "sendTime" };
		// A null userCode takes the messages of every user of the app.
		String selection = userCode == null ? "appCode=?" : "appCode=? and userCode=?";
		String[] selectionArgs = userCode == null ? new String[] { appCode } : new String[] { appCode, userCode };
		Cursor cursor = getSQLiteDatabase(context).query("t_message", columns,
				selection, selectionArgs, null, null, null);
		List<Mpc2Message> mpc2Messages = new ArrayList<Mpc2MessageCache.Mpc2Message>();
		if (cursor != null) {
			while (cursor.moveToNext()) {
				mpc2Messages.add(new Mpc2Message(cursor.getString(0), cursor
						.getString(1), cursor.getString(2), cursor.getLong(3)));
			}
			cursor.close();
			// Deletes with the same selection and arguments that were just read, so the rows go to
			// this caller only.
			getSQLiteDatabase(context).delete("t_message", selection,
					selectionArgs);
		}

		return mpc2Messages;
	}
}
