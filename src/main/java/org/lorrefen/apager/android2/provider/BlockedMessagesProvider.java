/*
 * Stores alerts that were blocked, with a reason code, in a separate SQLite database, and removes
 * them again by expiry, by age or all at once. Every method is static and goes through one lazily
 * built SQLiteOpenHelper from getDBHelperInstance. Each operation first reassigns the shared db
 * field to a readable or writable handle and then runs its insert, query or delete. The schema is
 * created by the nested helper, and any version change drops and rebuilds the table.
 */
package org.lorrefen.apager.android2.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import java.util.Date;

import org.lorrefen.apager.android2.ApagerApp;
import org.lorrefen.apager.android2.logging.MyLogger;
import org.lorrefen.apager.android2.model.AlarmData;

public class BlockedMessagesProvider {
	private static String TAG = BlockedMessagesProvider.class.getCanonicalName();
	public static final String KEY_ID = BaseColumns._ID;
	public static final String KEY_EXPIRATION = "expiry_date";
	public static final String KEY_DATE = "date"; //alarm date
	public static final String KEY_MESSAGE = "message";
	public static final String KEY_GROUP = "_group";
	public static final String KEY_ENCRYPTED = "encrypted";
	public static final String KEY_BLOCK_REASON = "block_reason";

	/**
	 * Indexes match the column order of the create statement (_id, date, message, _group,
	 * encrypted, block_reason, expiry_date), so they hold only for cursors that select every
	 * column, as getAllAlarms does.
	 */
	public static final int KEY_COLUMN = 0;
	public static final int DATE_COLUMN = 1; //alarm date
	public static final int MESSAGE_COLUMN = 2;
	public static final int GROUP_COLUMN = 3;
	public static final int ENCRYPTED_COLUMN = 4;
	public static final int EXPIRATION_COLUMN = 6;
	public static final int BLOCK_REASON_COLUMN = 5;

	/**
	 * Values written to block_reason by insertEntry's blockReason argument.
	 */
	public static final int BLOCK_REASON_GROUP_SETTING = 0;
	public static final int BLOCK_REASON_TIME_SETTING = 1;

	/**
	 * Changing this makes SQLiteOpenHelper call onUpgrade, which discards every stored row.
	 */
	private static final int DATABASE_VERSION = 2;
	private static final String DATABASE_NAME = "blocked_messages.db";
	private static final String TABLE_BLOCKED_MESSAGES_NAME = "blocked_messages";

	/**
	 * Shared static state; only getDBHelperInstance is synchronized, and db is overwritten by
	 * every other method without locking.
	 */
	private static Context context;
	private static DBhelperBlockedMsgs dbHelper;
	private static SQLiteDatabase db;

	public static synchronized DBhelperBlockedMsgs getDBHelperInstance() {
		// Nothing in this class assigns context except this fallback, so the application context
		// is always the one used.
		if (context == null) {
			MyLogger.w(TAG, "getDBHelperInstance() kein Context bereitgestellt!");
			context = ApagerApp.getApagerAppContext();
		}
		if(dbHelper == null) {
			MyLogger.d(TAG, "dbHelper was null, creating new instance");
			dbHelper = new DBhelperBlockedMsgs(context, DATABASE_NAME, null, DATABASE_VERSION);
		}
		return dbHelper;
	}

	/**
	 * Returns the new row id, or -1 when anything inside the try fails, including a null
	 * alarmMessage; a failure opening the database happens before the try and propagates.
	 */
	public static long insertEntry(final AlarmData alarmMessage, final int blockReason) {
		long alarmID;
		db = getDBHelperInstance().getWritableDatabase();
		try {
			MyLogger.v(TAG, alarmMessage.getMsg());
			MyLogger.v(TAG, "Time: " + alarmMessage.getLocalTimeString());
			MyLogger.v(TAG, alarmMessage.getGroup());
			MyLogger.v(TAG, "Encrypted: " + alarmMessage.isEnc());

			ContentValues values = new ContentValues();
			values.put(KEY_DATE, alarmMessage.getTime());
			values.put(KEY_MESSAGE, alarmMessage.getMsg());
			values.put(KEY_GROUP, alarmMessage.getGroup());
			// The boolean is stored by SQLite as 1 or 0.
			values.put(KEY_ENCRYPTED, alarmMessage.isEnc());
			values.put(KEY_BLOCK_REASON, blockReason);
			// If the expiry value is null, the row is skipped by removeAllExpiredAlarms, which
			// requires it to be non-null, but deleteOldHistory still removes it by date.
			values.put(KEY_EXPIRATION, alarmMessage.getExpiryDate());

			// Throws on constraint violations, e.g. a null date against the not-null column; this
			// is caught above and turned into -1.
			alarmID = db.insertOrThrow(TABLE_BLOCKED_MESSAGES_NAME, null, values);
		} catch (Exception e) {
			alarmID = -1;
			MyLogger.e(TAG, e.getMessage());
		}
		return alarmID;
	}

	/**
	 * Returns all columns, newest alarm date first; the caller owns the cursor and must close it.
	 */
	public static Cursor getAllAlarms() {
		db = getDBHelperInstance().getReadableDatabase();
		return db.query(TABLE_BLOCKED_MESSAGES_NAME, null, null, null, null, null, KEY_DATE + " DESC");

	}

	public static void deleteAll() {
		db =getDBHelperInstance().getWritableDatabase();
		db.delete(TABLE_BLOCKED_MESSAGES_NAME, null, null);
	}

	public static void removeAllExpiredAlarms() {
		db = getDBHelperInstance().getWritableDatabase();
		long nowTimeStart = System.currentTimeMillis();
		// Rows whose expiry is at or before the current time are deleted, e.g. an expiry 1 ms in
		// the past goes and one 1 ms ahead stays; the elapsed-time log covers only this delete.
		int cntDeleted = db.delete(TABLE_BLOCKED_MESSAGES_NAME, KEY_EXPIRATION + " is not null AND " + KEY_EXPIRATION + " <= " + System.currentTimeMillis(), null);
		MyLogger.d(TAG, "Searching for expired alerts took: " + (System.currentTimeMillis() - nowTimeStart) + " ms");
		MyLogger.i(TAG, "Count blocked alarms deleted that were expired: " + cntDeleted);
	}

	public static void deleteOldHistory() {
		// 14 days × 86,400,000 ms per day = 1,209,600,000 ms before now.
		long threshold = System.currentTimeMillis() - 1209600000L;    //-14-tage in millisekunden
		Date datethreshold = new Date(threshold);
		MyLogger.d(TAG, "deleting messages older than: " + datethreshold.toLocaleString());
		db = getDBHelperInstance().getWritableDatabase();
		// A strict comparison: a row dated exactly at the threshold is kept.
		int cntDeleted = db.delete(TABLE_BLOCKED_MESSAGES_NAME, KEY_DATE + " < " + threshold, null);
		MyLogger.i(TAG, cntDeleted + " Alarme gelöscht");
	}

	public static class DBhelperBlockedMsgs extends SQLiteOpenHelper {

		/**
		 * The column order here defines the *_COLUMN index constants, so reordering columns breaks
		 * them.
		 */
		private static final String CREATE_TABLE_BLOCKED_MESSAGES_NAME = "create table " + TABLE_BLOCKED_MESSAGES_NAME + " (_id integer primary key " +
				"autoincrement not null unique,date integer not null, message varchar, _group varchar, encrypted boolean default 0, " +
				"block_reason integer not null, expiry_date integer)";

		public DBhelperBlockedMsgs(Context context, String name,
									SQLiteDatabase.CursorFactory factory, int version) {
			super(context, name, factory, version);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			MyLogger.w(TAG, "Creating databases.");
			db.execSQL(CREATE_TABLE_BLOCKED_MESSAGES_NAME);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			MyLogger.w(TAG, "Upgrading database from version "
					+ oldVersion + " to "
					+ newVersion + ", which will destroy all old data.");
			// Drops instead of migrating, so every blocked message is lost on any version change,
			// upward or downward.
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_BLOCKED_MESSAGES_NAME);
			onCreate(db);
		}
	}
}
