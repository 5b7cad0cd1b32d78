/*
 * Opens the database file mpc2.db at schema version 1 for Mpc2MessageCache and hands table
 * creation and upgrades to MessageDbHelper.
 */
package com.velnevik.mpc2.service;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class Mpc2Sqlite extends SQLiteOpenHelper {
	private static final String DATABASE_NAME = "mpc2.db";
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade on existing databases.
	 */
	private static final int INIT_VERSION= 1;
	
	public Mpc2Sqlite(Context context) {
		super(context, DATABASE_NAME, null, INIT_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		MessageDbHelper.onCreate(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		MessageDbHelper.onUpgrade(db, oldVersion, newVersion);
	}
}
