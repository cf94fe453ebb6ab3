/*
 * Stores per-widget availability rows in one SQLite table through a RoomDatabase. The constructor
 * builds three statement adapters, for insert, delete by widgetId and update by widgetId, and each
 * binds an entity's fields to SQL parameters. The write methods wrap their adapter call in a
 * transaction, and the two loaders read cursors back into entities column by column. One shared
 * converter turns the availStateResponse object into the text stored in its column and back again.
 * Each loader closes its cursor and releases its pooled query in a finally block.
 */
package org.lorrefen.apager.android2.provider.room;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import de.jaldavo.cloud.services.availability.data.responses.AvailabilityStateResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.lorrefen.apager.android2.model.availability.AppWidgetAvailabilityStateEntity;
import org.lorrefen.apager.android2.provider.room.typeconverters.AvailabilityStateResponseTypeConverter;

@SuppressWarnings("unchecked")
public final class AppWidgetAvailStateDao_Impl implements AppWidgetAvailStateDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<AppWidgetAvailabilityStateEntity> __insertionAdapterOfAppWidgetAvailabilityStateEntity;

  /**
   * This one instance serves both writing adapters and both loaders, so the text written for a
   * response is always parsed back by the same converter.
   */
  private final AvailabilityStateResponseTypeConverter __availabilityStateResponseTypeConverter = new AvailabilityStateResponseTypeConverter();

  private final EntityDeletionOrUpdateAdapter<AppWidgetAvailabilityStateEntity> __deletionAdapterOfAppWidgetAvailabilityStateEntity;

  private final EntityDeletionOrUpdateAdapter<AppWidgetAvailabilityStateEntity> __updateAdapterOfAppWidgetAvailabilityStateEntity;

  public AppWidgetAvailStateDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // Because the statement is INSERT OR ABORT, a row whose widgetId already exists raises a
    // constraint error instead of being replaced. Inside insertAll that error also rolls back any
    // rows the same call had already inserted.
    this.__insertionAdapterOfAppWidgetAvailabilityStateEntity = new EntityInsertionAdapter<AppWidgetAvailabilityStateEntity>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR ABORT INTO `AppWidgetAvailabilityStateEntity` (`widgetId`,`availStateResponse`,`osPersonId`,`lastWidgetUpdate`) VALUES (?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, AppWidgetAvailabilityStateEntity value) {
        // The bind indexes must follow the column order in createQuery: widgetId is 1,
        // availStateResponse 2, osPersonId 3 and lastWidgetUpdate 4.
        stmt.bindLong(1, value.getWidgetId());
        final String _tmp = __availabilityStateResponseTypeConverter.fromStateResponseToString(value.getAvailStateResponse());
        // The converter may return null, and a null text has to be bound with bindNull. The column
        // is declared without NOT NULL, so this is allowed.
        if (_tmp == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, _tmp);
        }
        stmt.bindLong(3, value.getOsPersonId());
        // lastWidgetUpdate is a boxed Long, so a missing timestamp is stored as SQL NULL rather
        // than as 0.
        if (value.getLastWidgetUpdate() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindLong(4, value.getLastWidgetUpdate());
        }
      }
    };
    this.__deletionAdapterOfAppWidgetAvailabilityStateEntity = new EntityDeletionOrUpdateAdapter<AppWidgetAvailabilityStateEntity>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `AppWidgetAvailabilityStateEntity` WHERE `widgetId` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, AppWidgetAvailabilityStateEntity value) {
        // Only the primary key is bound, so the other fields of the passed entity have no effect
        // on which row is deleted.
        stmt.bindLong(1, value.getWidgetId());
      }
    };
    this.__updateAdapterOfAppWidgetAvailabilityStateEntity = new EntityDeletionOrUpdateAdapter<AppWidgetAvailabilityStateEntity>(__db) {
      @Override
      public String createQuery() {
        // Parameters 1 to 4 set the columns and parameter 5 selects the row. An entity whose
        // widgetId has no row changes nothing and inserts nothing.
        return "UPDATE OR ABORT `AppWidgetAvailabilityStateEntity` SET `widgetId` = ?,`availStateResponse` = ?,`osPersonId` = ?,`lastWidgetUpdate` = ? WHERE `widgetId` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, AppWidgetAvailabilityStateEntity value) {
        stmt.bindLong(1, value.getWidgetId());
        final String _tmp = __availabilityStateResponseTypeConverter.fromStateResponseToString(value.getAvailStateResponse());
        if (_tmp == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, _tmp);
        }
        stmt.bindLong(3, value.getOsPersonId());
        if (value.getLastWidgetUpdate() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindLong(4, value.getLastWidgetUpdate());
        }
        // Parameter 5 gets the same widgetId as parameter 1, so an update rewrites a row in place
        // and can never move it to another key.
        stmt.bindLong(5, value.getWidgetId());
      }
    };
  }

  @Override
  public void insertAll(final AppWidgetAvailabilityStateEntity... entries) {
    // This check runs before the blocking transaction is opened. The same pattern guards every
    // other method here.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Each entry gets its own INSERT. An empty array inserts nothing, but the empty transaction
      // still commits.
      __insertionAdapterOfAppWidgetAvailabilityStateEntity.insert(entries);
      __db.setTransactionSuccessful();
    } finally {
      // endTransaction commits only if setTransactionSuccessful was reached. If the adapter
      // throws, the transaction rolls back and the exception propagates.
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final AppWidgetAvailabilityStateEntity entry) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // If no row has this widgetId, nothing is deleted and no error is raised.
      __deletionAdapterOfAppWidgetAvailabilityStateEntity.handle(entry);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void updateAll(final AppWidgetAvailabilityStateEntity... entries) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Entities with no matching row are skipped silently, while the others in the same call are
      // still updated.
      __updateAdapterOfAppWidgetAvailabilityStateEntity.handleMultiple(entries);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public AppWidgetAvailabilityStateEntity loadByWidgetId(final int widgetId) {
    final String _sql = "SELECT * FROM AppWidgetAvailabilityStateEntity WHERE widgetId = ?";
    // The query comes from a pool with one argument slot and is handed back by release() in the
    // finally block.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, widgetId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions are looked up by name once before any row is read. If a column is
      // missing, the lookup throws.
      final int _cursorIndexOfWidgetId = CursorUtil.getColumnIndexOrThrow(_cursor, "widgetId");
      final int _cursorIndexOfAvailStateResponse = CursorUtil.getColumnIndexOrThrow(_cursor, "availStateResponse");
      final int _cursorIndexOfOsPersonId = CursorUtil.getColumnIndexOrThrow(_cursor, "osPersonId");
      final int _cursorIndexOfLastWidgetUpdate = CursorUtil.getColumnIndexOrThrow(_cursor, "lastWidgetUpdate");
      final AppWidgetAvailabilityStateEntity _result;
      // widgetId is the primary key, so at most one row can match. When no row matches, the method
      // returns null instead of throwing.
      if(_cursor.moveToFirst()) {
        final int _tmpWidgetId;
        _tmpWidgetId = _cursor.getInt(_cursorIndexOfWidgetId);
        final AvailabilityStateResponse _tmpAvailStateResponse;
        final String _tmp;
        if (_cursor.isNull(_cursorIndexOfAvailStateResponse)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getString(_cursorIndexOfAvailStateResponse);
        }
        // A NULL column reaches the converter as null, and the converter decides what response
        // object, if any, comes back.
        _tmpAvailStateResponse = __availabilityStateResponseTypeConverter.stateResponseFromString(_tmp);
        final long _tmpOsPersonId;
        _tmpOsPersonId = _cursor.getLong(_cursorIndexOfOsPersonId);
        final Long _tmpLastWidgetUpdate;
        if (_cursor.isNull(_cursorIndexOfLastWidgetUpdate)) {
          _tmpLastWidgetUpdate = null;
        } else {
          _tmpLastWidgetUpdate = _cursor.getLong(_cursorIndexOfLastWidgetUpdate);
        }
        // The constructor arguments follow the table's column order: widgetId, response,
        // osPersonId and lastWidgetUpdate.
        _result = new AppWidgetAvailabilityStateEntity(_tmpWidgetId,_tmpAvailStateResponse,_tmpOsPersonId,_tmpLastWidgetUpdate);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<AppWidgetAvailabilityStateEntity> loadByOsPersonId(final long osPersonId) {
    final String _sql = "SELECT * FROM AppWidgetAvailabilityStateEntity WHERE osPersonId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, osPersonId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfWidgetId = CursorUtil.getColumnIndexOrThrow(_cursor, "widgetId");
      final int _cursorIndexOfAvailStateResponse = CursorUtil.getColumnIndexOrThrow(_cursor, "availStateResponse");
      final int _cursorIndexOfOsPersonId = CursorUtil.getColumnIndexOrThrow(_cursor, "osPersonId");
      final int _cursorIndexOfLastWidgetUpdate = CursorUtil.getColumnIndexOrThrow(_cursor, "lastWidgetUpdate");
      // The list is presized from the cursor's row count. With no matches it comes back empty,
      // never null.
      final List<AppWidgetAvailabilityStateEntity> _result = new ArrayList<AppWidgetAvailabilityStateEntity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final AppWidgetAvailabilityStateEntity _item;
        final int _tmpWidgetId;
        _tmpWidgetId = _cursor.getInt(_cursorIndexOfWidgetId);
        final AvailabilityStateResponse _tmpAvailStateResponse;
        final String _tmp;
        if (_cursor.isNull(_cursorIndexOfAvailStateResponse)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getString(_cursorIndexOfAvailStateResponse);
        }
        _tmpAvailStateResponse = __availabilityStateResponseTypeConverter.stateResponseFromString(_tmp);
        final long _tmpOsPersonId;
        _tmpOsPersonId = _cursor.getLong(_cursorIndexOfOsPersonId);
        final Long _tmpLastWidgetUpdate;
        if (_cursor.isNull(_cursorIndexOfLastWidgetUpdate)) {
          _tmpLastWidgetUpdate = null;
        } else {
          _tmpLastWidgetUpdate = _cursor.getLong(_cursorIndexOfLastWidgetUpdate);
        }
        _item = new AppWidgetAvailabilityStateEntity(_tmpWidgetId,_tmpAvailStateResponse,_tmpOsPersonId,_tmpLastWidgetUpdate);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * The empty list means the database has no converter to supply, because this DAO creates its own
   * converter instance.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
