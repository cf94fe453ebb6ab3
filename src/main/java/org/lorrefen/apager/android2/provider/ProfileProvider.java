package org.lorrefen.apager.android2.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;

import org.lorrefen.apager.android2.ApagerApp;
import org.lorrefen.apager.android2.R;
import org.lorrefen.apager.android2.logging.MyLogger;
import org.lorrefen.apager.android2.model.GroupProfile;
import org.lorrefen.apager.android2.model.GroupProfileLite;

/**
 * 
 * @see org.lorrefen.apager.android2.model.GroupProfile
 */
public class ProfileProvider {
	
	/**
	 * This state is static and shared. Every method reassigns db from the one helper.
	 */
	private static SQLiteDatabase db;				//database
	private static DBHelperProfiles dbHelper;
	private static Context context;

	/**
	 * Synchronized so concurrent first callers can't build two helpers for the same file.
	 */
	private synchronized static DBHelperProfiles getDBHelperInstance() {
		// This is the only place context is assigned. The first call therefore always falls back
		// to the application context.
		if (context == null) {
			MyLogger.e(TAG, "getDBHelperInstance() kein Context bereitgestellt!");
			context = ApagerApp.getApagerAppContext();
		}
		if (dbHelper == null) {
			MyLogger.d(TAG, "dbHelper was null, creating new instance");
			// context must be set before the helper is built, because DBHelperProfiles.onCreate
			// reads the static context for the default profile name.
			dbHelper = new DBHelperProfiles(context, DATABASE_NAME, null, DATABASE_VERSION);
		}
		return dbHelper;
	}

	//Database Name and Version
	private static final String DATABASE_NAME = "profiles.db";
	/**
	 * Any increase drops and recreates the table in onUpgrade, losing every stored profile except
	 * the new default.
	 */
	private static final int DATABASE_VERSION = 3;
	
	//Table name
	private static final String TABLE_PROFILES_NAME = "group_profiles";

	
	// Column Indexes
	public static final int KEY_COLUMN 			= 0;	// _id SQlite Column
	/**
	 * These are positions in CREATE_TABLE_PROFILES. They are valid only with a null projection, as
	 * in getGroupProfileById.
	 */
	public static final int SOUND_MODE_COLUMN 	= 1;
	public static final int VOLUME_COLUMN 		= 2;
	public static final int SOUND_REPEAT_COLUMN = 3;
	public static final int VIBRATION_COLUMN 	= 4;
	public static final int LED_COLUMN 			= 5;
	public static final int CAM_LIGHT_COLUMN 	= 6;
	public static final int NAME_COLUMN 		= 7;
	public static final int TTS_COLUMN          = 8;
	
	//Column Keys
	public static final String KEY_ID 			= "_id"; // pflichtfelder
	public static final String KEY_SOUND_MODE 	= "sound_mode";
	public static final String KEY_VOLUME 		= "volume";
	public static final String KEY_SOUND_REPEAT = "sound_repeat";
	public static final String KEY_VIBRATION 	= "vibration";
	public static final String KEY_LED 			= "led";
	public static final String KEY_CAM_LIGHT 	= "cam_light";
	public static final String KEY_NAME 		= "_name";
	public static final String KEY_TTS         = "tts";
	
	
	private static String TAG = "org.lorrefen.apager.android2.provider.ProfileProvider";

	/**
	 * creates the profile table and its first default profile
	 */
	public static class DBHelperProfiles extends SQLiteOpenHelper{
		
		/**
		 * SQLite keeps the boolean columns as integers. ContentValues booleans are stored as 1 or
		 * 0, which is why reads compare with 1.
		 */
		private static final String CREATE_TABLE_PROFILES = 
				"create table " + TABLE_PROFILES_NAME + 
				" (" +
				KEY_ID			 + " integer primary key  autoincrement  not null unique," +
				KEY_SOUND_MODE 	 + " integer not null, " +
				KEY_VOLUME		 + " integer not null, " +
				KEY_SOUND_REPEAT + " boolean not null, " +
				KEY_VIBRATION	 + " integer not null, " +
				KEY_LED 		 + " boolean not null, " +
				KEY_CAM_LIGHT	 + " boolean not null, " +
				KEY_NAME		 + " varchar not null, " +
				KEY_TTS			 + " boolean not null"  +
				")";
		
		public DBHelperProfiles(
				final Context _context,
				final String _name,
				final SQLiteDatabase.CursorFactory _factory,
				final int _version) 
		{
			super(_context, _name, _factory, _version);
		}

		//first-time creation of the whole database
		@Override
		public void onCreate(final SQLiteDatabase _db) {
			MyLogger.w(TAG, "Creating databases.");
			
			_db.execSQL(CREATE_TABLE_PROFILES);
			// create first profile		
			Long firstDbIndex = insertFirstEntry(
						new GroupProfile(
							context.getString(R.string.profile_name_default),
							0,
							0, 			
							true, 	// sound repeat
							0,										
							false,	// no led
							false,	// no cam light
							false),
						_db);
			MyLogger.v(TAG, "first index of database: " + firstDbIndex);
		}

		@Override
		public void onUpgrade(final SQLiteDatabase _db, final int _oldVersion, final int _newVersion) {
			MyLogger.w(TAG, "Upgrading database from version " + _oldVersion + " to "
					+ _newVersion + ", which will destroy all old data.");

			// The old rows are not migrated. After this only the default profile exists.
			_db.execSQL("DROP TABLE IF EXISTS " + TABLE_PROFILES_NAME);
			onCreate(_db);
		}

	}
	
	/**
	* get all available profile names as object
	 */
	public static List<GroupProfileLite> getAllProfileNames() {
		// prepare for return statement
		List<GroupProfileLite> test = new ArrayList<GroupProfileLite>();

		db = getDBHelperInstance().getReadableDatabase();
		// get all profiles
		Cursor c = db.query(TABLE_PROFILES_NAME,		//table name
				new String[] { KEY_ID, KEY_NAME },		//columns we're interested in = null for all
				null,										//where clause = null -> all entries
				null,										//filters 
				null,										// group by = null
				null,										// having
				KEY_ID);									// order by id

		//positioning cursor on the first element - if available
		if (c.moveToFirst()) {
			do {
				// Indexes 0 and 1 refer to this two-column projection, not to the table's *_COLUMN
				// positions.
				test.add(new GroupProfileLite(c.getInt(0), c.getString(1)));
			} while (c.moveToNext());
		}
		c.close();
		return test;
	}

	/**
	 * Names aren't unique in the schema. If several rows match, the loop keeps the one with the
	 * highest id. The result is null when none match.
	 */
	public static GroupProfileLite getAvailabilityOfName(String probeName)
	{
		GroupProfileLite test = null;
		db = getDBHelperInstance().getReadableDatabase();

		// get profiles with same name
		Cursor c = db.query(TABLE_PROFILES_NAME,		// table name
				new String[] { KEY_ID, KEY_NAME },      // columns we are interested in = null for all
				KEY_NAME + "=?",						// where clause: matching name
				new String[] { probeName }, //filters
				null,										// group by = null
				null,										// having
				KEY_ID);									// order by id

		if (c.moveToFirst()) {
			do {
				test = new GroupProfileLite(c.getInt(0), c.getString(1));
			} while (c.moveToNext());
		}
		c.close();
		return test;
	}

	/**
	 * get all available profile names mapped by their id
	 */
	public static SparseArray<String> getAllProfileNamesAsSparseArray()
	{
		// prepare for return statement
		SparseArray<String> test = new SparseArray<String>();
				
		db = getDBHelperInstance().getReadableDatabase();	
		// get all profiles
		Cursor c = db.query(TABLE_PROFILES_NAME,		//table name
													new String[] { KEY_ID, KEY_NAME }, //columns we're interested in = null for all
													null, //where clause = null -> all entries
													null, //filters
													null, // group by = null
													null, // having
													KEY_ID); // order by id
		//positioning cursor on the first element - if available
		if (c.moveToFirst()) {			
			do {
				// KEY_COLUMN is 0, which is also _id in this projection. Index 1 is the name here,
				// not NAME_COLUMN.
				test.append(c.getInt(KEY_COLUMN), c.getString(1));
			} while (c.moveToNext());
		}                    
		c.close();
		return test;
	}

	/**
	 * @return cursor over all profiles, ordered by id
	 */
	public static Cursor getAllProfiles(){
		
		db = getDBHelperInstance().getReadableDatabase();
		// The caller gets an open cursor and must close it.
		return db.query(TABLE_PROFILES_NAME,	// table name
				null,							// columns we're interested in = null for all
				null,							// where clause = null -> all entries
				null,							// filters
				null, 							// group by = null
				null,							// having
				KEY_ID);						// order by id
	}

	/**
	 * deletes the entry with the ID from the database
	 * @param index id of profile
	 */
	public static void deleteProfileById(Long index){
		db = getDBHelperInstance().getWritableDatabase();
		// An id that doesn't exist deletes nothing. A null index gives "_id=null", which matches
		// no row in SQL.
		db.delete(TABLE_PROFILES_NAME, KEY_ID + "=" + index, null);
	}
	
	/** 
	 * delete all entries in the database
	 */
	public static void deleteAll(){
		db = getDBHelperInstance().getWritableDatabase();
		// This also removes the default profile. onCreate only recreates it for a new database.
		db.delete(TABLE_PROFILES_NAME, null, null);
	}
	
	/**
	 * 
	 * @param _index
	 * @return GroupProfile object, or null, if the provided index doesn't exist
	 */
	public static GroupProfile getGroupProfileById(Long _index){
		
		db = getDBHelperInstance().getReadableDatabase();
		// A null projection returns all columns in table order, which the *_COLUMN indexes below
		// rely on.
		Cursor c = db.query(TABLE_PROFILES_NAME,	// table name
						null,					// columns we're interested in = null for all
						KEY_ID + "=" + _index,	// where clause: matching id
						null,					// filters
						null,					// group by = null
						null,					// having
						null );					// no ordering
		
		// _id is the primary key, so at most one row matches.
		if (c.moveToNext())
		{
			// extract data from current tuple
			String 	profile_name 	= c.getString(NAME_COLUMN);		// Data Type varchar
			int    	sound_mode 		= c.getInt(SOUND_MODE_COLUMN);	// Data Type integer
			int    	volume 			= c.getInt(VOLUME_COLUMN);		// Data Type integer
			boolean sound_repeat 	= c.getInt(SOUND_REPEAT_COLUMN) == 1;	// Data Type boolean - SQLite has no resemble for boolean - has integer instead
			int	    vibration 		= c.getInt(VIBRATION_COLUMN);	// Data Type integer
			boolean led 			= c.getInt(LED_COLUMN) == 1;			// Data Type boolean
			boolean cam_light 		= c.getInt(CAM_LIGHT_COLUMN) == 1;	// Data Type boolean
			boolean useTTS          = c.getInt(TTS_COLUMN) == 1;
			GroupProfile result 	= new GroupProfile(
											profile_name,
											sound_mode,
											volume, 
											sound_repeat,
											vibration,
											led,
											cam_light,
											useTTS);
			c.close();
			return result;
		}
		c.close();
		return null;
	}
	
	/**
	 * updates the entry with the given id with the provided groupProfile
	 * @param _index id of profile
	 * @param groupProfile
	 * @return number of updated rows, or -1 on error
	 */
	public static long updateEntry(Long _index, GroupProfile groupProfile) {
		db = getDBHelperInstance().getWritableDatabase();
		// -1 marks an exception. An id that doesn't exist gives 0 instead.
		long result = -1;

		try {
			MyLogger.d(TAG, "Update von Datensatz " + _index);

			ContentValues values = new ContentValues();
			// add data to ContentValue with keys
			values.put(KEY_SOUND_MODE, 		groupProfile.getSound_mode());
			values.put(KEY_VOLUME, 			groupProfile.getVolume());
			values.put(KEY_SOUND_REPEAT, 	groupProfile.isSound_repeat());
			values.put(KEY_VIBRATION, 		groupProfile.getVibration());
			values.put(KEY_LED, 			groupProfile.isLed());
			values.put(KEY_CAM_LIGHT, 		groupProfile.isCam_light());
			values.put(KEY_NAME,			groupProfile.getProfile_name());
			values.put(KEY_TTS,				groupProfile.isUseTTS());
			
			result = db.update(
					TABLE_PROFILES_NAME,
					values,
					KEY_ID + "=" + _index,
					null);
		} catch (Exception e){

			MyLogger.e(TAG, "Fehler beim Update von Datensatz " + _index, e);
		}
		return result; // return -1 on error

	}
	

	public static long insertEntry(GroupProfile groupProfile) {
		// fuege entry in datenbank ein, wenn die id -1 ist, so konnte die
		// datenbank
		// keine neue id vergeben, gebe -1 zurueck
		long result = -1; // id = KEY_ID in database
		db = getDBHelperInstance().getWritableDatabase();
		try {
			MyLogger.v(TAG, groupProfile.toString());
			ContentValues values = new ContentValues();
			values.put(KEY_SOUND_MODE, groupProfile.getSound_mode());
			values.put(KEY_VOLUME, groupProfile.getVolume());
			values.put(KEY_SOUND_REPEAT, groupProfile.isSound_repeat());
			values.put(KEY_VIBRATION, groupProfile.getVibration());
			values.put(KEY_LED, groupProfile.isLed());
			values.put(KEY_CAM_LIGHT, groupProfile.isCam_light());
			values.put(KEY_NAME, groupProfile.getProfile_name());
			values.put(KEY_TTS, groupProfile.isUseTTS());

			// insertOrThrow throws on constraint failures, for example a null name, since every
			// column is NOT NULL. The catch turns that into -1. result is still -1 when it is
			// logged.
			result = db.insertOrThrow(TABLE_PROFILES_NAME, null, values);

		} catch (Exception e) {
			MyLogger.e(TAG, "Fehler beim Einfügen von Datensatz "
					+ result, e);
		}
		return result; // -1 on error
	}
	
	/**
	 * used inside the dbhelper to create a first entry
	 * @param groupProfile
	 * @param _db
	 * @return id of the new entry, or -1 on error
	 */
	private static long insertFirstEntry(
			GroupProfile groupProfile,
			SQLiteDatabase _db) {
		
		// This takes the database passed to onCreate. Calling getWritableDatabase from there would
		// make the helper open itself recursively, which it refuses.
		long result = -1; // id = KEY_ID in database
		try {
			
			MyLogger.v(TAG, groupProfile.toString());
			ContentValues values = new ContentValues();
			values.put(KEY_SOUND_MODE, groupProfile.getSound_mode());
			values.put(KEY_VOLUME, groupProfile.getVolume());
			values.put(KEY_SOUND_REPEAT, groupProfile.isSound_repeat());
			values.put(KEY_VIBRATION, groupProfile.getVibration());
			values.put(KEY_LED, groupProfile.isLed());
			values.put(KEY_CAM_LIGHT, groupProfile.isCam_light());
			values.put(KEY_NAME, groupProfile.getProfile_name());
			values.put(KEY_TTS, groupProfile.isUseTTS());

			result = _db.insertOrThrow(TABLE_PROFILES_NAME, null, values);
			
		} catch (Exception e) {
			// A failed insert is only logged. Creation still finishes, leaving an empty table.
			MyLogger.e(TAG, e.getMessage());

		}
		
		return result; // -1 on error
	}
	
}
