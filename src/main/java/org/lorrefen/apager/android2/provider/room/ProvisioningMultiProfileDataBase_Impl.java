/*
 * Creates, checks and empties the SQLite store behind the multi-profile provisioning table for
 * Room. createOpenHelper hands Room a delegate that builds the table and records a schema hash in
 * room_master_table. On each open the delegate passes create, open and destructive-migration
 * events to the registered callbacks and compares the live table with the expected column set. A
 * mismatch returns a failed validation result that names both shapes. The DAO is built lazily once
 * and shared, and there are no auto-migrations or specs to apply.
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
 * Room database holding the multi-profile provisioning table, at schema version 1.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class ProvisioningMultiProfileDataBase_Impl extends ProvisioningMultiProfileDataBase {
  // Volatile so that the unlocked read in dao() sees a fully constructed DAO once another thread
  // has published it inside the synchronized block.
  private volatile ProvisioningMultiProfileGetResponseDAO _provisioningMultiProfileGetResponseDAO;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The 1 given to the delegate is the schema version that Room compares with the version stored
    // in the database file when it opens it.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // Only personId, osId and installed are NOT NULL, and every other column accepts null.
        // This column list has to match the one built in onValidateSchema, or every open after a
        // change fails validation.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `ProvisioningMultiProfileGetResponseWrapper` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `personId` INTEGER NOT NULL, `osId` INTEGER NOT NULL, `type` TEXT, `installed` INTEGER NOT NULL, `installedOn` INTEGER, `version` INTEGER, `created` INTEGER, `token` TEXT, `issuer` TEXT, `issuerEmail` TEXT, `note` TEXT, `apager` TEXT, `v2` INTEGER, `provisioningDbId` TEXT, `fe2UserId` TEXT, `signature` TEXT, `data` TEXT)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Writes the same hash that is passed to RoomOpenHelper below, so later opens can compare
        // the stored value with the one this code expects.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'ba68ffed0b24fe537d08078e0c922fc7')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Runs during a destructive migration. The table is dropped first and the callbacks are
        // told afterwards, so they see the database with the table already gone.
        _db.execSQL("DROP TABLE IF EXISTS `ProvisioningMultiProfileGetResponseWrapper`");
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
        // The database is stored and the invalidation tracker is set up before the callbacks run,
        // so a callback's onOpen can already query through this instance.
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
        // Holds 18 entries, one for each column created above.
        final HashMap<String, TableInfo.Column> _columnsProvisioningMultiProfileGetResponseWrapper = new HashMap<String, TableInfo.Column>(18);
        // The arguments are name, SQL type, not-null flag, position in the primary key (1 for id
        // and 0 for every other column) and default value (none here).
        _columnsProvisioningMultiProfileGetResponseWrapper.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProvisioningMultiProfileGetResponseWrapper.put("personId", new TableInfo.Column("personId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProvisioningMultiProfileGetResponseWrapper.put("osId", new TableInfo.Column("osId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProvisioningMultiProfileGetResponseWrapper.put("type", new TableInfo.Column("type", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProvisioningMultiProfileGetResponseWrapper.put("installed", new TableInfo.Column("installed", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProvisioningMultiProfileGetResponseWrapper.put("installedOn", new TableInfo.Column("installedOn", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProvisioningMultiProfileGetResponseWrapper.put("version", new TableInfo.Column("version", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProvisioningMultiProfileGetResponseWrapper.put("created", new TableInfo.Column("created", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProvisioningMultiProfileGetResponseWrapper.put("token", new TableInfo.Column("token", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProvisioningMultiProfileGetResponseWrapper.put("issuer", new TableInfo.Column("issuer", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProvisioningMultiProfileGetResponseWrapper.put("issuerEmail", new TableInfo.Column("issuerEmail", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProvisioningMultiProfileGetResponseWrapper.put("note", new TableInfo.Column("note", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProvisioningMultiProfileGetResponseWrapper.put("apager", new TableInfo.Column("apager", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProvisioningMultiProfileGetResponseWrapper.put("v2", new TableInfo.Column("v2", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProvisioningMultiProfileGetResponseWrapper.put("provisioningDbId", new TableInfo.Column("provisioningDbId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProvisioningMultiProfileGetResponseWrapper.put("fe2UserId", new TableInfo.Column("fe2UserId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProvisioningMultiProfileGetResponseWrapper.put("signature", new TableInfo.Column("signature", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProvisioningMultiProfileGetResponseWrapper.put("data", new TableInfo.Column("data", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysProvisioningMultiProfileGetResponseWrapper = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesProvisioningMultiProfileGetResponseWrapper = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoProvisioningMultiProfileGetResponseWrapper = new TableInfo("ProvisioningMultiProfileGetResponseWrapper", _columnsProvisioningMultiProfileGetResponseWrapper, _foreignKeysProvisioningMultiProfileGetResponseWrapper, _indicesProvisioningMultiProfileGetResponseWrapper);
        final TableInfo _existingProvisioningMultiProfileGetResponseWrapper = TableInfo.read(_db, "ProvisioningMultiProfileGetResponseWrapper");
        // TableInfo equality covers columns, foreign keys and indices. For example, if personId
        // were found nullable on disk, this branch returns false together with the expected and
        // found descriptions.
        if (! _infoProvisioningMultiProfileGetResponseWrapper.equals(_existingProvisioningMultiProfileGetResponseWrapper)) {
          return new RoomOpenHelper.ValidationResult(false, "ProvisioningMultiProfileGetResponseWrapper(org.lorrefen.apager.android2.model.provisioning.ProvisioningMultiProfileGetResponseWrapper).\n"
                  + " Expected:\n" + _infoProvisioningMultiProfileGetResponseWrapper + "\n"
                  + " Found:\n" + _existingProvisioningMultiProfileGetResponseWrapper);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "ba68ffed0b24fe537d08078e0c922fc7", "879389c3049a2fe91c8d8b1a2be1334f");
    // The helper is built from the configured database name and the callback above, and the helper
    // factory then opens or creates that database.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // There are no shadow tables or views, so the tracker watches only the provisioning table for
    // changes.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "ProvisioningMultiProfileGetResponseWrapper");
  }

  @Override
  public void clearAllTables() {
    // Throws when called on the main thread, unless the database was configured to allow
    // main-thread queries.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // The DELETE runs inside a transaction and is committed only if it completes. Otherwise
      // endTransaction in the finally block rolls it back.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `ProvisioningMultiProfileGetResponseWrapper`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // The checkpoint runs after the transaction ends so that the deletions are written back from
      // the write-ahead log. VACUUM runs only when no outer transaction is still open, because
      // SQLite rejects VACUUM inside a transaction.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    // Maps the DAO class to the converter classes it reports needing, so Room can check them
    // against the converters supplied when the database is built.
    _typeConvertersMap.put(ProvisioningMultiProfileGetResponseDAO.class, ProvisioningMultiProfileGetResponseDAO_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  public List<Migration> getAutoMigrations(
      @NonNull Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecsMap) {
    // Returns an empty list because no automatic migrations are declared for this database.
    return Arrays.asList();
  }

  @Override
  public ProvisioningMultiProfileGetResponseDAO dao() {
    // Uses double-checked locking. The fast path skips the lock once the DAO exists, and the
    // second null check inside the lock stops two threads from each building one.
    if (_provisioningMultiProfileGetResponseDAO != null) {
      return _provisioningMultiProfileGetResponseDAO;
    } else {
      synchronized(this) {
        if(_provisioningMultiProfileGetResponseDAO == null) {
          _provisioningMultiProfileGetResponseDAO = new ProvisioningMultiProfileGetResponseDAO_Impl(this);
        }
        return _provisioningMultiProfileGetResponseDAO;
      }
    }
  }
}
