/*
 * Stores received alarms in a local SQLite database and serves them back to the app. Each alarm is
 * one row of alarm_messages plus any number of key/value rows in alarm_values that share its _id,
 * and a trigger drops those value rows whenever a message row is deleted. A single static DBHelper
 * creates and upgrades the schema. Each public method fetches a database from it into the shared
 * db field before working, and the private duplicate check then reuses that field. Inserts, most
 * deletions and the bulk read change publish a NewAlert event on a serialized subject so observers
 * can reload. Deleting alarms also asks AlertUpdateService for related alarms and removes those
 * too, in some paths on a background thread.
 */
package org.lorrefen.apager.android2.provider;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.google.common.collect.Lists;

import de.jaldavo.firemergency.fe2.enums.EAlarmChannel;
import de.jaldavo.firemergency.fe2.enums.EAlarmType;

import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.lorrefen.apager.android2.ApagerApp;
import org.lorrefen.apager.android2.logging.MyLogger;
import org.lorrefen.apager.android2.model.AlarmData;
import org.lorrefen.apager.android2.model.EDateFilterMode;
import org.lorrefen.apager.android2.model.EGroupFilterMode;
import org.lorrefen.apager.android2.services.alertupdate.AlertUpdateService;
import org.lorrefen.apager.android2.services.reactive.RxMethodHelper;
import org.lorrefen.apager.android2.ui.helper.FeedbackUtils;

public class AlarmProvider {

	/**
	 * Returned by insertEntry in place of a row id when the duplicate check matches. A failed
	 * insert returns -1 instead, and rowids from the autoincrement key are positive, so the three
	 * outcomes stay apart.
	 */
	public static final int ALARM_ALREADY_EXISTS = -2;

	public static final String TAG = AlarmProvider.class.getCanonicalName();

	private static final String DATABASE_NAME = "messages.db";

	/**
	 * SQLiteOpenHelper compares this with the version stored in the file and calls onUpgrade with
	 * the old number when that is lower. Raising it therefore needs a matching step there and the
	 * same column in the create statement.
	 */
	private static final int DATABASE_VERSION = 11;

	private static final String TABLE_ALARM_MESSAGES_NAME = "alarm_messages";

	private static final String TABLE_ALARM_VALUES_NAME = "alarm_values";

	public static final String KEY_ID = "_id";

	public static final String KEY_DATE = "date";

	public static final String KEY_RECEIVED_DATE = "recdate";

	public static final String KEY_MESSAGE = "message";

	public static final String KEY_GROUP = "_group";

	/**
	 * Despite the name "read", this column holds an unread flag: 1 means unread. insertEntry
	 * stores true for new alarms, and setReadStatusForAlarm stores the negation of its argument.
	 */
	public static final String KEY_UNREAD = "read";

	public static final String KEY_ENCRYPTED = "encrypted";

	public static final String KEY_INFO_KEY = "key";

	public static final String KEY_INFO_VALUE = "value";

	/**
	 * Stores AlarmData.getDbId(). The first stage of the duplicate check and
	 * checkIfAlarmIdExistsInDb match on this column exactly.
	 */
	public static final String KEY_GAE_ALARM_ID = "gae_alarm_id";

	public static final String KEY_PRESSED_FEEDBACK_STATUS = "feedback_status";

	public static final String KEY_INDICATOR_COLOR = "indicator_color";

	public static final String KEY_TITLE = "title";

	public static final String KEY_ALERT_TYPE = "alert_type";

	public static final String KEY_EXPIRY_DATE = "expiry_date";

	public static final String KEY_UUID = "uuid";

	public static final String KEY_FAVORITE = "favorite";

	public static final String KEY_OS_ID = "os_id";

	/**
	 * These positions index a full alarm_messages row from a query with a null projection and
	 * follow the column order of the create statement. Upgrades append columns in the same order,
	 * so upgraded and fresh databases agree. They do not fit the projection of getAllAlarms.
	 */
	public static final int ID_COLUMN = 0;

	public static final int DATE_COLUMN = 1;

	public static final int MESSAGE_COLUMN = 2;

	public static final int GROUP_COLUMN = 3;

	public static final int UNREAD_COLUMN = 4;

	public static final int ENCRYPTED_COLUMN = 5;

	public static final int DATE_RECEIVED_COLUMN = 6;

	public static final int GAE_ALARM_ID_COLUMN = 7;

	public static final int PRESSED_FEEDBACK_STATUS_COLUMN = 8;

	/**
	 * INFO_KEY_COLUMN and INFO_VALUE_COLUMN index an alarm_values row, where position 0 is the
	 * alarm _id.
	 */
	public static final int INFO_KEY_COLUMN = 1;

	public static final int INFO_VALUE_COLUMN = 2;

	public static final int KEY_INDICATOR_COLOR_COLUMN = 9;

	public static final int KEY_TITLE_COLUMN = 10;

	public static final int KEY_ALERT_TYPE_COLUMN = 11;

	public static final int KEY_EXPIRY_DATE_COLUMN = 12;

	public static final int KEY_UUID_COLUMN = 13;

	public static final int KEY_FAVORITE_COLUMN = 14;

	public static final int KEY_OS_ID_COLUMN = 15;

	/**
	 * Created lazily by getInstance, which, unlike getDBHelperInstance, is not synchronized.
	 */
	private static AlarmProvider instance = null;

	/**
	 * One helper for the whole process; it keeps the context passed on the first call to
	 * getDBHelperInstance.
	 */
	private static DBHelper dbHelper = null;

	private final Context context;

	/**
	 * Serialized because onNext is reached both from caller threads and from background deletions
	 * running remove(), and a plain Subject must not receive concurrent onNext calls.
	 */
	private final Subject<NewAlert> publishSubject;

	/**
	 * Reassigned by nearly every public method before use. checkIfAlarmExistsInDb reads it without
	 * fetching its own, so its caller has to set it first.
	 */
	private SQLiteDatabase db;

	/**
	 * A null context is logged and replaced by the application context. The context only matters
	 * on the first call; after that the cached helper is returned and later arguments are ignored.
	 */
	public static synchronized DBHelper getDBHelperInstance(Context context) {
		if (context == null) {
			MyLogger.e(TAG, "getDBHelperInstance() no context provided!");
			context = ApagerApp.getApagerAppContext();
		}

		if (dbHelper == null) {
			MyLogger.d(TAG, "dbHelper was null, creating new instance");

			dbHelper = new DBHelper(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		return dbHelper;
	}

	private AlarmProvider(final Context context) {
		this.context = context;
		publishSubject = PublishSubject.<NewAlert>create().toSerialized();
	}

	public static AlarmProvider getInstance(final Context context) {
		if (instance == null) {
			// Keeps the application context rather than the caller's, so the singleton does not
			// hold on to a short-lived component such as an activity.
			instance = new AlarmProvider(context.getApplicationContext());
		}
		return instance;
	}

	/**
	 * INSTANCE follows each insertEntry that passes the duplicate check, DELETE_ALARM follows
	 * removals, and READ_STATE_CHANGED follows setAllRead when it changed at least one row.
	 */
	public enum NewAlert {
		INSTANCE,
		DELETE_ALARM,
		READ_STATE_CHANGED
	}

	public Subject<NewAlert> getPublishSubject() {
		return publishSubject;
	}

	/**
	 * Interne Klasse, die für die Datenbankaktionen (create/upgrade)
	 * verwendet wird
	 */
	public static class DBHelper extends SQLiteOpenHelper {

		/**
		 * Column order here defines the *_COLUMN indexes. KEY_UNREAD defaults to 0, but
		 * insertEntry sets it to 1 explicitly.
		 */
		private static final String CREATE_TABLE_ALARM_MESSAGES = "create table " +
			TABLE_ALARM_MESSAGES_NAME + " (" + KEY_ID + " integer primary key "
			+ " autoincrement  not null  unique ," + KEY_DATE + " integer not null ," + KEY_MESSAGE +
			" varchar," + KEY_GROUP + " varchar, " + KEY_UNREAD + " boolean default 0," + KEY_ENCRYPTED + " boolean default 0," + KEY_RECEIVED_DATE + " integer," + KEY_GAE_ALARM_ID + " varchar," +
			KEY_PRESSED_FEEDBACK_STATUS + " integer default 0," + KEY_INDICATOR_COLOR + " varchar," + KEY_TITLE + " varchar, " +
			KEY_ALERT_TYPE + " integer default 0, " + KEY_EXPIRY_DATE + " integer, " + KEY_UUID + " varchar, " + KEY_FAVORITE + " boolean default 0, " + KEY_OS_ID + " integer default 0)";

		/**
		 * The composite key (_id, key) allows one value per key and alarm. This is what lets
		 * replace in updateAlarmDataValue overwrite an existing pair instead of adding a second
		 * one.
		 */
		private static final String CREATE_TABLE_ALARM_VALUES = "create table " + TABLE_ALARM_VALUES_NAME 
			+ " (" + KEY_ID + " integer not null ,"
			+ KEY_INFO_KEY + " varchar not null ," + KEY_INFO_VALUE + " varchar, primary key (" + KEY_ID + "," + 
			KEY_INFO_KEY + ") )";

		/**
		 * Because of this trigger, the delete methods only remove alarm_messages rows and rely on
		 * SQLite to clear the matching alarm_values rows.
		 */
		private static final String CREATE_TRIGGER = "create trigger delete_alarm_values after delete on "
			+ TABLE_ALARM_MESSAGES_NAME + " for each row " + " begin delete from " + TABLE_ALARM_VALUES_NAME
			+ " where " + TABLE_ALARM_VALUES_NAME + "." + KEY_ID + " = OLD." + KEY_ID + "; end";

		/**
		 * Each ALTER adds one column at the end of the table, in the order the create statement
		 * lists them, which keeps the *_COLUMN positions valid after an upgrade.
		 */
		private static final String ALTER_TABLE_VERSION_SMALLER_3 = "ALTER TABLE " + TABLE_ALARM_MESSAGES_NAME
			+ " ADD COLUMN " + KEY_RECEIVED_DATE + " integer;";
		private static final String ALTER_TABLE_VERSION_SMALLER_4 = "ALTER TABLE " + TABLE_ALARM_MESSAGES_NAME
			+ " ADD COLUMN " + KEY_GAE_ALARM_ID + " varchar;";
		private static final String ALTER_TABLE_VERSION_SMALLER_5 = "ALTER TABLE " + TABLE_ALARM_MESSAGES_NAME
			+ " ADD COLUMN " + KEY_PRESSED_FEEDBACK_STATUS + " integer default 0;";
		private static final String ALTER_TABLE_VERSION_SMALLER_6 = "ALTER TABLE " + TABLE_ALARM_MESSAGES_NAME
			+ " ADD COLUMN " + KEY_INDICATOR_COLOR + " varchar;";
		private static final String ALTER_TABLE_VERSION_SMALLER_7 = "ALTER TABLE " + TABLE_ALARM_MESSAGES_NAME
			+ " ADD COLUMN " + KEY_TITLE + " varchar;";
		private static final String ALTER_TABLE_VERSION_SMALLER_8 = "ALTER TABLE " + TABLE_ALARM_MESSAGES_NAME
			+ " ADD COLUMN " + KEY_ALERT_TYPE + " integer default 0;";
		private static final String ALTER_TABLE_VERSION_SMALLER_9 = "ALTER TABLE " + TABLE_ALARM_MESSAGES_NAME
			+ " ADD COLUMN " + KEY_EXPIRY_DATE + " integer;";
		private static final String ALTER_TABLE_VERSION_SMALLER_9_1 = "ALTER TABLE " + TABLE_ALARM_MESSAGES_NAME
			+ " ADD COLUMN " + KEY_UUID + " varchar;";
		private static final String ALTER_TABLE_VERSION_SMALLER_10 = "ALTER TABLE " + TABLE_ALARM_MESSAGES_NAME
			+ " ADD COLUMN " + KEY_FAVORITE + " boolean default 0;";
		private static final String ALTER_TABLE_VERSION_SMALLER_11 = "ALTER TABLE " + TABLE_ALARM_MESSAGES_NAME
			+ " ADD COLUMN " + KEY_OS_ID + " integer default 0;";

		private static final String TRIGGER_DELETE_ALARM_VALUES = "delete_alarm_values";

		public DBHelper(final Context context, final String name, final SQLiteDatabase.CursorFactory factory,
									  final int version) {
			super(context, name, factory, version);
		}

		/**
		 * Hier wird die Erzeugung der Datenbank vorgenommen (erster Zugriff auf
		 * DB)
		 */
		@Override
		public void onCreate(final SQLiteDatabase db) {
			// Also called from removeAll() after both tables are dropped, to rebuild the tables
			// and the trigger.
			MyLogger.w(TAG, "Creating databases.");

			db.execSQL(CREATE_TABLE_ALARM_MESSAGES);
			db.execSQL(CREATE_TABLE_ALARM_VALUES);
			db.execSQL(CREATE_TRIGGER);
		}

		/**
		 * Upgrade der Datenbank: fuegt je nach alter Version die fehlenden Spalten
		 * der Tabelle TABLE_ALARM_MESSAGES_NAME hinzu
		 */
		@Override
		public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
			// The checks are independent ifs, not else-ifs, so a database several versions behind
			// runs every missing step in order. For example, oldVersion 8 runs the steps for below
			// 9 (two columns), below 10 and below 11.
			if (oldVersion < 3) {
				MyLogger.w(TAG, "Upgrading database from version < 3. Adding timestamp received flag");
				db.execSQL(ALTER_TABLE_VERSION_SMALLER_3);
			}

			if (oldVersion < 4) {
				MyLogger.w(TAG, "Upgrading database from version < 4. Adding GAE alarm id column");
				db.execSQL(ALTER_TABLE_VERSION_SMALLER_4);
			}

			if (oldVersion < 5) {
				MyLogger.w(TAG, "Upgrading database from version < 5. Adding feedback status column");
				db.execSQL(ALTER_TABLE_VERSION_SMALLER_5);
			}

			if (oldVersion < 6) {
				MyLogger.w(TAG, "Upgrading database from version < 6. Adding indicator color column");
				db.execSQL(ALTER_TABLE_VERSION_SMALLER_6);
			}

			if (oldVersion < 7) {
				MyLogger.w(TAG, "Upgrading database from version < 7. Adding title column");
				db.execSQL(ALTER_TABLE_VERSION_SMALLER_7);
			}

			if (oldVersion < 8) {
				MyLogger.w(TAG, "Upgrading database from version < 8. Adding alert_type column");
				db.execSQL(ALTER_TABLE_VERSION_SMALLER_8);
			}

			if (oldVersion < 9) {
				MyLogger.w(TAG, "Upgrading database from version < 9. Adding expiry date column");
				db.execSQL(ALTER_TABLE_VERSION_SMALLER_9);
				db.execSQL(ALTER_TABLE_VERSION_SMALLER_9_1);
			}

			if (oldVersion < 10) {
				MyLogger.w(TAG, "Upgrading database from version < 10. Adding favorite column");
				db.execSQL(ALTER_TABLE_VERSION_SMALLER_10);
			}

			if (oldVersion < 11) {
				MyLogger.w(TAG, "Upgrading database from version < 11. Adding osId column");
				db.execSQL(ALTER_TABLE_VERSION_SMALLER_11);
			}

		}

	}

	/**
	 * Neuen Alarm einfuegen und dessen Kuerzel und Wert (da kann mehrere pro
	 * Alarm geben) Rueckgabe: ID des neuen Eintrags oder ALARM_ALREADY_EXISTS
	 */
	public long insertEntry(final AlarmData alarmMessage) {
		// Returns the new _id, ALARM_ALREADY_EXISTS when the duplicate check matches, or -1 when
		// inserting fails. Errors are logged, not thrown.
		MyLogger.d(TAG, "insertEntry() called with: alarmMessage = [" + alarmMessage + "]");
		long ret = -1;

		// Must come before checkIfAlarmExistsInDb, which queries through this field.
		db = getDBHelperInstance(context).getWritableDatabase();
		if (checkIfAlarmExistsInDb(alarmMessage)) return ALARM_ALREADY_EXISTS;

		// The message row and its value rows are written in one transaction. If anything in the
		// try throws, setTransactionSuccessful is skipped and endTransaction rolls all of them
		// back.
		db.beginTransaction();
		try {
			final String msg = alarmMessage.getMsg();
			final ContentValues values = new ContentValues();

			values.put(KEY_RECEIVED_DATE, alarmMessage.getTimeReceived());
			values.put(KEY_DATE, alarmMessage.getTime());
			values.put(KEY_MESSAGE, msg);
			values.put(KEY_GROUP, alarmMessage.getGroup());
			values.put(KEY_ENCRYPTED, alarmMessage.isEnc());
			values.put(KEY_GAE_ALARM_ID, alarmMessage.getDbId());
			values.put(KEY_INDICATOR_COLOR, alarmMessage.getColor());
			values.put(KEY_TITLE, alarmMessage.getTitle());
			values.put(KEY_ALERT_TYPE, determineAlarmTyp(alarmMessage));
			values.put(KEY_EXPIRY_DATE, alarmMessage.getExpiryDate());
			values.put(KEY_UUID, alarmMessage.getUuid());
			// a new alarm is always unread
			values.put(KEY_UNREAD, true);
			values.put(KEY_OS_ID, alarmMessage.getOsId());

			// insertOrThrow turns a failed insert into an exception so the transaction is rolled
			// back, whereas insert would just return -1.
			ret = db.insertOrThrow(TABLE_ALARM_MESSAGES_NAME, null, values);

			MyLogger.d(TAG, "Inserting into the database with result: " + ret);

			// Insert each key of this alarm as a single new row in the local
			// database
			for (final String key : alarmMessage.getData().keySet()) {
				final ContentValues valuesRows = new ContentValues();
				// Each value row takes the new message id as its _id, which links it to the
				// message and to the delete trigger.
				valuesRows.put(KEY_ID, ret);
				valuesRows.put(KEY_INFO_KEY, key);
				valuesRows.put(KEY_INFO_VALUE, alarmMessage.getData().get(key));
				final long retRows = db.insert(TABLE_ALARM_VALUES_NAME, null,
					valuesRows);
				MyLogger.d(TAG, "Extras for id=" + ret + "/" + retRows + " with key=" + key
					+ " value=" + alarmMessage.getData().get(key) + " added to database.");
			}

			// Writes the local id back so the caller's object can be used with the id-based
			// methods right away.
			alarmMessage.setId(ret);

			db.setTransactionSuccessful();
		} catch (final Exception e) {
			MyLogger.e(TAG, e.getMessage());

		} finally {
			db.endTransaction();
			// This runs in finally, so the event is also sent after a failed, rolled-back insert.
			// The early duplicate return sends none.
			publishSubject.onNext(NewAlert.INSTANCE);
		}

		return ret;
	}

	/**
	 * This method is executed for each new pager alarm
	 * <p>
	 * 1.- Check the <code>alarmType</code> field
	 * 2.- Map the alarmType to a specific alert type using the EAlarmType internal enum
	 * 3.- In case of STATUS or WEATHER channel set a specific shared pref flag
	 * to indicate this alarm channel type
	 *
	 * @param alarmMessage the new incoming alarm
	 * @return the type of alert mapped to a number (0 = alarm, 1 = info, 2 = weather, 3 = status)
	 */
	private int determineAlarmTyp(final AlarmData alarmMessage) {
		// Reads data["alarmType"] as an EAlarmType name and maps its channel: ALARM gives 1 or 0
		// by the info flag, WEATHER gives 2 and STATUS gives 3. A missing key, a name valueOf
		// rejects, a null value or any other channel all end in the same fallback. For example,
		// "FOO" makes valueOf throw, the catch logs it, and the result depends only on
		// getIsInfoAlarm().
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

		if (alarmMessage.getData().containsKey("alarmType")) {
			try {
				final EAlarmChannel channel = EAlarmType.valueOf(alarmMessage.getData().get("alarmType"))
					.getChannel();

				switch (channel) {
					case ALARM:
						return alarmMessage.getIsInfoAlarm()
							? 1
							: 0;

					case WEATHER:
						// The flag is only ever set to true here. apply() writes it
						// asynchronously, so it may not be on disk yet when insertEntry continues.
						prefs.edit()
							.putBoolean("pref_key_uses_alarm_channel_weather", true)
							.apply();

						return 2;

					case STATUS:
						prefs.edit()
							.putBoolean("pref_key_uses_alarm_channel_status", true)
							.apply();

						return 3;

					default:
						break;
				} // switch end

			} catch (final Exception e) {
				MyLogger.e(TAG, "Cannot parse: '" + alarmMessage.getData().get("alarmType") + "' to EAlarmType enum");
			}
		}

		// fallback if no usable alarmType is present
		return alarmMessage.getIsInfoAlarm() ? 1 : 0;

	}

	/**
	 * Checks only the gae alarm id column. A null or blank id returns false without querying, and
	 * a query error is logged and also gives false.
	 */
	public boolean checkIfAlarmIdExistsInDb(final String gaeAlarmId) {
		final long startMillis = System.currentTimeMillis();
		boolean ret = false;

		db = getDBHelperInstance(context).getReadableDatabase();

		try {
			if (StringUtils.isNotBlank(gaeAlarmId)) {
				final String queryString = KEY_GAE_ALARM_ID + " = ?";

				// Fetches whole rows only to count them; the cursor is closed once the count is
				// read.
				final Cursor cursor = db.query(TABLE_ALARM_MESSAGES_NAME, null, queryString, new String[]{gaeAlarmId}, null, null, null);

				if (cursor != null) {
					if (cursor.getCount() > 0) {
						ret = true;
						MyLogger.i(TAG, String.format("Alarm with gae id '%s' already exists in local DB", gaeAlarmId));
					} else {
						ret = false;
						MyLogger.d(TAG, String.format("Alarm with gae id '%s' does NOT EXIST in local DB", gaeAlarmId));
					}

					cursor.close();
				}
			} else {
				ret = false;
			}

		} catch (Exception e) {
			MyLogger.e(TAG, "Error while querying db for existence of alarm id: " + gaeAlarmId, e);
		} finally {
			MyLogger.d(TAG, String.format("*** Duplicate check took '%s' ms ***", (System.currentTimeMillis() - startMillis)));
		}

		return ret;
	}

	/**
	 * @return list of strings with all group names in the local db
	 */
	public List<String> getGroupsDistinct() {
		// Null and empty groups are left out. Duplicates are removed by both distinct and group by
		// using SQLite's default case-sensitive comparison, so "A" and "a" both appear. No order
		// is requested. On an error, the names read so far are returned.
		db = getDBHelperInstance(context).getReadableDatabase();
		final List<String> ret = new ArrayList<String>();

		try (Cursor cursor = db.query(
			true, /* distinct = true */
			TABLE_ALARM_MESSAGES_NAME,
			new String[]{AlarmProvider.KEY_GROUP},
			AlarmProvider.KEY_GROUP + " IS NOT NULL AND " + AlarmProvider.KEY_GROUP + " != ''",
			null, /* alle Argumente */
			AlarmProvider.KEY_GROUP, /* groupby klausel */
			null,
			null,
			null /* limit */
		)) {
			while (cursor.moveToNext()) {
				// The projection has one column, so index 0 is the group.
				ret.add(cursor.getString(0));
			}
		} catch (Exception e) {
			MyLogger.e(TAG, "Error while querying database for distinct groups");
		}

		return ret;
	}

	/**
	 * Runs a two-stage check on the db field set by the caller, and a null alarm or one flagged as
	 * an error indicator counts as new. Stage one matches the gae id exactly; if that query
	 * throws, the method returns false at once, so the alarm gets inserted. Stage two runs only
	 * without a match and compares alarms with the same date by trimmed, case-insensitive message
	 * and group.
	 */
	private boolean checkIfAlarmExistsInDb(AlarmData alarmMessage) {
		final long startMillis = System.currentTimeMillis();
		boolean ret = false;

		if (alarmMessage != null && !alarmMessage.isErrorIndicator()) {
			Cursor cursor = null;
			try {
				if (StringUtils.isNotBlank(alarmMessage.getDbId())) {
					final String queryString = KEY_GAE_ALARM_ID + " = ?";
					cursor = db.query(TABLE_ALARM_MESSAGES_NAME, null, queryString, new String[]{alarmMessage.getDbId()}, null, null, null);

					if (cursor != null) {
						if (cursor.getCount() > 0) {
							ret = true;
							MyLogger.i(TAG, String.format("Alarm with gae id '%s' already exists in local DB", alarmMessage.getDbId()));
						} else {
							ret = false;
							MyLogger.d(TAG, String.format("Alarm with gae id '%s' does NOT EXIST in local DB", alarmMessage.getDbId()));
						}
					}
				}
			} catch (final Exception exception) {
				MyLogger.e(TAG, "Error while querying db for existence of alarm: " + alarmMessage.getDbId(), exception);
				MyLogger.d(TAG, String.format("*** Duplicate check took '%s' ms ***", (System.currentTimeMillis() - startMillis)));
				return false;
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}

			// Stage two example: a stored row with date 1000, message " Fire A " and group "G1"
			// matches an incoming alarm with date 1000, message "fire a" and group "g1". Stored
			// rows with an empty message or group never match. A null message or group on the
			// incoming alarm throws, is logged, and leaves the result false.
			if (ret == false) {
				try {
					cursor = db.query(
						TABLE_ALARM_MESSAGES_NAME,
						null,
						KEY_DATE + " = " + alarmMessage.getTime(),
						null,
						null,
						null,
						null);

					String message;
					String group;

					if (cursor != null) {
						while (cursor.moveToNext()) {
							// Indexes 2 and 3 are MESSAGE_COLUMN and GROUP_COLUMN of the full row.
							message = cursor.getString(2);
							group = cursor.getString(3);

							if (!TextUtils.isEmpty(message)) {
								if (message.trim().equalsIgnoreCase(alarmMessage.getMsg().trim())) {
									if (!TextUtils.isEmpty(group)) {
										if (group.trim().equalsIgnoreCase(alarmMessage.getGroup().trim())) {
											MyLogger.i(TAG, String.format("Alarm with timestamp '%s', group '%s' and message '%s'(...) already exists in DB", alarmMessage.getTime(), alarmMessage.getGroup(), StringUtils.left(alarmMessage.getMsg(), 10)));
											ret = true;
											break;
										}
									}
								}
							}
						}

						if (!ret) {
							MyLogger.d(TAG, String.format("Alarm with timestamp '%s', group '%s' and message '%s'(...) does NOT EXIST in DB", alarmMessage.getTime(), alarmMessage.getGroup(), StringUtils.left(alarmMessage.getMsg(), 10)));
						}
					}
				} catch (final Exception exception) {
					MyLogger.e(TAG, "Error while querying db for existence of alarm: " + alarmMessage.getDbId(), exception);
				} finally {
					if (cursor != null) {
						cursor.close();
					}
				}
			}
		}

		MyLogger.d(TAG, String.format("*** Duplicate check took '%s' ms ***", (System.currentTimeMillis() - startMillis)));
		return ret;
	}

	/**
	 * True only when exactly one row changed, so an unknown id gives false. No NewAlert event is
	 * sent.
	 */
	public boolean setFeedbackStatusForAlarm(final long alarmId, final FeedbackUtils.EStatus eStatus) {
		MyLogger.d(TAG, "setFeedbackStatusForAlarm() called with: alarmId = [" + alarmId + "], eStatus = [" + eStatus + "]");
		db = getDBHelperInstance(context).getWritableDatabase();
		boolean ret = false;

		try {
			final ContentValues args = new ContentValues();
			args.put(KEY_PRESSED_FEEDBACK_STATUS, eStatus.getVal());
			ret = db.update(TABLE_ALARM_MESSAGES_NAME, args, KEY_ID + " = " + alarmId, null) == 1;
		} catch (final Exception e) {
			MyLogger.e(TAG, "error while trying to set feedback status", e);
			return false;
		}

		return ret;
	}


	/**
	 * Runs one count query per type and maps each type to its number of unread rows. A type with
	 * no rows maps to 0, and a repeated type simply writes the same key again. Query errors are
	 * not caught here.
	 */
	public HashMap<Integer, Integer> getUnreadCountForAlarmTypes(List<Integer> mAlertTypes) {
		db = getDBHelperInstance(context).getReadableDatabase();
		HashMap<Integer, Integer> ret = new HashMap<>();

		for (Integer alertType : mAlertTypes) {
			final String whereClause = KEY_UNREAD + " = 1" + " AND " + KEY_ALERT_TYPE + " = " + alertType;

			Cursor cursor = db.query(TABLE_ALARM_MESSAGES_NAME, null, whereClause, null, null, null, null);
			ret.put(alertType, cursor.getCount());
			cursor.close();
		}

		return ret;
	}

	/**
	 * Stores the negation because the column is an unread flag: isRead true writes 0. Returns true
	 * only when exactly one row changed, and sends no event.
	 */
	public boolean setReadStatusForAlarm(final long alarmId, boolean isRead) {
		MyLogger.d(TAG, "setReadStatusForAlarm() called with: alarmId = [" + alarmId + "], isRead = [" + isRead + "]");
		db = getDBHelperInstance(context).getWritableDatabase();
		boolean ret = false;

		try {
			final ContentValues clientData = new ContentValues();

			clientData.put(KEY_UNREAD, !isRead);
			ret = db.update(TABLE_ALARM_MESSAGES_NAME, clientData, KEY_ID + " = " + alarmId, null) == 1;
		} catch (final Exception e) {
			MyLogger.e(TAG, "Error while trying to set read status", e);
			return false;
		}

		return ret;
	}

	/**
	 * Clears the unread flag on every row of the given type, favorites included, and publishes
	 * READ_STATE_CHANGED only when at least one row changed.
	 */
	public void setAllRead(int alertTypeFilter) {
		MyLogger.d(TAG, "setAllRead() called with: alertTypeFilter = [" + alertTypeFilter + "]");
		db = getDBHelperInstance(context).getWritableDatabase();

		try {
			final ContentValues clientData = new ContentValues();
			clientData.put(KEY_UNREAD, false);
			if (db.update(TABLE_ALARM_MESSAGES_NAME, clientData, AlarmProvider.KEY_ALERT_TYPE + "=" + alertTypeFilter, null) > 0) {
				publishSubject.onNext(NewAlert.READ_STATE_CHANGED);
			}
		} catch (final Exception e) {
			MyLogger.e(TAG, "Error while trying to set all alarm read for filter type: " + alertTypeFilter, e);
		}

	}

	/**
	 * Alarm aktualisieren
	 */
	public void updateAlarmDataValue(final long alarmDataId, final String alarmDataMapKey,
																	 final String alarmDataMapValue, boolean forceInsertIfNonExistent) {
		// With forceInsertIfNonExistent, replace relies on the (_id, key) primary key: an existing
		// pair is deleted and reinserted, a new one is inserted, and count is the new rowid or -1.
		// Without it, only an existing pair is updated and count is the number of changed rows, so
		// 0 means the key was absent and nothing was written. Errors are only logged.
		MyLogger.d(TAG, "updateAlarmDataValue() called with: alarmDataId = [" + alarmDataId + "], alarmDataMapKey = [" + alarmDataMapKey + "], alarmDataMapValue = [" + alarmDataMapValue + "]");

		if (forceInsertIfNonExistent) {
			MyLogger.d(TAG, "Replace mode - will insert non existing row or update existing row");
		}

		db = getDBHelperInstance(context).getWritableDatabase();

		try {
			long count;
			final ContentValues contentValues = new ContentValues();
			contentValues.put(AlarmProvider.KEY_INFO_VALUE, alarmDataMapValue);

			if (forceInsertIfNonExistent) {
				contentValues.put(AlarmProvider.KEY_ID, alarmDataId);
				contentValues.put(AlarmProvider.KEY_INFO_KEY, alarmDataMapKey);
				count = db.replace(TABLE_ALARM_VALUES_NAME, null, contentValues);
			} else {
				count = db.update(AlarmProvider.TABLE_ALARM_VALUES_NAME, contentValues,
					AlarmProvider.KEY_ID + " = ? AND " + AlarmProvider.KEY_INFO_KEY + " = ?",
					new String[]{String.valueOf(alarmDataId), alarmDataMapKey});
			}

			if (forceInsertIfNonExistent) {
				MyLogger.i(TAG, "ID updated / inserted row: " + count);
			} else {
				MyLogger.i(TAG, "Count updated: " + count);
			}
		} catch (final Exception e) {
			MyLogger.e(TAG, "Error while updating alarmDataMapKey " + alarmDataMapKey + " with value " + alarmDataMapValue);
		}

	}

	/**
	 * Returns the value of the first matching row, or "" when there is none or the query fails.
	 */
	public String getAlarmDataValueForAlarmIdAndKey(final long alarmDataId, final String alarmDataKey) {
		MyLogger.v(TAG, "getAlarmDataValueForAlarmAndKey() called with: alarmDataId = [" + alarmDataId + "], alarmDataMapKey = [" + alarmDataKey + "]");

		String ret = "";

		db = getDBHelperInstance(context).getWritableDatabase();

		try (Cursor cursor = db.query(TABLE_ALARM_VALUES_NAME,
			null,
			AlarmProvider.KEY_ID + " = ? AND " + AlarmProvider.KEY_INFO_KEY + " = ?",
			new String[]{String.valueOf(alarmDataId), alarmDataKey},
			null, null, null)) {

			if (cursor.moveToFirst()) {
				ret = cursor.getString(INFO_VALUE_COLUMN);
			}

		} catch (Exception e) {
			MyLogger.e(TAG, "Error while looking up alarmDataMapKey " + alarmDataKey + " for alarm with id: " + alarmDataId);
		}

		return ret;
	}

	/**
	 * Looks up all alarm ids that have the given key/value pair in the alarm value table
	 *
	 * @param alarmDataKey   the HashMap key of the value in the parent alarm
	 * @param alarmDataValue the corresponding value
	 * @return a list of alarm data ids in the alarm value table
	 */
	public ArrayList<Long> getAlarmDataIdsForAlarmDataKeyAndValue(final String alarmDataKey,
																																final String alarmDataValue) {
		// Matches key and value exactly. Since (_id, key) is the primary key, an alarm can appear
		// at most once in the result. Errors are logged, and the ids read so far are returned.
		MyLogger.d(TAG, "getAlarmDataIdsForAlarmDataValue() called with: alarmDataKey = [" + alarmDataKey + "], alarmDataValue = [" + alarmDataValue + "]");
		final ArrayList<Long> alarmDataIds = Lists.newArrayList();

		db = getDBHelperInstance(context).getWritableDatabase();

		try (Cursor cursor = db.query(TABLE_ALARM_VALUES_NAME,
			null,
			AlarmProvider.KEY_INFO_KEY + " = ? AND " + AlarmProvider.KEY_INFO_VALUE + " = ?",
			new String[]{alarmDataKey, alarmDataValue},
			null, null, null)) {

			while (cursor.moveToNext()) {
				// INFO_KEY_COLUMN - 1 is 0, the _id column of alarm_values.
				alarmDataIds.add(cursor.getLong(AlarmProvider.INFO_KEY_COLUMN - 1));
			}

		} catch (Exception e) {
			MyLogger.e(TAG, "Error while looking up alarmDataIds for key " + alarmDataKey + " and value: " + alarmDataValue);
		}

		MyLogger.d(TAG, String.format(Locale.getDefault(), "Found '%d' alarmData Ids in alarm value table", alarmDataIds.size()));
		return alarmDataIds;
	}

	/**
	 * Favorites are kept by removeAll(int), which deletes only rows with favorite = 0. Returns
	 * true only when exactly one row changed; no event is sent.
	 */
	public boolean setFavoriteStatusForAlarm(long alarmId, boolean isFavorite) {
		MyLogger.d(TAG, "setFavoriteStatusForAlarm() called with: alarmId = [" + alarmId + "], isFavorite = [" + isFavorite + "]");
		db = getDBHelperInstance(context).getWritableDatabase();
		boolean ret = false;

		try {
			final ContentValues args = new ContentValues();
			args.put(AlarmProvider.KEY_FAVORITE, isFavorite);
			ret = db.update(TABLE_ALARM_MESSAGES_NAME, args, KEY_ID + " = " + alarmId, null) == 1;
		} catch (final Exception e) {
			MyLogger.e(TAG, "Error while trying to set favorite status", e);
			return false;
		}

		return ret;
	}

	/**
	 * @return Das Telegramm mit der ID alarmId
	 */
	public AlarmData getAlarmByInternalDbId(final long alarmId, boolean setReadFlag) {
		// Rebuilds an AlarmData from its message row, read by the *_COLUMN positions, and from its
		// value rows. Returns null when no row has the id. On an exception, the error is logged
		// and whatever was built so far, possibly null, is returned.
		Cursor cursor = null;
		Cursor dataCursor = null;
		AlarmData ret = null;
		boolean isRead = false;

		db = getDBHelperInstance(context).getReadableDatabase();

		try {
			cursor = db.query(TABLE_ALARM_MESSAGES_NAME, null, AlarmProvider.KEY_ID + " = " + alarmId, null, null, null,
				null);
			if (cursor.moveToFirst()) {
				ret = new AlarmData();
				ret.setId(alarmId);
				ret.setRead(cursor.getInt(UNREAD_COLUMN) == 0);
				// Despite its name, isRead is true when the stored flag is 1, meaning the alarm is
				// still unread, so the update at the end writes only for unread alarms. Example:
				// with flag 1 and setReadFlag true, the result gets setRead(false), then
				// setReadStatusForAlarm(alarmId, true) stores 0. The returned object still reports
				// unread.
				isRead = cursor.getInt(UNREAD_COLUMN) == 1;
				ret.setGroup(cursor.getString(GROUP_COLUMN));
				ret.setMsg(cursor.getString(MESSAGE_COLUMN));
				ret.setTime(cursor.getLong(DATE_COLUMN));
				ret.setTimeReceived(cursor.getLong(DATE_RECEIVED_COLUMN));
				ret.setDbId(cursor.getString(GAE_ALARM_ID_COLUMN));
				ret.setExpiryDate(cursor.getLong(KEY_EXPIRY_DATE_COLUMN));
				ret.setUuid(cursor.getString(KEY_UUID_COLUMN));
				ret.setPressedFeedbackStatus(FeedbackUtils.EStatus.fromIntVal(cursor.getInt(PRESSED_FEEDBACK_STATUS_COLUMN)));
				ret.setFavorite(cursor.getInt(KEY_FAVORITE_COLUMN) == 1);
				ret.setOsId(cursor.getLong(KEY_OS_ID_COLUMN));

				if (cursor.getInt(ENCRYPTED_COLUMN) == 1) {
					ret.setEnc(true);
				}

				// The message cursor is closed before the second query, and the isClosed checks in
				// finally keep it from being closed twice.
				if (!cursor.isClosed()) {
					cursor.close();
				}

				dataCursor = db.query(TABLE_ALARM_VALUES_NAME, null, AlarmProvider.KEY_ID + " = " + alarmId, null, null,
					null, null);

				if (dataCursor.moveToFirst()) {
					do {
						final String key = dataCursor.getString(INFO_KEY_COLUMN);
						final String value = dataCursor.getString(INFO_VALUE_COLUMN);

						ret.getData().put(key, value);

					} while (dataCursor.moveToNext());
				}

			} else {
				// The finally block still runs on this return and closes the message cursor.
				return null;
			}
		} catch (final Exception e) {
			MyLogger.e(TAG, e.getMessage());

		} finally {

			if (cursor != null) {
				if (!cursor.isClosed()) {
					cursor.close();
				}
			}

			if (dataCursor != null) {
				if (!dataCursor.isClosed()) {
					dataCursor.close();
				}
			}
		}

		if (setReadFlag && isRead) {
			setReadStatusForAlarm(alarmId, true);
		}

		return ret;
	}

	/**
	 * Einen Alarm loeschen
	 */
	public boolean remove(final long messageId, boolean removeCorrespondingUpdateEntity) {
		// Deletes the message row, the trigger clears its values, and DELETE_ALARM is sent even
		// when no row matched. With removeCorrespondingUpdateEntity, the related alarms are
		// removed on a background thread, so this returns before they are gone.
		boolean deleteResult = false;
		db = getDBHelperInstance(context).getWritableDatabase();
		deleteResult = db.delete(TABLE_ALARM_MESSAGES_NAME, KEY_ID + " = " + messageId, null) > 0;

		if (removeCorrespondingUpdateEntity) {
			removeCorrespondingUpdateEntities(messageId);
		}

		publishSubject.onNext(AlarmProvider.NewAlert.DELETE_ALARM);
		return deleteResult;
	}

	/**
	 * Deletes each listed alarm without sending an event itself, then resolves and removes the
	 * related alarms on the calling thread.
	 */
	private void removeMultipleEntriesByAlarmId(final ArrayList<Long> alarmDataIds) {
		db = getDBHelperInstance(context).getWritableDatabase();

		alarmDataIds.stream()
			.forEach(alarmDataId -> db.delete(TABLE_ALARM_MESSAGES_NAME, KEY_ID + " = " + alarmDataId, null));

		removeCorrespondingUpdateEntities(alarmDataIds, false);
	}

	/**
	 * Runs on a background thread. Each related id from AlertUpdateService is removed with
	 * remove(id, false), so the cascade stops after one level and each removal sends its own
	 * DELETE_ALARM.
	 */
	private void removeCorrespondingUpdateEntities(long messageId) {
		RxMethodHelper.runActionOnBackgroundThreadAsCompletable(() -> {
			final List<Long> alarmsToDelete = AlertUpdateService.INSTANCE.removeUpdateEntityAndCorresponding(messageId, context);

			if (alarmsToDelete.size() > 0) {
				MyLogger.d(TAG, String.format(Locale.getDefault(), "Received '%d' corresponding alarms to delete", alarmsToDelete.size()));
				alarmsToDelete.stream()
					.filter(Objects::nonNull)
					.forEach(alarmId -> remove(alarmId, false));
			}
		})
			.subscribe(() -> MyLogger.d(TAG, "Done deleting alert updates for id: " + messageId),
				e -> MyLogger.e(TAG, "Error while deleting", e));
	}


	/**
	 * With runInBackground, the work is fire-and-forget and its outcome is only logged; otherwise
	 * the caller blocks until it is done.
	 */
	private void removeCorrespondingUpdateEntities(List<Long> alarmIdsToDelete, boolean runInBackground) {
		final long startMillis = System.currentTimeMillis();

		if (runInBackground) {
			RxMethodHelper.runActionOnBackgroundThreadAsCompletable(() -> removeCorrespondingUpdateEntitiesInner(alarmIdsToDelete))
				.subscribe(() -> MyLogger.d(TAG, String.format(Locale.getDefault(), "Done deleting alert updates. Took '%d' ms", (System.currentTimeMillis() - startMillis))),
					e -> MyLogger.e(TAG, "Error while deleting", e));
		} else {
			removeCorrespondingUpdateEntitiesInner(alarmIdsToDelete);
		}
	}


	/**
	 * Each removal uses remove(id, false), so the related alarms of related alarms are not
	 * followed.
	 */
	private void removeCorrespondingUpdateEntitiesInner(List<Long> alarmIdsToDelete) {
		/**
		 * These are all related alarms that need to be deleted
		 * can contain duplicates - inner stream flattening and collection to distinct list here
		 **/
		alarmIdsToDelete.stream()
			.flatMap(alarmId -> AlertUpdateService.INSTANCE.removeUpdateEntityAndCorresponding(alarmId, context).stream())
			.distinct()
			.collect(Collectors.toList())
			.stream()
			.forEach(alarmId -> {
				remove(alarmId, false);
			});
	}

	/**
	 * Einen Cursor fuer alle Telegramme erstellen
	 */
	public Cursor getAllAlarms(final int alertTypeFilter) {
		// Returns one alert type, newest first by alarm date. The projection order differs from
		// the *_COLUMN indexes, so columns must be looked up by name. The caller owns the cursor
		// and must close it.
		db = getDBHelperInstance(context).getReadableDatabase();

		return db.query(TABLE_ALARM_MESSAGES_NAME, new String[]{KEY_ID, KEY_DATE, KEY_MESSAGE,
						KEY_GROUP, KEY_ENCRYPTED, KEY_RECEIVED_DATE, KEY_INDICATOR_COLOR, KEY_TITLE,
						KEY_EXPIRY_DATE, KEY_UUID, KEY_UNREAD, KEY_FAVORITE, KEY_OS_ID},
				AlarmProvider.KEY_ALERT_TYPE + "=?", new String[]{Integer.toString(alertTypeFilter)}, null, null,
				KEY_DATE + " DESC");
	}

	/**
	 * Alle Alarme loeschen
	 */
	public void removeAll() {
		// Drops and recreates both tables and the trigger instead of deleting rows. onCreate is
		// called directly because SQLiteOpenHelper runs it on its own only for a new file.
		// Deleting all update entities is started on a background thread without waiting for it.
		db = getDBHelperInstance(context).getWritableDatabase();
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_ALARM_MESSAGES_NAME);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_ALARM_VALUES_NAME);
		getDBHelperInstance(context).onCreate(db);

		RxMethodHelper.runActionOnBackgroundThreadAsCompletable(() -> AlertUpdateService.INSTANCE.deleteAllEntities(context)).subscribe();

		publishSubject.onNext(AlarmProvider.NewAlert.DELETE_ALARM);
	}

	/**
	 * The ids are read first because they cannot be looked up once deleted; the same where clause
	 * then deletes the rows, keeping favorites. A zero id is skipped. If the read fails, the
	 * delete still runs, and only the ids already read get their update entities removed.
	 */
	public void removeAll(final int alertTypeInt) {
		MyLogger.d(TAG, "removeAll() called with: alertTypeInt = [" + alertTypeInt + "]");

		db = getDBHelperInstance(context).getWritableDatabase();
		final List<Long> ids = new ArrayList<>();
		final String whereClause = KEY_ALERT_TYPE + "=" + alertTypeInt + " AND " + KEY_FAVORITE + " = 0";

		try (Cursor cursor = db.query(TABLE_ALARM_MESSAGES_NAME,
			new String[]{KEY_ID},
			whereClause,
			null,
			null,
			null,
			null)) {

			if (cursor.moveToFirst()) {
				do {
					final long value = cursor.getLong(0);
					if (value != 0) {
						ids.add(value);
					}
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			MyLogger.e(TAG, "Error while deleting alarms with type: " + alertTypeInt);
		}

		MyLogger.i(TAG, String.format(Locale.getDefault(), "Deleting '%d' alarms now", ids.size()));
		db.delete(TABLE_ALARM_MESSAGES_NAME, whereClause, null);

		// remove corresponding alertUpdate table rows
		removeCorrespondingUpdateEntities(ids, true);

		publishSubject.onNext(AlarmProvider.NewAlert.DELETE_ALARM);
	}

	public int removeAlarmsByFe2UserId(final String fe2UserId) {
		MyLogger.w(TAG, "*** Removing all alarms received by fe2UserId: " + fe2UserId + " ***");
		// Finds alarms whose value rows have fe2UserId equal to the argument, then deletes them.
		// The return value is the number of ids found, not a count of deleted rows. No event is
		// sent directly.
		final ArrayList<Long> alarmDataIds = getAlarmDataIdsForAlarmDataKeyAndValue("fe2UserId", fe2UserId);
		removeMultipleEntriesByAlarmId(alarmDataIds);

		return alarmDataIds.size();
	}

	public void removeAlarmByUuid(String uuid) {
		// The id is read before the delete so update entities can still be resolved; 0 means no
		// row was found, and that cleanup is skipped. Every row with the uuid is deleted, but only
		// the first id found gets the cleanup. DELETE_ALARM is sent in every case.
		db = getDBHelperInstance(context).getWritableDatabase();
		final String whereClause = KEY_UUID + " = ?";
		final String[] whereArgs = new String[]{String.valueOf(uuid)};
		long alarmId = 0;

		try (Cursor cursor = db.query(TABLE_ALARM_MESSAGES_NAME, new String[]{KEY_ID},
			whereClause,
			whereArgs,
			null,
			null,
			null)) {

			if (cursor.moveToFirst()) {
				alarmId = cursor.getLong(0);
			}

		} catch (Exception e) {
			MyLogger.e(TAG, "Error while deleting alarm with uuid: " + uuid, e);
		}

		db.delete(TABLE_ALARM_MESSAGES_NAME, whereClause, whereArgs);

		if (alarmId != 0) {
			removeCorrespondingUpdateEntities(alarmId);
		}

		publishSubject.onNext(AlarmProvider.NewAlert.DELETE_ALARM);

	}

	/**
	 * Removes all alarms that have a set expiry date that is smaller than or equal to the current system time
	 */
	public void removeAllExpiredAlarms() {
		// A null expiry never expires, and the bound is inclusive: expiry 1000 with a current time
		// of 1000 deletes the row. No event is sent and no update entities are removed.
		db = getDBHelperInstance(context).getWritableDatabase();
		final long start = System.currentTimeMillis();

		db.delete(TABLE_ALARM_MESSAGES_NAME, AlarmProvider.KEY_EXPIRY_DATE + " is not null AND " + AlarmProvider.KEY_EXPIRY_DATE + " <= " + System.currentTimeMillis(), null);
		MyLogger.d(TAG, "Searching for expired alerts took: " + (System.currentTimeMillis() - start) + " ms");
	}

	/**
	 * Finds the row with the largest _id, meaning the most recently inserted alarm rather than the
	 * newest by date. Returns its _id from column 0, or -1 for an empty table. The return inside
	 * try still runs the finally that closes the cursor.
	 */
	public long getLastReceivedAlarm() {
		db = getDBHelperInstance(context).getReadableDatabase();
		Cursor cursor = null;

		try {
			cursor = db.query(TABLE_ALARM_MESSAGES_NAME, null, KEY_ID + " = " + "(SELECT MAX(" + KEY_ID + ") FROM " + TABLE_ALARM_MESSAGES_NAME + " )", null, null,
				null, null);

			if (cursor.moveToFirst()) {
				final long id = cursor.getLong(0);
				MyLogger.i(TAG, "newest alarm in queue has id: " + id);

				return id;
			} else {
				if (!cursor.isClosed()) {
					cursor.close();
				}
			}
		} finally {
			if (!cursor.isClosed()) {
				cursor.close();
			}
		}

		return -1;
	}

	/**
	 * Filter mit abfrage nach filter
	 *
	 * @param useText           ggf. filtern auf message
	 * @param textFilterString  filter nach Zeichenketten in message
	 * @param useGroup          ggf. filtern nach groupColumn
	 * @param groupFilterString Modus des Gruppenfilters
	 * @param groupFilterText   Gruppenname
	 * @param useDate           ggf. filtern nach Datum
	 * @param dateFilterString  Modus des Datumsfilters
	 * @param dateFilterTime    Datumsgrenze in Millisekunden
	 * @param alertTypeFilter   Alarmtyp
	 * @return Cursor fuer die Telegramme
	 */
	public Cursor getAlarmsByQuery(boolean useText, String textFilterString, boolean useGroup,
																 EGroupFilterMode groupFilterString, String groupFilterText, boolean useDate,
																 EDateFilterMode dateFilterString,
																 Long dateFilterTime,
																 int alertTypeFilter) {
		// Builds one raw query with three placeholders (message, group, date) and a comparison
		// marker that the switch replaces. A NULL message or group never matches LIKE, even with
		// "%", so every query here leaves such rows out.
		db = getDBHelperInstance(context).getReadableDatabase();
		final String[] filterArgs = new String[3];

		// Filtertext
		String where = "select * from " + TABLE_ALARM_MESSAGES_NAME + " where " + KEY_ALERT_TYPE + "=" + alertTypeFilter + " AND " + KEY_MESSAGE + " like ? AND " +
			KEY_GROUP + " like ? AND " + KEY_DATE + " &COMPSIGN& ? ORDER BY " + KEY_DATE + " DESC";

		// Without a date filter the limit is now, so only "before" applies.
		switch (useDate ? dateFilterString : EDateFilterMode.BEFORE) {
			case AFTER:
				where = where.replace("&COMPSIGN&", ">");
				break;
			case BEFORE:
				where = where.replace("&COMPSIGN&", "<");
				break;
			default:
				break;
		}

		// LIKE in SQLite is case-insensitive for ASCII, so "fire" becomes "%fire%" and matches
		// "Big FIRE".
		if (useText) {
			filterArgs[0] = "%" + textFilterString + "%";
		} else {
			filterArgs[0] = "%";
		}

		if (useGroup) {
			switch (groupFilterString) {
				// Without wildcards, LIKE acts as a case-insensitive match on the whole name for
				// ASCII, though any % or _ in the group text still act as wildcards.
				case IS:
					filterArgs[1] = groupFilterText;
					break;
				case CONTAINS:
					filterArgs[1] = "%" + groupFilterText + "%";
					break;
			}

		} else {
			filterArgs[1] = "%";
		}

		if (useDate) {
			// Bound as text; SQLite applies the date column's integer affinity to it, so the
			// comparison is numeric.
			filterArgs[2] = dateFilterTime + ""; // timestamp millis
		} else {
			// no date filter: use the current time as limit
			dateFilterTime = System.currentTimeMillis();
			filterArgs[2] = dateFilterTime + ""; // timestamp millis to now
		}

		MyLogger.d(TAG, "Datumsfilter Grenze: " + new Date(dateFilterTime).toLocaleString());

		MyLogger.v(TAG, "performing query: " + where);

		for (final String item : filterArgs) {
			MyLogger.d(TAG, "arg: " + item);
		}

		Cursor cursor = null;
		cursor = db.rawQuery(where, filterArgs);

		// moveToFirst leaves the returned cursor on its first row, not before it, so a caller loop
		// that starts with moveToNext skips that row.
		if (cursor.moveToFirst()) {
			MyLogger.d(TAG, "Anzahl Einträge unter Cursor: " + cursor.getCount());
		} else {
			MyLogger.d(TAG, "Cursor enthält keine Einträge");
		}

		return cursor;
	}

}
