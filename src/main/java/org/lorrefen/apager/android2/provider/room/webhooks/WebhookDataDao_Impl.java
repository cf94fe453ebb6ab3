/*
 * Implements webhook_data storage for Room, with rows keyed by webhook_number. The constructor
 * builds the statement adapters once, and each adapter binds WebhookData fields to SQL parameters.
 * Booleans are stored as 1/0 and the HTTP mode is stored as text through a shared converter. Each
 * suspending write runs its statement inside a transaction through CoroutinesRoom.execute, and
 * insertOrUpdate runs the interface's default logic inside withTransaction. loadByNumber reads the
 * matching rows off a cursor and rebuilds a WebhookData for each one.
 */
package org.lorrefen.apager.android2.provider.room.webhooks;

import android.database.Cursor;
import android.os.CancellationSignal;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomDatabaseKt;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import org.lorrefen.apager.android2.model.webhooks.EWebhookHttpModes;
import org.lorrefen.apager.android2.model.webhooks.WebhookData;
import org.lorrefen.apager.android2.provider.room.typeconverters.EWebhookHttpModeConverter;

/**
 * Room DAO for webhook_data rows, keyed by webhook_number; every call suspends and runs on Room's executors.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class WebhookDataDao_Impl implements WebhookDataDao {
  private final RoomDatabase __db;

  // The insert statement uses INSERT OR ABORT, so inserting an existing webhook_number throws a
  // constraint error instead of replacing the row.
  private final EntityInsertionAdapter<WebhookData> __insertionAdapterOfWebhookData;

  // This one converter instance is used both when binding httpMode for writes and when turning its
  // stored text back into an enum during reads.
  private final EWebhookHttpModeConverter __eWebhookHttpModeConverter = new EWebhookHttpModeConverter();

  private final EntityDeletionOrUpdateAdapter<WebhookData> __deletionAdapterOfWebhookData;

  private final EntityDeletionOrUpdateAdapter<WebhookData> __updateAdapterOfWebhookData;

  private final SharedSQLiteStatement __preparedStmtOfDeleteByNumber;

  public WebhookDataDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfWebhookData = new EntityInsertionAdapter<WebhookData>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR ABORT INTO `webhook_data` (`webhook_number`,`webhookUrl`,`httpMode`,`transferKeyword`,`transferUnitCode`,`transfer_unit_code_as_param`,`transfer_keyword_as_param`) VALUES (?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, WebhookData value) {
        // Parameter positions follow the column order in the INSERT text above. Parameter 1 is the
        // key.
        stmt.bindLong(1, value.getWebhookNumber());
        if (value.getWebhookUrl() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getWebhookUrl());
        }
        // The mode is stored as text, and a null result from the converter is bound as SQL NULL
        // instead of a string.
        final String _tmp = __eWebhookHttpModeConverter.fromEWebhookHttpModes(value.getHttpMode());
        if (_tmp == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, _tmp);
        }
        // A true value is stored as 1 and false as 0. Reads treat any non-zero value as true.
        final int _tmp_1 = value.getTransferKeyword() ? 1 : 0;
        stmt.bindLong(4, _tmp_1);
        final int _tmp_2 = value.getTransferUnitCode() ? 1 : 0;
        stmt.bindLong(5, _tmp_2);
        if (value.getTransferUnitCodeAsParam() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getTransferUnitCodeAsParam());
        }
        if (value.getTransferKeywordAsParam() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getTransferKeywordAsParam());
        }
      }
    };
    // Deletes are matched on webhook_number alone, so the object's other fields have no effect on
    // which row is removed.
    this.__deletionAdapterOfWebhookData = new EntityDeletionOrUpdateAdapter<WebhookData>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `webhook_data` WHERE `webhook_number` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, WebhookData value) {
        stmt.bindLong(1, value.getWebhookNumber());
      }
    };
    this.__updateAdapterOfWebhookData = new EntityDeletionOrUpdateAdapter<WebhookData>(__db) {
      @Override
      public String createQuery() {
        // webhook_number is bound twice, once in SET and again in WHERE. An object with number 3
        // therefore rewrites the row whose key is 3, and changing the key through update is not
        // possible.
        return "UPDATE OR ABORT `webhook_data` SET `webhook_number` = ?,`webhookUrl` = ?,`httpMode` = ?,`transferKeyword` = ?,`transferUnitCode` = ?,`transfer_unit_code_as_param` = ?,`transfer_keyword_as_param` = ? WHERE `webhook_number` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, WebhookData value) {
        stmt.bindLong(1, value.getWebhookNumber());
        if (value.getWebhookUrl() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getWebhookUrl());
        }
        final String _tmp = __eWebhookHttpModeConverter.fromEWebhookHttpModes(value.getHttpMode());
        if (_tmp == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, _tmp);
        }
        final int _tmp_1 = value.getTransferKeyword() ? 1 : 0;
        stmt.bindLong(4, _tmp_1);
        final int _tmp_2 = value.getTransferUnitCode() ? 1 : 0;
        stmt.bindLong(5, _tmp_2);
        if (value.getTransferUnitCodeAsParam() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getTransferUnitCodeAsParam());
        }
        if (value.getTransferKeywordAsParam() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getTransferKeywordAsParam());
        }
        // Parameter 8 is the WHERE key, and it is taken from the same getter as parameter 1.
        stmt.bindLong(8, value.getWebhookNumber());
      }
    };
    // This statement is compiled once and reused across calls through acquire and release, instead
    // of being prepared on every delete.
    this.__preparedStmtOfDeleteByNumber = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM webhook_data WHERE webhook_number = ?";
        return _query;
      }
    };
  }

  @Override
  public Object insert(final WebhookData webhookData,
      final Continuation<? super Unit> continuation) {
    // The true flag asks Room to run the block on its transaction executor, since the block opens
    // a transaction itself.
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // If insert throws, setTransactionSuccessful is skipped and endTransaction rolls back. The
        // exception then reaches the suspended caller.
        __db.beginTransaction();
        try {
          __insertionAdapterOfWebhookData.insert(webhookData);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, continuation);
  }

  @Override
  public Object delete(final WebhookData webhookData,
      final Continuation<? super Unit> continuation) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __deletionAdapterOfWebhookData.handle(webhookData);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, continuation);
  }

  @Override
  public Object update(final WebhookData webhookData,
      final Continuation<? super Unit> continuation) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __updateAdapterOfWebhookData.handle(webhookData);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, continuation);
  }

  @Override
  public Object insertOrUpdate(final WebhookData webhookData,
      final Continuation<? super Unit> continuation) {
    // Everything the interface's default insertOrUpdate does runs inside one database transaction,
    // so its steps commit or roll back together.
    return RoomDatabaseKt.withTransaction(__db, (__cont) -> WebhookDataDao.DefaultImpls.insertOrUpdate(WebhookDataDao_Impl.this, webhookData, __cont), continuation);
  }

  @Override
  public Object deleteByNumber(final int webhookNumber,
      final Continuation<? super Unit> continuation) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // The shared statement is acquired and bound before the transaction starts. The finally
        // block releases it even if the delete fails, so later callers can reuse it.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByNumber.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, webhookNumber);
        __db.beginTransaction();
        try {
          _stmt.executeUpdateDelete();
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
          __preparedStmtOfDeleteByNumber.release(_stmt);
        }
      }
    }, continuation);
  }

  @Override
  public Object loadByNumber(final int webhookNumber,
      final Continuation<? super List<WebhookData>> continuation) {
    final String _sql = "SELECT * FROM webhook_data WHERE webhook_number = ?";
    // The pooled query object has room for one argument. It is returned to the pool in the finally
    // block, after the cursor is closed.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, webhookNumber);
    // The signal lets cancelling the calling coroutine interrupt the running query.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // The false flag means this read runs without opening a transaction.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<WebhookData>>() {
      @Override
      public List<WebhookData> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Each column index is looked up by name once before the loop. A missing column throws
          // before any row is read.
          final int _cursorIndexOfWebhookNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "webhook_number");
          final int _cursorIndexOfWebhookUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "webhookUrl");
          final int _cursorIndexOfHttpMode = CursorUtil.getColumnIndexOrThrow(_cursor, "httpMode");
          final int _cursorIndexOfTransferKeyword = CursorUtil.getColumnIndexOrThrow(_cursor, "transferKeyword");
          final int _cursorIndexOfTransferUnitCode = CursorUtil.getColumnIndexOrThrow(_cursor, "transferUnitCode");
          final int _cursorIndexOfTransferUnitCodeAsParam = CursorUtil.getColumnIndexOrThrow(_cursor, "transfer_unit_code_as_param");
          final int _cursorIndexOfTransferKeywordAsParam = CursorUtil.getColumnIndexOrThrow(_cursor, "transfer_keyword_as_param");
          // The list is sized from the cursor's row count, and a key with no rows yields an empty
          // list rather than null.
          final List<WebhookData> _result = new ArrayList<WebhookData>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final WebhookData _item;
            final int _tmpWebhookNumber;
            _tmpWebhookNumber = _cursor.getInt(_cursorIndexOfWebhookNumber);
            final String _tmpWebhookUrl;
            if (_cursor.isNull(_cursorIndexOfWebhookUrl)) {
              _tmpWebhookUrl = null;
            } else {
              _tmpWebhookUrl = _cursor.getString(_cursorIndexOfWebhookUrl);
            }
            final EWebhookHttpModes _tmpHttpMode;
            final String _tmp;
            if (_cursor.isNull(_cursorIndexOfHttpMode)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getString(_cursorIndexOfHttpMode);
            }
            // The stored text, or null when the column is NULL, goes back through the same
            // converter used for writes to recover the enum.
            _tmpHttpMode = __eWebhookHttpModeConverter.toEWebhookHttpModes(_tmp);
            final boolean _tmpTransferKeyword;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfTransferKeyword);
            // Any non-zero stored value counts as true, so 1 and 2 both read as true.
            _tmpTransferKeyword = _tmp_1 != 0;
            final boolean _tmpTransferUnitCode;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfTransferUnitCode);
            _tmpTransferUnitCode = _tmp_2 != 0;
            final String _tmpTransferUnitCodeAsParam;
            if (_cursor.isNull(_cursorIndexOfTransferUnitCodeAsParam)) {
              _tmpTransferUnitCodeAsParam = null;
            } else {
              _tmpTransferUnitCodeAsParam = _cursor.getString(_cursorIndexOfTransferUnitCodeAsParam);
            }
            final String _tmpTransferKeywordAsParam;
            if (_cursor.isNull(_cursorIndexOfTransferKeywordAsParam)) {
              _tmpTransferKeywordAsParam = null;
            } else {
              _tmpTransferKeywordAsParam = _cursor.getString(_cursorIndexOfTransferKeywordAsParam);
            }
            // The arguments follow the constructor's parameter order, which matches the column
            // order used when inserting.
            _item = new WebhookData(_tmpWebhookNumber,_tmpWebhookUrl,_tmpHttpMode,_tmpTransferKeyword,_tmpTransferUnitCode,_tmpTransferUnitCodeAsParam,_tmpTransferKeywordAsParam);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, continuation);
  }

  // No type converters are reported here.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
