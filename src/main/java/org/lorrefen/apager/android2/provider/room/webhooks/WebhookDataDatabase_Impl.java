/*
 * Builds the SQLite open helper for the webhook table and exposes its DAO. createOpenHelper wraps
 * a RoomOpenHelper delegate that creates, drops, validates and opens webhook_data, and hands it to
 * the factory from the configuration. On open, the delegate stores the handle and starts the
 * invalidation tracker, so observers of webhook_data hear about writes. dao() builds one
 * WebhookDataDao_Impl on first use and shares it afterwards. clearAllTables empties the table in a
 * transaction, then checkpoints the write-ahead log and vacuums the file.
 */
package org.lorrefen.apager.android2.provider.room.webhooks;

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
 * Room database holding the webhook_data table, at schema version 2.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class WebhookDataDatabase_Impl extends WebhookDataDatabase {
  // Volatile so that the unlocked read in dao() sees an instance that another thread has fully
  // published.
  private volatile WebhookDataDao _webhookDataDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The delegate's 2 is the schema version that RoomOpenHelper compares with the file. Of the
    // two strings after the delegate, the first must equal the value that createAllTables writes
    // into room_master_table.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(2) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // The names, types and nullability here must match onValidateSchema exactly, or a later
        // open fails validation. Only the two *_as_param columns accept NULL.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `webhook_data` (`webhook_number` INTEGER NOT NULL, `webhookUrl` TEXT NOT NULL, `httpMode` TEXT NOT NULL, `transferKeyword` INTEGER NOT NULL, `transferUnitCode` INTEGER NOT NULL, `transfer_unit_code_as_param` TEXT, `transfer_keyword_as_param` TEXT, PRIMARY KEY(`webhook_number`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Stores the same string that is passed to RoomOpenHelper below, so a file created here is
        // recognised as this schema when it is opened again.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'ed833a7e72ab56e90b6dff1448f0c5cc')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Used for destructive migration. It drops only webhook_data, leaves room_master_table in
        // place, and then tells each registered callback in list order.
        _db.execSQL("DROP TABLE IF EXISTS `webhook_data`");
        // The null check skips notification entirely when no callback list exists.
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
        // The handle is stored first, so that the tracker setup and the callbacks after it reach
        // an open database through this instance.
        mDatabase = _db;
        // Starts change tracking for webhook_data on this connection. Without it, observers of the
        // table would not be notified of writes.
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        // Clears any full-text-search sync triggers before migrations run.
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        // Describes the expected shape of webhook_data. Each Column holds a name, a type, a
        // not-null flag and a primary-key position: 1 for webhook_number only, and 0 for columns
        // outside the key.
        final HashMap<String, TableInfo.Column> _columnsWebhookData = new HashMap<String, TableInfo.Column>(7);
        _columnsWebhookData.put("webhook_number", new TableInfo.Column("webhook_number", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWebhookData.put("webhookUrl", new TableInfo.Column("webhookUrl", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWebhookData.put("httpMode", new TableInfo.Column("httpMode", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWebhookData.put("transferKeyword", new TableInfo.Column("transferKeyword", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWebhookData.put("transferUnitCode", new TableInfo.Column("transferUnitCode", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWebhookData.put("transfer_unit_code_as_param", new TableInfo.Column("transfer_unit_code_as_param", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWebhookData.put("transfer_keyword_as_param", new TableInfo.Column("transfer_keyword_as_param", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysWebhookData = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesWebhookData = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoWebhookData = new TableInfo("webhook_data", _columnsWebhookData, _foreignKeysWebhookData, _indicesWebhookData);
        // Reads the real layout from the file. equals compares columns, foreign keys and indices,
        // so an extra, missing or retyped column fails the check.
        final TableInfo _existingWebhookData = TableInfo.read(_db, "webhook_data");
        if (! _infoWebhookData.equals(_existingWebhookData)) {
          // The failure message names the entity class and prints both layouts, so the error Room
          // raises shows exactly which columns differ.
          return new RoomOpenHelper.ValidationResult(false, "webhook_data(org.lorrefen.apager.android2.model.webhooks.WebhookData).\n"
                  + " Expected:\n" + _infoWebhookData + "\n"
                  + " Found:\n" + _existingWebhookData);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "ed833a7e72ab56e90b6dff1448f0c5cc", "79161100b0ce05f30616d81349055278");
    // The SQLite helper gets the configured context, the file name and the callback above. The
    // configured factory picks the concrete helper.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // There are no shadow tables or views, so both maps stay empty and only webhook_data is
    // tracked.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "webhook_data");
  }

  @Override
  public void clearAllTables() {
    // Guards against the main thread, because the delete, checkpoint and VACUUM below block on
    // disk I/O.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `webhook_data`");
      super.setTransactionSuccessful();
    } finally {
      // Runs even if the DELETE threw. In that case setTransactionSuccessful was never reached, so
      // the delete is rolled back.
      super.endTransaction();
      // A full checkpoint writes the write-ahead log back into the main file before VACUUM. The
      // cursor is closed at once because only the side effect matters.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM cannot run inside a transaction. It is therefore skipped when an outer transaction
      // is still open around this call.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    // Maps the DAO interface to the converter classes its implementation declares, so Room can
    // check that they were supplied.
    _typeConvertersMap.put(WebhookDataDao.class, WebhookDataDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    // No auto-migrations are declared, so both this spec set and the list from getAutoMigrations
    // are empty.
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  public List<Migration> getAutoMigrations(
      @NonNull Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecsMap) {
    return Arrays.asList();
  }

  @Override
  public WebhookDataDao dao() {
    // Uses double-checked locking. The first read avoids the lock once the DAO exists, and the
    // second read, under the lock, stops two threads from each creating one.
    if (_webhookDataDao != null) {
      return _webhookDataDao;
    } else {
      synchronized(this) {
        if(_webhookDataDao == null) {
          _webhookDataDao = new WebhookDataDao_Impl(this);
        }
        return _webhookDataDao;
      }
    }
  }
}
