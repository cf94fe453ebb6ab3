/*
 * Provides suspending access to webhook result rows. insert adds one row, deleteOld trims a
 * webhook's history to its newest timestamps, and getFirstThree reads up to three rows newest
 * first. The writes go through CoroutinesRoom.execute with the transaction flag set and wrap their
 * SQL in an explicit transaction. The read runs without that flag. The insertion adapter and the
 * delete statement are built once in the constructor and reused; deleteOld acquires and releases
 * the statement on each call.
 */
package org.lorrefen.apager.android2.provider.room.webhooks;

import android.database.Cursor;
import android.os.CancellationSignal;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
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
import org.lorrefen.apager.android2.model.webhooks.WebhookResultData;

/**
 * Room DAO for webhook_result_data rows; every call suspends and runs on Room's executors.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class WebhookResultDataDao_Impl implements WebhookResultDataDao {
  // Every statement runs on this database, which also provides the transactions used by the
  // writes.
  private final RoomDatabase __db;

  // Built once, so each insert call reuses the same compiled INSERT.
  private final EntityInsertionAdapter<WebhookResultData> __insertionAdapterOfWebhookResultData;

  // Shared DELETE statement. The acquire and release in deleteOld let repeated calls reuse one
  // compiled statement.
  private final SharedSQLiteStatement __preparedStmtOfDeleteOld;

  public WebhookResultDataDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfWebhookResultData = new EntityInsertionAdapter<WebhookResultData>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) turns an id of 0 into NULL, so SQLite assigns the next AUTOINCREMENT id. A
        // non-zero id is stored as given, and with OR ABORT an id that already exists aborts the
        // insert with an error.
        return "INSERT OR ABORT INTO `webhook_result_data` (`id`,`webhook_number`,`timestamp`,`executionResultCode`,`executionResultString`,`executionSuccess`) VALUES (nullif(?, 0),?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, WebhookResultData value) {
        // The binding order must follow the column list in createQuery: id, webhook_number,
        // timestamp, result code, result string, then success flag.
        stmt.bindLong(1, value.getId());
        stmt.bindLong(2, value.getWebhookNumber());
        stmt.bindLong(3, value.getExecutionTimestamp());
        stmt.bindLong(4, value.getExecutionResultCode());
        if (value.getExecutionResultString() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getExecutionResultString());
        }
        // The boolean is stored as 1 or 0, and getFirstThree maps any non-zero value back to true.
        final int _tmp = value.getExecutionSuccess() ? 1 : 0;
        stmt.bindLong(6, _tmp);
      }
    };
    this.__preparedStmtOfDeleteOld = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Example: timestamps 10, 20, 30, 40 give a newest three of 40, 30, 20, whose minimum is
        // 20, so only 10 is deleted. With 10, 20, 20, 30, 40 only 10 goes and four rows stay,
        // because ties at the cutoff survive. With three or fewer rows nothing is strictly older
        // than the minimum, and with no rows MIN is NULL, so nothing is deleted.
        final String _query = "DELETE FROM webhook_result_data WHERE webhook_number = ? AND timestamp < (SELECT MIN(timestamp) FROM (SELECT timestamp FROM webhook_result_data WHERE webhook_number = ? ORDER BY timestamp DESC LIMIT 3))";
        return _query;
      }
    };
  }

  @Override
  public Object insert(final WebhookResultData webhookData,
      final Continuation<? super Unit> continuation) {
    // The true flag selects Room's transaction dispatcher. The begin/end pair below is the
    // transaction itself.
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // If the INSERT throws, setTransactionSuccessful is skipped and endTransaction rolls the
          // insert back.
          __insertionAdapterOfWebhookResultData.insert(webhookData);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, continuation);
  }

  @Override
  public Object deleteOld(final int webhookNr, final Continuation<? super Unit> continuation) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteOld.acquire();
        int _argIndex = 1;
        // The same webhook number fills both placeholders: the outer WHERE and the subquery that
        // finds that webhook's newest timestamps.
        _stmt.bindLong(_argIndex, webhookNr);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, webhookNr);
        __db.beginTransaction();
        try {
          _stmt.executeUpdateDelete();
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
          // Released after the transaction ends, even on failure, so the next deleteOld can reuse
          // the statement.
          __preparedStmtOfDeleteOld.release(_stmt);
        }
      }
    }, continuation);
  }

  @Override
  public Object getFirstThree(final int webhookNr,
      final Continuation<? super List<WebhookResultData>> continuation) {
    // Uses the same filter, order and limit as the subquery in deleteOld, so after a trim these
    // are the newest rows kept.
    final String _sql = "SELECT * FROM webhook_result_data WHERE webhook_number = ? ORDER BY timestamp DESC LIMIT 3";
    // The pooled query gets one bind slot. It goes back to the pool in the finally block, after
    // the cursor closes.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, webhookNr);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<WebhookResultData>>() {
      @Override
      public List<WebhookResultData> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column indexes are looked up by name once, so the column order of SELECT * does not
          // matter. A missing column throws instead of returning bad data.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfWebhookNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "webhook_number");
          final int _cursorIndexOfExecutionTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
          final int _cursorIndexOfExecutionResultCode = CursorUtil.getColumnIndexOrThrow(_cursor, "executionResultCode");
          final int _cursorIndexOfExecutionResultString = CursorUtil.getColumnIndexOrThrow(_cursor, "executionResultString");
          final int _cursorIndexOfExecutionSuccess = CursorUtil.getColumnIndexOrThrow(_cursor, "executionSuccess");
          // Presized to the cursor's row count, which LIMIT 3 caps at three.
          final List<WebhookResultData> _result = new ArrayList<WebhookResultData>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final WebhookResultData _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final int _tmpWebhookNumber;
            _tmpWebhookNumber = _cursor.getInt(_cursorIndexOfWebhookNumber);
            final long _tmpExecutionTimestamp;
            _tmpExecutionTimestamp = _cursor.getLong(_cursorIndexOfExecutionTimestamp);
            final int _tmpExecutionResultCode;
            _tmpExecutionResultCode = _cursor.getInt(_cursorIndexOfExecutionResultCode);
            final String _tmpExecutionResultString;
            if (_cursor.isNull(_cursorIndexOfExecutionResultString)) {
              _tmpExecutionResultString = null;
            } else {
              _tmpExecutionResultString = _cursor.getString(_cursorIndexOfExecutionResultString);
            }
            final boolean _tmpExecutionSuccess;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfExecutionSuccess);
            // Any non-zero INTEGER counts as success, which matches the 1 or 0 that insert writes.
            _tmpExecutionSuccess = _tmp != 0;
            _item = new WebhookResultData(_tmpId,_tmpWebhookNumber,_tmpExecutionTimestamp,_tmpExecutionResultCode,_tmpExecutionResultString,_tmpExecutionSuccess);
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

  // No type converters are needed, since every field binds directly as a long, an int or a string.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
