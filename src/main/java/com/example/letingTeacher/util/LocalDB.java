/*
 * Keeps one writable SQLite database, opened through MyDatabaseHelper, and bulk-inserts
 * ProviceModel rows into its address table. Callers go through getInstance, which builds the
 * shared instance on first use and returns that same instance afterwards.
 */
package com.example.letingTeacher.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.silent.model.ProviceModel;

import java.util.List;

public class LocalDB
{
	public static final String DB_NAME = "Local";
	public static final int VERSION = 1;
	public static LocalDB localDB;
	private SQLiteDatabase db;

	private LocalDB(Context context){
		MyDatabaseHelper dbHelper = new MyDatabaseHelper(context, DB_NAME, VERSION);
		db = dbHelper.getWritableDatabase();
	}

	/**
	 * Synchronized so two threads cannot each build an instance; only the context of the first
	 * call is used to open the database.
	 */
	public synchronized static LocalDB getInstance(Context context){
		if (localDB == null) {
			localDB = new LocalDB(context);
		}
		return localDB;
	}

	/**
	 * All rows go in one transaction: if insertOrThrow fails, the exception skips
	 * setTransactionSuccessful, so endTransaction rolls back every row of this call. A null list
	 * commits nothing, and duplicate ids are stored as new rows because only the autoincrement
	 * _aid is a key.
	 */
	public void saveAddress(List<ProviceModel> list){
		db.beginTransaction();
		try {

			if (list != null) {
				for (int i = 0; i < list.size(); i++) {
					ProviceModel pro = list.get(i);

					ContentValues values = new ContentValues();
					values.put("citycode", pro.getCitycode());
					values.put("id", pro.getId());
					values.put("status", pro.getStatus());
					values.put("zipcode", pro.getZipcode());
					values.put("name", pro.getName());
					values.put("shortname", pro.getShortname());
					values.put("lng", pro.getLng());
					values.put("parentid", pro.getParentid());
					values.put("lat", pro.getLat());
					values.put("pinyin", pro.getPinyin());
					values.put("leveltype", pro.getLeveltype());

					db.insertOrThrow("address", null, values);
				}

			}
			db.setTransactionSuccessful();

		}finally {
			db.endTransaction();
		}
	}

}
