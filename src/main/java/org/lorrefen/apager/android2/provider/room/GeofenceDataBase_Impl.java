/*
 * Gives Room the open helper, change tracker and DAO for the single AvailabilityGeofence table.
 * createOpenHelper hands RoomOpenHelper a delegate whose hooks create, drop, validate and open the
 * schema at version 1, and Room calls these hooks while opening the file. geofenceDAO builds one
 * GeofenceDAO_Impl per database instance on first use and returns that same instance afterwards.
 * clearAllTables empties the table inside a transaction and then compacts the file.
 */
package org.lorrefen.apager.android2.provider.room;

import androidx.annotation.NonNull;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Room database holding the availability geofence table, at schema version 1.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class GeofenceDataBase_Impl extends GeofenceDataBase {
  // volatile so that the double-checked creation in geofenceDAO hands other threads a fully built
  // DAO.
  private volatile GeofenceDAO _geofenceDAO;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // Delegate(1) sets the schema version that RoomOpenHelper compares with the file's stored
    // version to decide whether a migration is needed.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // The column types and NOT NULL flags here must agree with the columns listed in
        // onValidateSchema and with the entity's fields.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `AvailabilityGeofence` (`id` INTEGER NOT NULL, `name` TEXT, `personId` INTEGER NOT NULL, `lat` REAL NOT NULL, `lng` REAL NOT NULL, `distance` INTEGER NOT NULL, `active` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // The identity hash written here is the same string passed as the first hash argument to
        // RoomOpenHelper below. If the two differ, the stored schema is treated as foreign.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'c0d0f7b8512ab1a4491050b792612a4c')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Used when Room falls back to a destructive migration. Registered callbacks are told only
        // after the table is gone.
        _db.execSQL("DROP TABLE IF EXISTS `AvailabilityGeofence`");
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // Keeps the opened handle, then sets up the invalidation tracker on it before any callback
        // sees the database.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        // Drops full-text-search sync triggers before a migration runs. This schema defines no FTS
        // table.
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        final HashMap<String, TableInfo.Column> _columnsAvailabilityGeofence = new HashMap<String, TableInfo.Column>(7);
        // Primary-key position 1 marks id as the only key column. Every other column uses 0.
        _columnsAvailabilityGeofence.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAvailabilityGeofence.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAvailabilityGeofence.put("personId", new TableInfo.Column("personId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAvailabilityGeofence.put("lat", new TableInfo.Column("lat", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAvailabilityGeofence.put("lng", new TableInfo.Column("lng", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAvailabilityGeofence.put("distance", new TableInfo.Column("distance", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAvailabilityGeofence.put("active", new TableInfo.Column("active", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysAvailabilityGeofence = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesAvailabilityGeofence = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoAvailabilityGeofence = new TableInfo("AvailabilityGeofence", _columnsAvailabilityGeofence, _foreignKeysAvailabilityGeofence, _indicesAvailabilityGeofence);
        final TableInfo _existingAvailabilityGeofence = TableInfo.read(_db, "AvailabilityGeofence");
        if (! _infoAvailabilityGeofence.equals(_existingAvailabilityGeofence)) {
          return new RoomOpenHelper.ValidationResult(false, "AvailabilityGeofence(org.lorrefen.apager.android2.model.AvailabilityGeofence).\n"
                  + " Expected:\n" + _infoAvailabilityGeofence + "\n"
                  + " Found:\n" + _existingAvailabilityGeofence);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "c0d0f7b8512ab1a4491050b792612a4c", "d6f25ac8a64e98539b997e2c4f02cfcc");
    // Takes the file name and open-helper factory from the builder configuration. A null name
    // gives an in-memory database.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // There are no shadow tables or views, so only AvailabilityGeofence is watched for changes.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "AvailabilityGeofence");
  }

  @Override
  public void clearAllTables() {
    // Asserts that this is not called on the main thread, because it does blocking writes.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `AvailabilityGeofence`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // After the delete is committed, a full WAL checkpoint moves the change into the main file.
      // VACUUM runs only when no outer transaction is still open, because SQLite refuses to VACUUM
      // inside one.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    // The key is the DAO interface and the value is the converter list its implementation reports,
    // which is empty here.
    _typeConvertersMap.put(GeofenceDAO.class, GeofenceDAO_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    // No auto-migration specs or auto-migrations are declared, so the set and the list are both
    // empty.
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  public List<Migration> getAutoMigrations(
      @NonNull Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecsMap) {
    return Arrays.asList();
  }

  @Override
  public GeofenceDAO geofenceDAO() {
    // Fast path with no lock. The re-check inside synchronized ensures that two threads racing
    // here still receive the same instance.
    if (_geofenceDAO != null) {
      return _geofenceDAO;
    } else {
      synchronized(this) {
        if(_geofenceDAO == null) {
          _geofenceDAO = new GeofenceDAO_Impl(this);
        }
        return _geofenceDAO;
      }
    }
  }
}
