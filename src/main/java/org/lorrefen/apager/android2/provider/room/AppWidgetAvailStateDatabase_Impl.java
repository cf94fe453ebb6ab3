/*
 * Sets up the SQLite open helper for schema version 2, with a single table keyed by widgetId, and
 * lazily creates the one DAO bound to this database. The open delegate creates the table and
 * records the schema identity hash. On open it stores the database, starts invalidation tracking
 * and notifies registered callbacks. Before the database is used, the schema is checked against
 * the expected column layout. clearAllTables empties the table and then compacts the file.
 */
package org.lorrefen.apager.android2.provider.room;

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

@SuppressWarnings("unchecked")
public final class AppWidgetAvailStateDatabase_Impl extends AppWidgetAvailStateDatabase {
  /**
   * The field is volatile so that the double-checked lock in dao() publishes a fully built DAO to
   * every thread.
   */
  private volatile AppWidgetAvailStateDao _appWidgetAvailStateDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The argument 2 is the schema version the open helper compares with the version stored in the
    // database file.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(2) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("CREATE TABLE IF NOT EXISTS `AppWidgetAvailabilityStateEntity` (`widgetId` INTEGER NOT NULL, `availStateResponse` TEXT, `osPersonId` INTEGER NOT NULL, `lastWidgetUpdate` INTEGER, PRIMARY KEY(`widgetId`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // This writes the identity hash that later opens compare against. It has to match the
        // first hash string passed to RoomOpenHelper below.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'c444534d1f7f2704c896aac40b49377d')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // The entity table is dropped first, and then every registered callback is told that a
        // destructive migration happened.
        _db.execSQL("DROP TABLE IF EXISTS `AppWidgetAvailabilityStateEntity`");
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
        // The database is recorded first, then invalidation tracking is set up on it, and only
        // after that do callbacks run. Callbacks therefore see a fully initialised instance.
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
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        final HashMap<String, TableInfo.Column> _columnsAppWidgetAvailabilityStateEntity = new HashMap<String, TableInfo.Column>(4);
        // The arguments are name, SQL type, not-null flag, position in the primary key (0 means
        // not part of the key) and default value. They must agree with the CREATE TABLE statement
        // above.
        _columnsAppWidgetAvailabilityStateEntity.put("widgetId", new TableInfo.Column("widgetId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAppWidgetAvailabilityStateEntity.put("availStateResponse", new TableInfo.Column("availStateResponse", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAppWidgetAvailabilityStateEntity.put("osPersonId", new TableInfo.Column("osPersonId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAppWidgetAvailabilityStateEntity.put("lastWidgetUpdate", new TableInfo.Column("lastWidgetUpdate", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysAppWidgetAvailabilityStateEntity = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesAppWidgetAvailabilityStateEntity = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoAppWidgetAvailabilityStateEntity = new TableInfo("AppWidgetAvailabilityStateEntity", _columnsAppWidgetAvailabilityStateEntity, _foreignKeysAppWidgetAvailabilityStateEntity, _indicesAppWidgetAvailabilityStateEntity);
        final TableInfo _existingAppWidgetAvailabilityStateEntity = TableInfo.read(_db, "AppWidgetAvailabilityStateEntity");
        // Any difference in columns, types, nullability, key position, foreign keys or indices
        // fails validation. The message lists both the expected and the found layout.
        if (! _infoAppWidgetAvailabilityStateEntity.equals(_existingAppWidgetAvailabilityStateEntity)) {
          return new RoomOpenHelper.ValidationResult(false, "AppWidgetAvailabilityStateEntity(org.lorrefen.apager.android2.model.availability.AppWidgetAvailabilityStateEntity).\n"
                  + " Expected:\n" + _infoAppWidgetAvailabilityStateEntity + "\n"
                  + " Found:\n" + _existingAppWidgetAvailabilityStateEntity);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "c444534d1f7f2704c896aac40b49377d", "a663267678b4f7032ab5d3037da6e0d3");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // Only this one table is watched, since there are no shadow tables and no views.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "AppWidgetAvailabilityStateEntity");
  }

  @Override
  public void clearAllTables() {
    // This throws when called from the main thread, because the deletes and the VACUUM below
    // block.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `AppWidgetAvailabilityStateEntity`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // After the transaction ends, a full WAL checkpoint runs. VACUUM runs only if no outer
      // transaction is still open, because SQLite rejects VACUUM inside a transaction.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(AppWidgetAvailStateDao.class, AppWidgetAvailStateDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  public List<Migration> getAutoMigrations(
      Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    return Arrays.asList();
  }

  @Override
  public AppWidgetAvailStateDao dao() {
    // The fast path skips locking. Only a first call made while the field is still null enters the
    // synchronized block, which checks again so that exactly one DAO is created.
    if (_appWidgetAvailStateDao != null) {
      return _appWidgetAvailStateDao;
    } else {
      synchronized(this) {
        if(_appWidgetAvailStateDao == null) {
          _appWidgetAvailStateDao = new AppWidgetAvailStateDao_Impl(this);
        }
        return _appWidgetAvailStateDao;
      }
    }
  }
}
