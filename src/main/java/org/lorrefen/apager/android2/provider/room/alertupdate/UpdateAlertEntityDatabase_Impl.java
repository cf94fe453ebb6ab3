/*
 * Defines the Room database that holds the single UpdateAlertEntity table at schema version 2 and
 * hands out its DAO. createOpenHelper wires a RoomOpenHelper delegate that creates, drops and
 * checks that table, records an identity hash in room_master_table, and then builds the platform
 * open helper from the supplied configuration. dao lazily creates one UpdateAlertEntityDao_Impl
 * per database instance. clearAllTables empties the table inside a transaction, then checkpoints
 * and vacuums the file.
 */
package org.lorrefen.apager.android2.provider.room.alertupdate;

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

public final class UpdateAlertEntityDatabase_Impl extends UpdateAlertEntityDatabase {
  /**
   * Volatile so that a DAO published inside the synchronized block in dao is fully visible to
   * threads that read it on the unlocked fast path.
   */
  private volatile UpdateAlertEntityDao _updateAlertEntityDao;

  @Override
  @NonNull
  protected SupportSQLiteOpenHelper createOpenHelper(@NonNull final DatabaseConfiguration config) {
    // Version 2 plus the first hash string are what RoomOpenHelper compares with the version and
    // the hash stored in the file. The first hash string is the same value createAllTables writes
    // into room_master_table.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(2) {
      @Override
      public void createAllTables(@NonNull final SupportSQLiteDatabase _db) {
        // The column types and NOT NULL flags here must agree with the expected TableInfo in
        // onValidateSchema, or an opened database will fail validation.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `UpdateAlertEntity` (`uid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `external_id` TEXT NOT NULL, `alarm_status` TEXT NOT NULL, `change_reason` TEXT, `retreat_reason` TEXT, `send_timestamp` INTEGER NOT NULL, `alarmdata_id` INTEGER NOT NULL, `change_highlight_color` TEXT)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // A fixed row id with OR REPLACE keeps exactly one identity row, however often tables are
        // created.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '3dbc5f5afddaa85b38ea1450722a370e')");
      }

      @Override
      public void dropAllTables(@NonNull final SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `UpdateAlertEntity`");
        // Registered callbacks learn of the drop only after the table is gone, and only when any
        // were supplied.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      @Override
      protected void onCreate(@NonNull final SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(@NonNull final SupportSQLiteDatabase _db) {
        // The handle is stored and the invalidation tracker initialised before user callbacks run,
        // so those callbacks can already use the database.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPreMigrate(@NonNull final SupportSQLiteDatabase _db) {
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public void onPostMigrate(@NonNull final SupportSQLiteDatabase _db) {
      }

      @Override
      @NonNull
      protected RoomOpenHelper.ValidationResult onValidateSchema(
          @NonNull final SupportSQLiteDatabase _db) {
        // Builds the expected shape, with eight columns and uid as primary key position 1, then
        // compares it with what TableInfo.read finds in the file. Any difference returns a failed
        // result whose message prints both forms.
        final HashMap<String, TableInfo.Column> _columnsUpdateAlertEntity = new HashMap<String, TableInfo.Column>(8);
        _columnsUpdateAlertEntity.put("uid", new TableInfo.Column("uid", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUpdateAlertEntity.put("external_id", new TableInfo.Column("external_id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUpdateAlertEntity.put("alarm_status", new TableInfo.Column("alarm_status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUpdateAlertEntity.put("change_reason", new TableInfo.Column("change_reason", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUpdateAlertEntity.put("retreat_reason", new TableInfo.Column("retreat_reason", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUpdateAlertEntity.put("send_timestamp", new TableInfo.Column("send_timestamp", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUpdateAlertEntity.put("alarmdata_id", new TableInfo.Column("alarmdata_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUpdateAlertEntity.put("change_highlight_color", new TableInfo.Column("change_highlight_color", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // No foreign keys or indices are expected, so an index added to the file by other means
        // also fails the comparison.
        final HashSet<TableInfo.ForeignKey> _foreignKeysUpdateAlertEntity = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesUpdateAlertEntity = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoUpdateAlertEntity = new TableInfo("UpdateAlertEntity", _columnsUpdateAlertEntity, _foreignKeysUpdateAlertEntity, _indicesUpdateAlertEntity);
        final TableInfo _existingUpdateAlertEntity = TableInfo.read(_db, "UpdateAlertEntity");
        if (!_infoUpdateAlertEntity.equals(_existingUpdateAlertEntity)) {
          return new RoomOpenHelper.ValidationResult(false, "UpdateAlertEntity(org.lorrefen.apager.android2.provider.room.alertupdate.UpdateAlertEntity).\n"
                  + " Expected:\n" + _infoUpdateAlertEntity + "\n"
                  + " Found:\n" + _existingUpdateAlertEntity);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "3dbc5f5afddaa85b38ea1450722a370e", "58dd576cda59a13c23f74ee8cda044bf");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
    // The factory comes from the configuration, so the SQLite implementation is chosen where the
    // database is built, not here.
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  @NonNull
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // Only the UpdateAlertEntity table is observed for changes; there are no shadow tables or
    // views to map.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "UpdateAlertEntity");
  }

  @Override
  public void clearAllTables() {
    // Clearing opens a writable database and runs blocking SQL, so it is refused on the main
    // thread.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `UpdateAlertEntity`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // A full WAL checkpoint moves the deletions into the main file before VACUUM shrinks it.
      // VACUUM is skipped while a transaction is still open, because SQLite cannot vacuum inside
      // one.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  @NonNull
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(UpdateAlertEntityDao.class, UpdateAlertEntityDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  @NonNull
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  @NonNull
  public List<Migration> getAutoMigrations(
      @NonNull final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecsMap) {
    // No automatic migrations are declared, so this list is always empty.
    final List<Migration> _autoMigrations = Arrays.asList(new Migration[0]);
    return _autoMigrations;
  }

  @Override
  public UpdateAlertEntityDao dao() {
    // The fast path returns an existing DAO without locking; the check is repeated inside the lock
    // so that two racing threads still create only one instance.
    if (_updateAlertEntityDao != null) {
      return _updateAlertEntityDao;
    } else {
      synchronized(this) {
        if(_updateAlertEntityDao == null) {
          _updateAlertEntityDao = new UpdateAlertEntityDao_Impl(this);
        }
        return _updateAlertEntityDao;
      }
    }
  }
}
