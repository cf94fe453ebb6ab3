/*
 * Builds the SQLite open helper for the webhook result table and exposes its DAO. createOpenHelper
 * passes a RoomOpenHelper delegate to the configured factory; the delegate creates, drops,
 * validates and opens webhook_result_data. Opening the file stores the handle and starts an
 * invalidation tracker for that table. dao() lazily creates one shared WebhookResultDataDao_Impl,
 * whose suspending calls then run on this database. clearAllTables deletes every row in a
 * transaction, checkpoints the log, and vacuums when no outer transaction is open.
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
 * Room database holding the webhook_result_data table, at schema version 1.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class WebhookResultDataDatabase_Impl extends WebhookResultDataDatabase {
  // Volatile so that the unlocked first read in dao() never sees a half-built DAO that another
  // thread is still publishing.
  private volatile WebhookResultDataDao _webhookResultDataDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The delegate's 1 is the schema version. The first string after the delegate is the identity
    // hash that createAllTables writes into room_master_table.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // Because id is AUTOINCREMENT, SQLite never reuses an id, even after deleteOld removes
        // rows. Every column is declared NOT NULL, and this must agree with onValidateSchema.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `webhook_result_data` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `webhook_number` INTEGER NOT NULL, `timestamp` INTEGER NOT NULL, `executionResultCode` INTEGER NOT NULL, `executionResultString` TEXT NOT NULL, `executionSuccess` INTEGER NOT NULL)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Stores the identity string that is also passed to RoomOpenHelper, marking the file as
        // this schema for later opens.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '9444819059081c31ebd5e4cbc0764db1')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Runs on destructive migration. It drops only the result table and then notifies each
        // registered callback in order.
        _db.execSQL("DROP TABLE IF EXISTS `webhook_result_data`");
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        // Callbacks run only when a list exists, and receive the freshly created database.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // Keeps the handle before the tracker and callbacks run, so both reach the open database
        // through this instance.
        mDatabase = _db;
        // Starts change tracking on this connection, so writes made through the DAO reach
        // observers of webhook_result_data.
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        // Drops any full-text-search sync triggers before a migration begins.
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        // Describes the expected layout. id is the only primary-key column (position 1), the rest
        // have position 0, and all six are flagged not-null.
        final HashMap<String, TableInfo.Column> _columnsWebhookResultData = new HashMap<String, TableInfo.Column>(6);
        _columnsWebhookResultData.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWebhookResultData.put("webhook_number", new TableInfo.Column("webhook_number", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWebhookResultData.put("timestamp", new TableInfo.Column("timestamp", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWebhookResultData.put("executionResultCode", new TableInfo.Column("executionResultCode", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWebhookResultData.put("executionResultString", new TableInfo.Column("executionResultString", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWebhookResultData.put("executionSuccess", new TableInfo.Column("executionSuccess", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysWebhookResultData = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesWebhookResultData = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoWebhookResultData = new TableInfo("webhook_result_data", _columnsWebhookResultData, _foreignKeysWebhookResultData, _indicesWebhookResultData);
        // Reads the live table. Any difference in columns, foreign keys or indices makes equals
        // fail, so the file is rejected.
        final TableInfo _existingWebhookResultData = TableInfo.read(_db, "webhook_result_data");
        if (! _infoWebhookResultData.equals(_existingWebhookResultData)) {
          // The message names the entity class and prints the expected and found layouts, which
          // shows the exact mismatch in the error Room raises.
          return new RoomOpenHelper.ValidationResult(false, "webhook_result_data(org.lorrefen.apager.android2.model.webhooks.WebhookResultData).\n"
                  + " Expected:\n" + _infoWebhookResultData + "\n"
                  + " Found:\n" + _existingWebhookResultData);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "9444819059081c31ebd5e4cbc0764db1", "05e712505f37ff7b5e74040dd9bfd0f5");
    // The helper configuration takes the context and file name from the database configuration and
    // the callback built above.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Both maps are empty, since no shadow tables or views exist. Only webhook_result_data is
    // watched for changes.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "webhook_result_data");
  }

  @Override
  public void clearAllTables() {
    // Refuses the main thread, because the delete, checkpoint and VACUUM all block on disk I/O.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `webhook_result_data`");
      super.setTransactionSuccessful();
    } finally {
      // Always ends the transaction. If the DELETE threw, the success mark was never set and the
      // delete is rolled back.
      super.endTransaction();
      // Forces a full write-ahead-log checkpoint into the main file before vacuuming. The cursor
      // is closed at once because only the side effect matters.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM is illegal inside a transaction, so it runs only when no outer transaction remains
      // open around this call.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    // WebhookResultDataDao_Impl returns an empty list, so this entry maps the DAO to no
    // converters.
    _typeConvertersMap.put(WebhookResultDataDao.class, WebhookResultDataDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    // No auto-migration specs are declared, and getAutoMigrations likewise returns an empty list.
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  public List<Migration> getAutoMigrations(
      @NonNull Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecsMap) {
    return Arrays.asList();
  }

  @Override
  public WebhookResultDataDao dao() {
    // Uses double-checked locking. The fast path skips the lock once the DAO exists, and the
    // locked re-check ensures only one instance is ever created.
    if (_webhookResultDataDao != null) {
      return _webhookResultDataDao;
    } else {
      synchronized(this) {
        if(_webhookResultDataDao == null) {
          _webhookResultDataDao = new WebhookResultDataDao_Impl(this);
        }
        return _webhookResultDataDao;
      }
    }
  }
}
