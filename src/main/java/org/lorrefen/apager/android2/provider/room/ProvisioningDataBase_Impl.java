/*
 * Gives Room the open helper, change tracker and DAO for the ProvisioningGetResponseWrapper table
 * at schema version 1. The table has fourteen columns keyed by the integer versionPK.
 * RoomOpenHelper creates the table on first open and validates it against the expected layout on
 * later opens and migrations. getRequiredTypeConverters passes on the converter list reported by
 * ProvisioningGetResponseDAO_Impl, so Room can check it against the converters registered for this
 * database. The DAO is built lazily, once per database instance.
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
 * Room database holding the single-profile provisioning table, at schema version 1.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class ProvisioningDataBase_Impl extends ProvisioningDataBase {
  // volatile so the lazily created DAO, once assigned, is fully visible to threads that skip the
  // lock.
  private volatile ProvisioningGetResponseDAO _provisioningGetResponseDAO;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // Delegate(1) declares version 1. A file stored at another version goes through Room's
    // migration or destructive fallback before it is used.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // Only versionPK and installed are NOT NULL. The other twelve columns accept NULL and may
        // read back as null. This column list must match onValidateSchema exactly, name for name
        // and type for type.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `ProvisioningGetResponseWrapper` (`versionPK` INTEGER NOT NULL, `installed` INTEGER NOT NULL, `version` INTEGER, `created` INTEGER, `token` TEXT, `issuer` TEXT, `issuerEmail` TEXT, `note` TEXT, `apager` TEXT, `v2` INTEGER, `provisioningDbId` TEXT, `fe2UserId` TEXT, `signature` TEXT, `data` TEXT, PRIMARY KEY(`versionPK`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // This identity hash must equal the first hash argument passed to RoomOpenHelper below.
        // Otherwise an existing file is rejected as belonging to a different schema.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '9bf3cd738a59bf927056e8feefbae4f8')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Drops the table on a destructive migration, then notifies each registered callback, so
        // any stored profiles are lost.
        _db.execSQL("DROP TABLE IF EXISTS `ProvisioningGetResponseWrapper`");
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
        // The handle is stored first because the invalidation tracker and the callbacks both work
        // on the opened database.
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
        // Clears full-text-search sync triggers before migrating. This table is not an FTS table.
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        final HashMap<String, TableInfo.Column> _columnsProvisioningGetResponseWrapper = new HashMap<String, TableInfo.Column>(14);
        // versionPK is the sole primary-key column (position 1). installed is the only other
        // non-null column.
        _columnsProvisioningGetResponseWrapper.put("versionPK", new TableInfo.Column("versionPK", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProvisioningGetResponseWrapper.put("installed", new TableInfo.Column("installed", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // version, created and v2 are INTEGER but nullable, so their entity fields read back as
        // null when the column holds NULL.
        _columnsProvisioningGetResponseWrapper.put("version", new TableInfo.Column("version", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProvisioningGetResponseWrapper.put("created", new TableInfo.Column("created", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProvisioningGetResponseWrapper.put("token", new TableInfo.Column("token", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProvisioningGetResponseWrapper.put("issuer", new TableInfo.Column("issuer", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProvisioningGetResponseWrapper.put("issuerEmail", new TableInfo.Column("issuerEmail", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProvisioningGetResponseWrapper.put("note", new TableInfo.Column("note", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProvisioningGetResponseWrapper.put("apager", new TableInfo.Column("apager", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProvisioningGetResponseWrapper.put("v2", new TableInfo.Column("v2", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProvisioningGetResponseWrapper.put("provisioningDbId", new TableInfo.Column("provisioningDbId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProvisioningGetResponseWrapper.put("fe2UserId", new TableInfo.Column("fe2UserId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProvisioningGetResponseWrapper.put("signature", new TableInfo.Column("signature", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProvisioningGetResponseWrapper.put("data", new TableInfo.Column("data", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysProvisioningGetResponseWrapper = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesProvisioningGetResponseWrapper = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoProvisioningGetResponseWrapper = new TableInfo("ProvisioningGetResponseWrapper", _columnsProvisioningGetResponseWrapper, _foreignKeysProvisioningGetResponseWrapper, _indicesProvisioningGetResponseWrapper);
        final TableInfo _existingProvisioningGetResponseWrapper = TableInfo.read(_db, "ProvisioningGetResponseWrapper");
        // TableInfo equality compares columns, foreign keys and indices. A missing table also
        // fails this check.
        if (! _infoProvisioningGetResponseWrapper.equals(_existingProvisioningGetResponseWrapper)) {
          return new RoomOpenHelper.ValidationResult(false, "ProvisioningGetResponseWrapper(org.lorrefen.apager.android2.model.provisioning.ProvisioningGetResponseWrapper).\n"
                  + " Expected:\n" + _infoProvisioningGetResponseWrapper + "\n"
                  + " Found:\n" + _existingProvisioningGetResponseWrapper);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "9bf3cd738a59bf927056e8feefbae4f8", "907a60336c10762232d798b9a3fc1917");
    // Passes the builder's name, context and the callback above to the configured factory. The
    // callback is what runs create, open and validate.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Only the ProvisioningGetResponseWrapper table is observed. There are no views or shadow
    // tables to map.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "ProvisioningGetResponseWrapper");
  }

  @Override
  public void clearAllTables() {
    // Refuses to run on the main thread, since it deletes rows and may rewrite the whole file.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `ProvisioningGetResponseWrapper`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // A full checkpoint moves the deletion out of the WAL. VACUUM is skipped while a caller's
      // transaction is still open, because SQLite forbids it there.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    // The converter list comes from ProvisioningGetResponseDAO_Impl. Room checks that each class
    // in it was supplied for this database.
    _typeConvertersMap.put(ProvisioningGetResponseDAO.class, ProvisioningGetResponseDAO_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    // No auto-migration specs are needed, because no auto-migrations are declared.
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  public List<Migration> getAutoMigrations(
      @NonNull Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecsMap) {
    // An empty list, so any move away from version 1 depends on migrations added through the
    // builder.
    return Arrays.asList();
  }

  @Override
  public ProvisioningGetResponseDAO provisioningGetResponseDAO() {
    // Unlocked read for the common case. The synchronized block re-checks so that only one
    // ProvisioningGetResponseDAO_Impl is ever created per database.
    if (_provisioningGetResponseDAO != null) {
      return _provisioningGetResponseDAO;
    } else {
      synchronized(this) {
        if(_provisioningGetResponseDAO == null) {
          _provisioningGetResponseDAO = new ProvisioningGetResponseDAO_Impl(this);
        }
        return _provisioningGetResponseDAO;
      }
    }
  }
}
