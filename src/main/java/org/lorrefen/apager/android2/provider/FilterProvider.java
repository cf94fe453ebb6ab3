package org.lorrefen.apager.android2.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import org.lorrefen.apager.android2.logging.MyLogger;

public class FilterProvider extends ContentProvider {

    /**
     * Positions of each column in a row fetched with a null projection; they follow the order of
     * DATABASE_CREATE, and the upgrade steps append columns in that same order, so an upgraded
     * table has the same layout, e.g. prov_db_id is last at 14 either way.
     */
    public static final int KEY_COLUMN            = 0;
    public static final int SEARCH_TYPE_COLUMN    = 1;
    public static final int SEARCH_PATTERN_COLUMN = 2;
    public static final int RINGTONE_URI_COLUMN   = 3;
    public static final int RINGTONE_STRING_COLUMN= 4;
    public static final int ON_OFF_INTEGER_COLUMN = 5;
    public static final int PROFILE_NUMBER_COLUMN = 6;
    public static final int PROFILE_STATE_COLUMN = 7;
    public static final int USE_MAKER_WEBHOOKS_COLUMN = 8;
    public static final int WEBHOOK_EVENT_COLUMN = 9;
    public static final int PROFILE_NUMBER_NIGHT_COLUMN = 10;
    public static final int USE_NIGHT_MODE_COLUMN = 11;
    public static final int USE_WEBHOOK_GENERIC_COLUMN = 12;
    public static final int GENERIC_WEBHOOK_NUMBER_COLUMN = 13;
    public static final int PROV_DB_ID_COLUMN = 14;

    public static final String KEY_ID             = "_id";
    public static final String KEY_SEARCH_TYPE    = "type";
    public static final String KEY_SEARCH_PATTERN = "pattern";
    public static final String KEY_RINGTONE_URI   = "ringtone_uri";
    public static final String KEY_RINGTONE_STRING= "ringtone_string";
    public static final String KEY_ON_OFF         = "on_off";
    public static final String KEY_PROFILE_NUMBER = "profile_nr";
    public static final String KEY_PROFILE_NUMBER_NIGHT = "profile_nr_night";
    public static final String KEY_STATE = "profile_state";
    public static final String KEY_USE_MAKER_WEBHOOKS = "use_webhooks";
    public static final String KEY_USE_GENERIC_WEBHOOKS = "use_generic_webhooks";
    public static final String KEY_WEBHOOK_EVENT= "webhook_event";
    public static final String KEY_USE_NIGHTMODE= "use_nightmode";
    public static final String KEY_GENERIC_WEBHOOK_NUMBER = "generic_webhook_nr";
    public static final String KEY_PROV_DB_ID = "prov_db_id";

    /**
     * Values for the profile_state column; the schema default of 1 equals STATE_USER_CREATED, so
     * rows inserted without a state, and rows that existed before the column was added, read as
     * user-created.
     */
    public static final int    STATE_USER_CREATED = 1;
    public static final int    STATE_PROVISIONED_UNCHANGED = 2;
    public static final int    STATE_PROVISIONED_CHANGED = 3;
    public static final int    STATE_USER_CREATED_V2 = 4;

    /**
     * Match codes returned by uriMatcher; any URI outside the two registered patterns yields
     * UriMatcher.NO_MATCH.
     */
    private static final int FILTERS     = 1;
    private static final int FILTER_ID   = 2;

    public static final Uri CONTENT_URI=
            Uri.parse("content://org.lorrefen.apager/filters");

    private static final UriMatcher uriMatcher;

    static{
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI("org.lorrefen.apager", "filters", FILTERS);
        // The # pattern matches only a numeric segment, so for a FILTER_ID URI such as
        // .../filters/12 the path segments are [filters, 12] and get(1) is the row id used by
        // query, update and delete.
        uriMatcher.addURI("org.lorrefen.apager", "filters/#", FILTER_ID);
    }

    @Override
    public String getType(final Uri _uri){
        switch(uriMatcher.match(_uri)){
            case FILTERS:
                return "vnd.android.cursor.dir/vnd.apager.filter";
            case FILTER_ID:
                return "vnd.android.cursor.item/vnd.apager.filter";
            default:
                throw new IllegalArgumentException("Unsupported URI: " + _uri);
        }
    }

    /**
     * Opened once in onCreate and shared by every query and write method; the framework calls
     * onCreate before routing any request to this provider.
     */
    private SQLiteDatabase filterDB;
    private static final int CURRENT_DATABASE_VERSION = 7;
    private static final String DATABASE_NAME = "filter.db";
    private static final String FILTER_TABLE = "filter";

    @Override
    public boolean onCreate() {
        Context context = getContext();
        FilterDbHelper dbHelper = new FilterDbHelper(context, DATABASE_NAME,
                null, CURRENT_DATABASE_VERSION);
        // getWritableDatabase runs FilterDbHelper.onCreate for a missing file, or onUpgrade when
        // the stored version is below 7, so the table has all fifteen columns before any request
        // arrives.
        filterDB = dbHelper.getWritableDatabase();
        return (filterDB == null) ? false : true;
    }

    @Override
    public Cursor query(final Uri uri, final String[] projection, final String selection,
            final String[] selectionArgs, final String sortOrder) {
        SQLiteQueryBuilder sqLiteQueryBuilder = new SQLiteQueryBuilder();
        sqLiteQueryBuilder.setTables(FILTER_TABLE);
        
        // The id restriction is added through appendWhere, which the builder ANDs with the
        // caller's selection; a URI matching neither pattern gets no restriction and reads the
        // whole table.
        if(uriMatcher.match(uri) == FILTER_ID)
            sqLiteQueryBuilder.appendWhere(
                       KEY_ID + "="
                    +  uri.getPathSegments().get(1));
        
        // Without a caller sort order, rows come back ordered by search pattern.
        String orderBy = (TextUtils.isEmpty(sortOrder)) ? KEY_SEARCH_PATTERN: sortOrder;
        
        Cursor cursor = sqLiteQueryBuilder.query(
                            filterDB,
                            projection,
                            selection,
                            selectionArgs, 
                            null,
                            null,
                            orderBy);
        // Registers the cursor for change notifications on the request URI, which ties it to the
        // notifyChange calls in insert, update and delete.
        cursor.setNotificationUri(
                getContext().getContentResolver(),uri);
        return cursor;
    }

    @Override
    public Uri insert(final Uri _uri, final ContentValues _initialValues) {
        // The URI argument does not choose the table; every insert goes to the filter table.
        // KEY_RINGTONE_URI is the column the insert names explicitly when _initialValues is empty.
        long rowID = filterDB.insert(FILTER_TABLE, 
                KEY_RINGTONE_URI, _initialValues);
        // insert returns -1 on failure and autoincrement ids start at 1, so any positive value is
        // a new row, whose item URI, e.g. .../filters/7, is both announced and returned.
        if(rowID > 0){
            Uri uri = ContentUris.withAppendedId(CONTENT_URI, rowID);
            getContext().getContentResolver().notifyChange(uri, null);
            return uri;
        }
        
        throw new SQLException("Failed to insert row into " + _uri);
    }

    @Override
    public int delete(final Uri uri, final String selection, final String[] selectionArgs) {
        int count = 0;
        String segment;
        switch(uriMatcher.match(uri)){
            case FILTER_ID:
                segment = uri.getPathSegments().get(1);
                // The id and the caller's selection are joined with AND, and the parentheses keep
                // any OR inside the selection bound to it: id 12 with selection on_off=0 becomes
                // _id=12 AND (on_off=0).
                String query = KEY_ID + "=" + segment + (TextUtils.isEmpty(selection) ? "" : ("" + " AND (" + selection + ")"));
                MyLogger.e(TAG,"query: " + query);
                count = filterDB.delete(FILTER_TABLE,
                            query,
                            selectionArgs);
                break;
            case FILTERS:
                count = filterDB.delete(
                            FILTER_TABLE,
                            selection,
                            selectionArgs);
                MyLogger.e(TAG, "FILTERS");
                break;
            // An unmatched URI deletes nothing, so count stays 0, but observers are still notified
            // below.
            default:
                break;
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int update(final Uri uri, final ContentValues values, final String selection,
            final String[] selectionArgs) {
        int count=0;
        
        switch(uriMatcher.match(uri)){
            case FILTER_ID:
                String segment = uri.getPathSegments().get(1);
                // Builds the same id-plus-selection clause as delete, e.g. .../filters/3 with
                // selection type=1 updates only where _id=3 AND (type=1).
                count = filterDB.update(
                            FILTER_TABLE,
                            values,
                            KEY_ID + "=" 
                                + segment
                                + (!TextUtils.isEmpty(selection) ? " AND ("
                                    + selection + ')' : ""),
                                selectionArgs);
                break;
            case FILTERS:
                count = filterDB.update(
                            FILTER_TABLE,
                            values,
                            selection,
                            selectionArgs);
                
                break;
            default:
                // Unlike delete, an unmatched URI throws here, so no notification is sent.
                throw new IllegalArgumentException("Unknown uri: " + uri);            
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    /**
     * Owns the schema: a fresh file gets the full version-7 table from DATABASE_CREATE, and an
     * older file gets only the columns added since its version.
     */
    private static class FilterDbHelper extends SQLiteOpenHelper{
        private static final String DATABASE_CREATE =
            "create table " + FILTER_TABLE
            + " (_id integer primary key autoincrement,"
            + "type integer not null,"
            + "pattern varchar not null,"
            + "ringtone_uri varchar not null,"
            + "ringtone_string varchar not null,"
            + "on_off integer not null default 1,"
            + "profile_nr integer default 1,"
            + "profile_state integer default 1,"
            + "use_webhooks boolean default 0,"
            + "webhook_event varchar,"
            + "profile_nr_night integer default 1,"
            + "use_nightmode boolean default 0,"
            + "use_generic_webhooks boolean default 0,"
            + "generic_webhook_nr integer default -1,"
            + "prov_db_id varchar"
            + ")";



        /**
         * Each ALTER adds one column with the same type and default as in DATABASE_CREATE, so
         * upgraded and freshly created tables read alike; existing rows take the default, e.g.
         * generic_webhook_nr becomes -1.
         */
        private static final String ALTER_TABLE_VERSION_SMALLER_3 =
                "ALTER TABLE " + FILTER_TABLE + " ADD COLUMN " + FilterProvider.KEY_STATE + " integer default 1;";

        private static final String ALTER_TABLE_VERSION_SMALLER_4_1 =
                "ALTER TABLE " + FILTER_TABLE + " ADD COLUMN " + FilterProvider.KEY_USE_MAKER_WEBHOOKS + " boolean default 0;";

        private static final String ALTER_TABLE_VERSION_SMALLER_4_2 =
                "ALTER TABLE " + FILTER_TABLE + " ADD COLUMN " + FilterProvider.KEY_WEBHOOK_EVENT + " varchar;";

        private static final String ALTER_TABLE_VERSION_SMALLER_5_1 =
                "ALTER TABLE " + FILTER_TABLE + " ADD COLUMN " + FilterProvider.KEY_PROFILE_NUMBER_NIGHT + " integer default 1;";

        private static final String ALTER_TABLE_VERSION_SMALLER_5_2 =
                "ALTER TABLE " + FILTER_TABLE + " ADD COLUMN " + FilterProvider.KEY_USE_NIGHTMODE + " boolean default 0;";

        private static final String ALTER_TABLE_VERSION_SMALLER_6_1 =
                "ALTER TABLE " + FILTER_TABLE + " ADD COLUMN " + FilterProvider.KEY_USE_GENERIC_WEBHOOKS + " boolean default 0;";

        private static final String ALTER_TABLE_VERSION_SMALLER_6_2 =
                "ALTER TABLE " + FILTER_TABLE + " ADD COLUMN " + FilterProvider.KEY_GENERIC_WEBHOOK_NUMBER + " integer default -1;";

        private static final String ALTER_TABLE_VERSION_SMALLER_7 =
                "ALTER TABLE " + FILTER_TABLE + " ADD COLUMN " + FilterProvider.KEY_PROV_DB_ID + " varchar;";

        public FilterDbHelper(final Context context, final String _name,
                final SQLiteDatabase.CursorFactory _factory, final int _version) {

            super(context, _name, _factory, _version);
        }

        @Override
        public void onCreate(final SQLiteDatabase _db) {
            _db.execSQL(DATABASE_CREATE);
        }

        @Override
        public void onUpgrade(final SQLiteDatabase _db, final int oldVersion, final int newVersion) {
            MyLogger.w(TAG, "Upgrading database from version "
                    + oldVersion + " to " + newVersion);
            // The checks are independent ifs, not else-ifs, so every step newer than oldVersion
            // runs in ascending order: from version 4 the <5, <6 and <7 blocks run and add five
            // columns, ending with the layout the column index constants expect.
            if (oldVersion < 3){
                MyLogger.w(TAG,"Upgrading database from version < 3. Adding Filter STATE Column");
                _db.execSQL(ALTER_TABLE_VERSION_SMALLER_3);
            }
            if (oldVersion < 4){
                MyLogger.w(TAG,"Upgrading database from version < 4. Adding Webhook Columns");
                _db.execSQL(ALTER_TABLE_VERSION_SMALLER_4_1);
                _db.execSQL(ALTER_TABLE_VERSION_SMALLER_4_2);
            }
            if (oldVersion < 5){
                MyLogger.w(TAG,"Upgrading database from version < 5. Adding Profile Night Mode");
                _db.execSQL(ALTER_TABLE_VERSION_SMALLER_5_1);
                _db.execSQL(ALTER_TABLE_VERSION_SMALLER_5_2);
            }
            if (oldVersion < 6){
                MyLogger.w(TAG,"Upgrading database from version < 6. Adding Generic Webhook Data");
                _db.execSQL(ALTER_TABLE_VERSION_SMALLER_6_1);
                _db.execSQL(ALTER_TABLE_VERSION_SMALLER_6_2);
            }
            if (oldVersion < 7){
                MyLogger.w(TAG,"Upgrading database from version < 7. Adding Provisioning DB Id");
                _db.execSQL(ALTER_TABLE_VERSION_SMALLER_7);
            }

        }

    }
    /**
     * Log tag used by delete and the upgrade steps; as a static field it is set when the class is
     * initialised, before any instance method runs.
     */
    public static final String TAG = FilterProvider.class.getName();
}
