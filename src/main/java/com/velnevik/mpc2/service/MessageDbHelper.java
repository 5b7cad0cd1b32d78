/*
 * Schema hooks for the message table, where onCreate builds it and onUpgrade rebuilds it.
 */
package com.velnevik.mpc2.service;

import android.database.sqlite.SQLiteDatabase;

/**
 * mpc2.db 的表：t_message 存放应用未注册时收到的推送消息（Mpc2MessageCache）
 */
class MessageDbHelper {
	static void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE t_message (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ " appCode TEXT, userCode TEXT, content TEXT, sendTime INTEGER)");
	}

	static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Any version change discards every stored message instead of migrating rows.
		db.execSQL("DROP TABLE IF EXISTS t_message");
		onCreate(db);
	}
}
