/*
 * Stores UpdateAlertEntity rows in SQLite through Room and reads them back as UpdateAlertEntity
 * objects. The constructor builds two statement adapters: an INSERT that binds eight columns, and
 * a DELETE keyed only by uid. insert, delete and deleteList each run inside their own transaction.
 * The four load methods share one pattern: bind the arguments into a pooled RoomSQLiteQuery, run
 * it, look up column positions by name, and build entities through the eight-argument constructor.
 * Each then closes the cursor and releases the statement in a finally block. The list queries
 * return an empty list when nothing matches, while the single-row queries return null.
 */
package org.lorrefen.apager.android2.provider.room.alertupdate;

import android.database.Cursor;

import androidx.annotation.NonNull;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Holds only the database it was built with and the two adapters created from it, so every call
 * goes to that one database.
 */
public final class UpdateAlertEntityDao_Impl implements UpdateAlertEntityDao {
  private final RoomDatabase __db;

  /**
   * Writes one entity per call with the INSERT statement defined below, binding fields in column
   * order.
   */
  private final EntityInsertionAdapter<UpdateAlertEntity> __insertionAdapterOfUpdateAlertEntity;

  /**
   * Deletes by primary key; only the uid of the passed entity matters, the other fields are never
   * read.
   */
  private final EntityDeletionOrUpdateAdapter<UpdateAlertEntity> __deletionAdapterOfUpdateAlertEntity;

  public UpdateAlertEntityDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfUpdateAlertEntity = new EntityInsertionAdapter<UpdateAlertEntity>(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // nullif(?, 0) turns a bound uid of 0 into NULL, which lets SQLite assign the next
        // AUTOINCREMENT key. An entity with uid 0 gets a fresh key, while one with uid 5 is
        // written as uid 5. Under OR ABORT, a uid that already exists makes the insert fail
        // instead of replacing the row.
        return "INSERT OR ABORT INTO `UpdateAlertEntity` (`uid`,`external_id`,`alarm_status`,`change_reason`,`retreat_reason`,`send_timestamp`,`alarmdata_id`,`change_highlight_color`) VALUES (nullif(?, 0),?,?,?,?,?,?,?)";
      }

      // Placeholder positions 1 to 8 must follow the column list in createQuery; reordering either
      // side would store values in the wrong columns.
      @Override
      public void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final UpdateAlertEntity entity) {
        statement.bindLong(1, entity.getUid());
        // Null strings are bound as SQL NULL. The table declares external_id and alarm_status NOT
        // NULL, so a null there makes the insert fail on that constraint, while the other text
        // columns accept it.
        if (entity.getExternalId() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getExternalId());
        }
        if (entity.getAlarmStatus() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getAlarmStatus());
        }
        if (entity.getChangeReason() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getChangeReason());
        }
        if (entity.getRetreatReason() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getRetreatReason());
        }
        statement.bindLong(6, entity.getSendTimestamp());
        statement.bindLong(7, entity.getAlarmDataId());
        if (entity.getChangeHighlightColor() == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, entity.getChangeHighlightColor());
        }
      }
    };
    this.__deletionAdapterOfUpdateAlertEntity = new EntityDeletionOrUpdateAdapter<UpdateAlertEntity>(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Matching on uid alone means an entity whose uid is not in the table deletes nothing and
        // raises no error.
        return "DELETE FROM `UpdateAlertEntity` WHERE `uid` = ?";
      }

      @Override
      public void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final UpdateAlertEntity entity) {
        statement.bindLong(1, entity.getUid());
      }
    };
  }

  @Override
  public void insert(final UpdateAlertEntity updateAlertEntity) {
    // Room's guard that this blocking call is not made from inside a suspending transaction.
    __db.assertNotSuspendingTransaction();
    // If the insert throws, setTransactionSuccessful is skipped, so endTransaction in the finally
    // block rolls the write back.
    __db.beginTransaction();
    try {
      __insertionAdapterOfUpdateAlertEntity.insert(updateAlertEntity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final UpdateAlertEntity updateAlertEntity) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handle returns the count of rows removed, but this method discards it; a caller cannot
      // tell whether the row existed.
      __deletionAdapterOfUpdateAlertEntity.handle(updateAlertEntity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteList(final List<UpdateAlertEntity> updateAlertEntities) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Every entity in the list is deleted within this one transaction, so an exception part-way
      // rolls back the earlier deletions too. An empty list runs no statement and commits an empty
      // transaction.
      __deletionAdapterOfUpdateAlertEntity.handleMultiple(updateAlertEntities);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<UpdateAlertEntity> loadAllByExternalId(final String externalId) {
    // SQLite table names are case-insensitive, so the lowercase name here reaches the same
    // UpdateAlertEntity table the adapters write.
    final String _sql = "SELECT * FROM updatealertentity where external_id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null argument binds NULL. In SQL, external_id = NULL is never true, so the query then
    // returns an empty list rather than rows with a null id.
    if (externalId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, externalId);
    }
    __db.assertNotSuspendingTransaction();
    // false asks for no cursor copy and null passes no cancellation signal; the cursor must be
    // closed by this method, which the finally block does.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions are resolved by name once, before the loop, so SELECT * column order does
      // not matter; a missing column throws here before any row is read.
      final int _cursorIndexOfUid = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
      final int _cursorIndexOfExternalId = CursorUtil.getColumnIndexOrThrow(_cursor, "external_id");
      final int _cursorIndexOfAlarmStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "alarm_status");
      final int _cursorIndexOfChangeReason = CursorUtil.getColumnIndexOrThrow(_cursor, "change_reason");
      final int _cursorIndexOfRetreatReason = CursorUtil.getColumnIndexOrThrow(_cursor, "retreat_reason");
      final int _cursorIndexOfSendTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "send_timestamp");
      final int _cursorIndexOfAlarmDataId = CursorUtil.getColumnIndexOrThrow(_cursor, "alarmdata_id");
      final int _cursorIndexOfChangeHighlightColor = CursorUtil.getColumnIndexOrThrow(_cursor, "change_highlight_color");
      // Presized to the row count so adding each mapped row does not grow the list.
      final List<UpdateAlertEntity> _result = new ArrayList<UpdateAlertEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final UpdateAlertEntity _item;
        final int _tmpUid;
        _tmpUid = _cursor.getInt(_cursorIndexOfUid);
        final String _tmpExternalId;
        // The isNull checks keep SQL NULL as Java null instead of letting getString decide.
        if (_cursor.isNull(_cursorIndexOfExternalId)) {
          _tmpExternalId = null;
        } else {
          _tmpExternalId = _cursor.getString(_cursorIndexOfExternalId);
        }
        final String _tmpAlarmStatus;
        if (_cursor.isNull(_cursorIndexOfAlarmStatus)) {
          _tmpAlarmStatus = null;
        } else {
          _tmpAlarmStatus = _cursor.getString(_cursorIndexOfAlarmStatus);
        }
        final String _tmpChangeReason;
        if (_cursor.isNull(_cursorIndexOfChangeReason)) {
          _tmpChangeReason = null;
        } else {
          _tmpChangeReason = _cursor.getString(_cursorIndexOfChangeReason);
        }
        final String _tmpRetreatReason;
        if (_cursor.isNull(_cursorIndexOfRetreatReason)) {
          _tmpRetreatReason = null;
        } else {
          _tmpRetreatReason = _cursor.getString(_cursorIndexOfRetreatReason);
        }
        final long _tmpSendTimestamp;
        _tmpSendTimestamp = _cursor.getLong(_cursorIndexOfSendTimestamp);
        final long _tmpAlarmDataId;
        _tmpAlarmDataId = _cursor.getLong(_cursorIndexOfAlarmDataId);
        final String _tmpChangeHighlightColor;
        if (_cursor.isNull(_cursorIndexOfChangeHighlightColor)) {
          _tmpChangeHighlightColor = null;
        } else {
          _tmpChangeHighlightColor = _cursor.getString(_cursorIndexOfChangeHighlightColor);
        }
        // Argument order must match the entity constructor: uid, external id, status, change
        // reason, retreat reason, timestamp, alarm data id, highlight color.
        _item = new UpdateAlertEntity(_tmpUid,_tmpExternalId,_tmpAlarmStatus,_tmpChangeReason,_tmpRetreatReason,_tmpSendTimestamp,_tmpAlarmDataId,_tmpChangeHighlightColor);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed before the statement is released back to Room's pool; the released
      // statement must not be touched again.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<UpdateAlertEntity> loadOriginalAlarmByExternalId(final String externalId,
      final String alarmStatus) {
    // Both conditions must hold, so a row is returned only when external_id and alarm_status both
    // equal the arguments. If either argument is null, the result is an empty list.
    final String _sql = "SELECT * FROM updatealertentity where external_id = ? AND alarm_status = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (externalId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, externalId);
    }
    _argIndex = 2;
    // Each argument is bound by position: 1 for external_id and 2 for alarm_status, matching the
    // order of the placeholders.
    if (alarmStatus == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, alarmStatus);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfUid = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
      final int _cursorIndexOfExternalId = CursorUtil.getColumnIndexOrThrow(_cursor, "external_id");
      final int _cursorIndexOfAlarmStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "alarm_status");
      final int _cursorIndexOfChangeReason = CursorUtil.getColumnIndexOrThrow(_cursor, "change_reason");
      final int _cursorIndexOfRetreatReason = CursorUtil.getColumnIndexOrThrow(_cursor, "retreat_reason");
      final int _cursorIndexOfSendTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "send_timestamp");
      final int _cursorIndexOfAlarmDataId = CursorUtil.getColumnIndexOrThrow(_cursor, "alarmdata_id");
      final int _cursorIndexOfChangeHighlightColor = CursorUtil.getColumnIndexOrThrow(_cursor, "change_highlight_color");
      final List<UpdateAlertEntity> _result = new ArrayList<UpdateAlertEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final UpdateAlertEntity _item;
        final int _tmpUid;
        _tmpUid = _cursor.getInt(_cursorIndexOfUid);
        final String _tmpExternalId;
        if (_cursor.isNull(_cursorIndexOfExternalId)) {
          _tmpExternalId = null;
        } else {
          _tmpExternalId = _cursor.getString(_cursorIndexOfExternalId);
        }
        final String _tmpAlarmStatus;
        if (_cursor.isNull(_cursorIndexOfAlarmStatus)) {
          _tmpAlarmStatus = null;
        } else {
          _tmpAlarmStatus = _cursor.getString(_cursorIndexOfAlarmStatus);
        }
        final String _tmpChangeReason;
        if (_cursor.isNull(_cursorIndexOfChangeReason)) {
          _tmpChangeReason = null;
        } else {
          _tmpChangeReason = _cursor.getString(_cursorIndexOfChangeReason);
        }
        final String _tmpRetreatReason;
        if (_cursor.isNull(_cursorIndexOfRetreatReason)) {
          _tmpRetreatReason = null;
        } else {
          _tmpRetreatReason = _cursor.getString(_cursorIndexOfRetreatReason);
        }
        final long _tmpSendTimestamp;
        _tmpSendTimestamp = _cursor.getLong(_cursorIndexOfSendTimestamp);
        final long _tmpAlarmDataId;
        _tmpAlarmDataId = _cursor.getLong(_cursorIndexOfAlarmDataId);
        final String _tmpChangeHighlightColor;
        if (_cursor.isNull(_cursorIndexOfChangeHighlightColor)) {
          _tmpChangeHighlightColor = null;
        } else {
          _tmpChangeHighlightColor = _cursor.getString(_cursorIndexOfChangeHighlightColor);
        }
        _item = new UpdateAlertEntity(_tmpUid,_tmpExternalId,_tmpAlarmStatus,_tmpChangeReason,_tmpRetreatReason,_tmpSendTimestamp,_tmpAlarmDataId,_tmpChangeHighlightColor);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public UpdateAlertEntity loadByAlarmDataIdAndState(final long alarmDataId,
      final String alarmStatus) {
    // Unlike the external-id queries, this one keys on alarmdata_id and returns at most one
    // entity.
    final String _sql = "SELECT * FROM updatealertentity where alarmdata_id = ? AND alarm_status = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    // The alarm data id is a primitive, so it needs no null branch.
    _statement.bindLong(_argIndex, alarmDataId);
    _argIndex = 2;
    if (alarmStatus == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, alarmStatus);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfUid = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
      final int _cursorIndexOfExternalId = CursorUtil.getColumnIndexOrThrow(_cursor, "external_id");
      final int _cursorIndexOfAlarmStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "alarm_status");
      final int _cursorIndexOfChangeReason = CursorUtil.getColumnIndexOrThrow(_cursor, "change_reason");
      final int _cursorIndexOfRetreatReason = CursorUtil.getColumnIndexOrThrow(_cursor, "retreat_reason");
      final int _cursorIndexOfSendTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "send_timestamp");
      final int _cursorIndexOfAlarmDataId = CursorUtil.getColumnIndexOrThrow(_cursor, "alarmdata_id");
      final int _cursorIndexOfChangeHighlightColor = CursorUtil.getColumnIndexOrThrow(_cursor, "change_highlight_color");
      final UpdateAlertEntity _result;
      // Only the first row is mapped. Without ORDER BY, SQLite chooses which of several matching
      // rows comes first; with no match, the result is null.
      if (_cursor.moveToFirst()) {
        final int _tmpUid;
        _tmpUid = _cursor.getInt(_cursorIndexOfUid);
        final String _tmpExternalId;
        if (_cursor.isNull(_cursorIndexOfExternalId)) {
          _tmpExternalId = null;
        } else {
          _tmpExternalId = _cursor.getString(_cursorIndexOfExternalId);
        }
        final String _tmpAlarmStatus;
        if (_cursor.isNull(_cursorIndexOfAlarmStatus)) {
          _tmpAlarmStatus = null;
        } else {
          _tmpAlarmStatus = _cursor.getString(_cursorIndexOfAlarmStatus);
        }
        final String _tmpChangeReason;
        if (_cursor.isNull(_cursorIndexOfChangeReason)) {
          _tmpChangeReason = null;
        } else {
          _tmpChangeReason = _cursor.getString(_cursorIndexOfChangeReason);
        }
        final String _tmpRetreatReason;
        if (_cursor.isNull(_cursorIndexOfRetreatReason)) {
          _tmpRetreatReason = null;
        } else {
          _tmpRetreatReason = _cursor.getString(_cursorIndexOfRetreatReason);
        }
        final long _tmpSendTimestamp;
        _tmpSendTimestamp = _cursor.getLong(_cursorIndexOfSendTimestamp);
        final long _tmpAlarmDataId;
        _tmpAlarmDataId = _cursor.getLong(_cursorIndexOfAlarmDataId);
        final String _tmpChangeHighlightColor;
        if (_cursor.isNull(_cursorIndexOfChangeHighlightColor)) {
          _tmpChangeHighlightColor = null;
        } else {
          _tmpChangeHighlightColor = _cursor.getString(_cursorIndexOfChangeHighlightColor);
        }
        _result = new UpdateAlertEntity(_tmpUid,_tmpExternalId,_tmpAlarmStatus,_tmpChangeReason,_tmpRetreatReason,_tmpSendTimestamp,_tmpAlarmDataId,_tmpChangeHighlightColor);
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
  public UpdateAlertEntity loadByAlarmDataId(final long alarmDataId) {
    // Matches on alarmdata_id regardless of status, so with rows for the same id in two statuses
    // the caller gets just one of them.
    final String _sql = "SELECT * FROM updatealertentity where alarmdata_id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, alarmDataId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfUid = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
      final int _cursorIndexOfExternalId = CursorUtil.getColumnIndexOrThrow(_cursor, "external_id");
      final int _cursorIndexOfAlarmStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "alarm_status");
      final int _cursorIndexOfChangeReason = CursorUtil.getColumnIndexOrThrow(_cursor, "change_reason");
      final int _cursorIndexOfRetreatReason = CursorUtil.getColumnIndexOrThrow(_cursor, "retreat_reason");
      final int _cursorIndexOfSendTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "send_timestamp");
      final int _cursorIndexOfAlarmDataId = CursorUtil.getColumnIndexOrThrow(_cursor, "alarmdata_id");
      final int _cursorIndexOfChangeHighlightColor = CursorUtil.getColumnIndexOrThrow(_cursor, "change_highlight_color");
      final UpdateAlertEntity _result;
      // An empty cursor yields null, so callers must check before using the result.
      if (_cursor.moveToFirst()) {
        final int _tmpUid;
        _tmpUid = _cursor.getInt(_cursorIndexOfUid);
        final String _tmpExternalId;
        if (_cursor.isNull(_cursorIndexOfExternalId)) {
          _tmpExternalId = null;
        } else {
          _tmpExternalId = _cursor.getString(_cursorIndexOfExternalId);
        }
        final String _tmpAlarmStatus;
        if (_cursor.isNull(_cursorIndexOfAlarmStatus)) {
          _tmpAlarmStatus = null;
        } else {
          _tmpAlarmStatus = _cursor.getString(_cursorIndexOfAlarmStatus);
        }
        final String _tmpChangeReason;
        if (_cursor.isNull(_cursorIndexOfChangeReason)) {
          _tmpChangeReason = null;
        } else {
          _tmpChangeReason = _cursor.getString(_cursorIndexOfChangeReason);
        }
        final String _tmpRetreatReason;
        if (_cursor.isNull(_cursorIndexOfRetreatReason)) {
          _tmpRetreatReason = null;
        } else {
          _tmpRetreatReason = _cursor.getString(_cursorIndexOfRetreatReason);
        }
        final long _tmpSendTimestamp;
        _tmpSendTimestamp = _cursor.getLong(_cursorIndexOfSendTimestamp);
        final long _tmpAlarmDataId;
        _tmpAlarmDataId = _cursor.getLong(_cursorIndexOfAlarmDataId);
        final String _tmpChangeHighlightColor;
        if (_cursor.isNull(_cursorIndexOfChangeHighlightColor)) {
          _tmpChangeHighlightColor = null;
        } else {
          _tmpChangeHighlightColor = _cursor.getString(_cursorIndexOfChangeHighlightColor);
        }
        _result = new UpdateAlertEntity(_tmpUid,_tmpExternalId,_tmpAlarmStatus,_tmpChangeReason,_tmpRetreatReason,_tmpSendTimestamp,_tmpAlarmDataId,_tmpChangeHighlightColor);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Every mapped field is an int, long or String that the cursor and statement handle directly, so
   * this DAO declares no type converters; the database class reports this list for it.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
