/*
 * Defines the schema of the local address table and creates it the first time the database is
 * opened; every column except the autoincrement _aid key is declared varchar.
 */
package com.example.letingTeacher.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class MyDatabaseHelper extends SQLiteOpenHelper {
	public static final String CREATE_ADDRESS = "create table address("
			+ "_aid integer primary key autoincrement,"
			+ "id varchar(10),"
			+ "citycode varchar(30),"
			+ "status varchar(10),"
			+ "shortname varchar(20),"
			+ "lng varchar(30),"
			+ "parentid varchar(10),"
			+ "zipcode varchar(20),"
			+ "lat varchar(30),"
			+ "pinyin varchar(10),"		
			+ "leveltype varchar(10),"
			+ "name varchar(20)"
			+ ")";

	public MyDatabaseHelper(Context context, String name, int version) {
		super(context, name, null, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(CREATE_ADDRESS);
	}

	/**
	 * Does nothing, so raising the version passed in leaves an existing database and its address
	 * table unchanged.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}
}
