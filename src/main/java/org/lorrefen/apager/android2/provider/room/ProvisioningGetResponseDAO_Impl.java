/*
 * Maps ProvisioningGetResponseWrapper objects to rows of one SQLite table through Room, and maps
 * rows back. Writes go through two statement adapters built in the constructor: one replaces rows
 * by versionPK, the other updates the row whose versionPK matches. Each adapter flattens the
 * wrapper's nested ProvisioningGetResponse into columns 3 to 14, and a null nested response is
 * stored as NULL in all twelve. Reads rebuild that nested object only when at least one of those
 * twelve columns is non-NULL, so a null response survives a round trip. Dates and the data payload
 * pass through the two converter fields in both directions, and each write runs inside its own
 * transaction.
 */
package org.lorrefen.apager.android2.provider.room;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import de.jaldavo.firemergency.fe2.responses.ProvisioningGetResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.lorrefen.apager.android2.model.provisioning.ProvisioningGetResponseWrapper;
import org.lorrefen.apager.android2.provider.room.typeconverters.DateConverter;
import org.lorrefen.apager.android2.provider.room.typeconverters.ProvisioningDataConverter;

/**
 * Implements the DAO against the RoomDatabase passed to the constructor; every query and statement
 * in the class runs on that one database.
 */
public final class ProvisioningGetResponseDAO_Impl implements ProvisioningGetResponseDAO {
  private final RoomDatabase __db;

  /**
   * Binds a whole wrapper into the INSERT OR REPLACE statement; because of REPLACE, inserting a
   * wrapper whose versionPK already exists overwrites that row instead of failing.
   */
  private final EntityInsertionAdapter<ProvisioningGetResponseWrapper> __insertionAdapterOfProvisioningGetResponseWrapper;

  /**
   * Binds a wrapper into the UPDATE statement, using its versionPK both as the new value and as
   * the WHERE key, so an update never changes the key itself.
   */
  private final EntityDeletionOrUpdateAdapter<ProvisioningGetResponseWrapper> __updateAdapterOfProvisioningGetResponseWrapper;

  /**
   * Single DELETE statement shared across deleteAll calls; it has to be acquired before and
   * released after each use.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  /**
   * Converts between Date and Long timestamps for the created column; the same instance serves
   * both adapters and both readers, so writes and reads use one mapping.
   */
  private final DateConverter __dateConverter = new DateConverter();

  /**
   * Converts the response data to and from a JSON string for the data column: writes go through
   * toJson and reads through fromJson.
   */
  private final ProvisioningDataConverter __provisioningDataConverter = new ProvisioningDataConverter();

  public ProvisioningGetResponseDAO_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfProvisioningGetResponseWrapper = new EntityInsertionAdapter<ProvisioningGetResponseWrapper>(__db) {
      @Override
      public String createQuery() {
        // The placeholder order here fixes the bind indexes below: 1 is versionPK, 2 is installed,
        // and 3 to 14 are the nested response fields, ending with data at 14.
        return "INSERT OR REPLACE INTO `ProvisioningGetResponseWrapper` (`versionPK`,`installed`,`version`,`created`,`token`,`issuer`,`issuerEmail`,`note`,`apager`,`v2`,`provisioningDbId`,`fe2UserId`,`signature`,`data`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ProvisioningGetResponseWrapper value) {
        // versionPK and installed belong to the wrapper itself, so they are bound even when the
        // nested response is null.
        stmt.bindLong(1, value.getVersionPK());
        final int _tmp;
        // SQLite has no boolean type, so installed is stored as 1 or 0, and the readers turn any
        // non-zero value back into true.
        _tmp = value.isInstalled() ? 1 : 0;
        stmt.bindLong(2, _tmp);
        final ProvisioningGetResponse _tmpProvisioningGetResponse = value.getProvisioningGetResponse();
        // Nullable strings go through bindNull instead of bindString, which keeps the column NULL
        // so that the readers' all-NULL check can recognise a missing value.
        if (_tmpProvisioningGetResponse != null) {
          stmt.bindLong(3, _tmpProvisioningGetResponse.getVersion());
          // The created Date is turned into a timestamp first; if the converter returns null,
          // column 4 is stored as NULL.
          final Long _tmp_1 = __dateConverter.dateToTimestamp(_tmpProvisioningGetResponse.getCreated());
          if (_tmp_1 == null) {
            stmt.bindNull(4);
          } else {
            stmt.bindLong(4, _tmp_1);
          }
          if (_tmpProvisioningGetResponse.getToken() == null) {
            stmt.bindNull(5);
          } else {
            stmt.bindString(5, _tmpProvisioningGetResponse.getToken());
          }
          if (_tmpProvisioningGetResponse.getIssuer() == null) {
            stmt.bindNull(6);
          } else {
            stmt.bindString(6, _tmpProvisioningGetResponse.getIssuer());
          }
          if (_tmpProvisioningGetResponse.getIssuerEmail() == null) {
            stmt.bindNull(7);
          } else {
            stmt.bindString(7, _tmpProvisioningGetResponse.getIssuerEmail());
          }
          if (_tmpProvisioningGetResponse.getNote() == null) {
            stmt.bindNull(8);
          } else {
            stmt.bindString(8, _tmpProvisioningGetResponse.getNote());
          }
          if (_tmpProvisioningGetResponse.getApager() == null) {
            stmt.bindNull(9);
          } else {
            stmt.bindString(9, _tmpProvisioningGetResponse.getApager());
          }
          final int _tmp_2;
          // v2 is a primitive boolean, so when the response exists, column 10 always gets 1 or 0
          // and never NULL.
          _tmp_2 = _tmpProvisioningGetResponse.isV2() ? 1 : 0;
          stmt.bindLong(10, _tmp_2);
          if (_tmpProvisioningGetResponse.getProvisioningDbId() == null) {
            stmt.bindNull(11);
          } else {
            stmt.bindString(11, _tmpProvisioningGetResponse.getProvisioningDbId());
          }
          if (_tmpProvisioningGetResponse.getFe2UserId() == null) {
            stmt.bindNull(12);
          } else {
            stmt.bindString(12, _tmpProvisioningGetResponse.getFe2UserId());
          }
          if (_tmpProvisioningGetResponse.getSignature() == null) {
            stmt.bindNull(13);
          } else {
            stmt.bindString(13, _tmpProvisioningGetResponse.getSignature());
          }
          // The data payload is serialized to JSON text; a null result from the converter becomes
          // NULL in column 14.
          final String _tmp_3 = __provisioningDataConverter.toJson(_tmpProvisioningGetResponse.getData());
          if (_tmp_3 == null) {
            stmt.bindNull(14);
          } else {
            stmt.bindString(14, _tmp_3);
          }
        } else {
          // With no nested response, all twelve of its columns are NULL; the readers treat exactly
          // this pattern as a missing response.
          stmt.bindNull(3);
          stmt.bindNull(4);
          stmt.bindNull(5);
          stmt.bindNull(6);
          stmt.bindNull(7);
          stmt.bindNull(8);
          stmt.bindNull(9);
          stmt.bindNull(10);
          stmt.bindNull(11);
          stmt.bindNull(12);
          stmt.bindNull(13);
          stmt.bindNull(14);
        }
      }
    };
    this.__updateAdapterOfProvisioningGetResponseWrapper = new EntityDeletionOrUpdateAdapter<ProvisioningGetResponseWrapper>(__db) {
      @Override
      public String createQuery() {
        // With OR ABORT, a constraint violation aborts this statement. If no row has the given
        // versionPK, nothing is changed and no error is raised.
        return "UPDATE OR ABORT `ProvisioningGetResponseWrapper` SET `versionPK` = ?,`installed` = ?,`version` = ?,`created` = ?,`token` = ?,`issuer` = ?,`issuerEmail` = ?,`note` = ?,`apager` = ?,`v2` = ?,`provisioningDbId` = ?,`fe2UserId` = ?,`signature` = ?,`data` = ? WHERE `versionPK` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ProvisioningGetResponseWrapper value) {
        stmt.bindLong(1, value.getVersionPK());
        final int _tmp;
        _tmp = value.isInstalled() ? 1 : 0;
        stmt.bindLong(2, _tmp);
        final ProvisioningGetResponse _tmpProvisioningGetResponse = value.getProvisioningGetResponse();
        if (_tmpProvisioningGetResponse != null) {
          stmt.bindLong(3, _tmpProvisioningGetResponse.getVersion());
          final Long _tmp_1 = __dateConverter.dateToTimestamp(_tmpProvisioningGetResponse.getCreated());
          if (_tmp_1 == null) {
            stmt.bindNull(4);
          } else {
            stmt.bindLong(4, _tmp_1);
          }
          if (_tmpProvisioningGetResponse.getToken() == null) {
            stmt.bindNull(5);
          } else {
            stmt.bindString(5, _tmpProvisioningGetResponse.getToken());
          }
          if (_tmpProvisioningGetResponse.getIssuer() == null) {
            stmt.bindNull(6);
          } else {
            stmt.bindString(6, _tmpProvisioningGetResponse.getIssuer());
          }
          if (_tmpProvisioningGetResponse.getIssuerEmail() == null) {
            stmt.bindNull(7);
          } else {
            stmt.bindString(7, _tmpProvisioningGetResponse.getIssuerEmail());
          }
          if (_tmpProvisioningGetResponse.getNote() == null) {
            stmt.bindNull(8);
          } else {
            stmt.bindString(8, _tmpProvisioningGetResponse.getNote());
          }
          if (_tmpProvisioningGetResponse.getApager() == null) {
            stmt.bindNull(9);
          } else {
            stmt.bindString(9, _tmpProvisioningGetResponse.getApager());
          }
          final int _tmp_2;
          _tmp_2 = _tmpProvisioningGetResponse.isV2() ? 1 : 0;
          stmt.bindLong(10, _tmp_2);
          if (_tmpProvisioningGetResponse.getProvisioningDbId() == null) {
            stmt.bindNull(11);
          } else {
            stmt.bindString(11, _tmpProvisioningGetResponse.getProvisioningDbId());
          }
          if (_tmpProvisioningGetResponse.getFe2UserId() == null) {
            stmt.bindNull(12);
          } else {
            stmt.bindString(12, _tmpProvisioningGetResponse.getFe2UserId());
          }
          if (_tmpProvisioningGetResponse.getSignature() == null) {
            stmt.bindNull(13);
          } else {
            stmt.bindString(13, _tmpProvisioningGetResponse.getSignature());
          }
          final String _tmp_3 = __provisioningDataConverter.toJson(_tmpProvisioningGetResponse.getData());
          if (_tmp_3 == null) {
            stmt.bindNull(14);
          } else {
            stmt.bindString(14, _tmp_3);
          }
        } else {
          stmt.bindNull(3);
          stmt.bindNull(4);
          stmt.bindNull(5);
          stmt.bindNull(6);
          stmt.bindNull(7);
          stmt.bindNull(8);
          stmt.bindNull(9);
          stmt.bindNull(10);
          stmt.bindNull(11);
          stmt.bindNull(12);
          stmt.bindNull(13);
          stmt.bindNull(14);
        }
        // Index 15 is the WHERE placeholder and takes the same versionPK as index 1, so a row can
        // only be updated in place under its existing key.
        stmt.bindLong(15, value.getVersionPK());
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Removes every row, since there is no WHERE clause; the statement has no parameters to
        // bind.
        final String _query = "DELETE from ProvisioningGetResponseWrapper";
        return _query;
      }
    };
  }

  @Override
  public void insertProvisioningResponse(final ProvisioningGetResponseWrapper provisioningGetResponseWrapper) {
    // The check runs before the transaction is opened, so a call from inside a suspending
    // transaction fails before any write starts.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // setTransactionSuccessful is only reached when insert returns normally; on an exception,
      // endTransaction in the finally block rolls the insert back.
      __insertionAdapterOfProvisioningGetResponseWrapper.insert(provisioningGetResponseWrapper);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final ProvisioningGetResponseWrapper provisioningGetResponseWrapper) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handle returns the number of rows changed, but that count is discarded here, so callers
      // cannot tell whether a row with this versionPK existed.
      __updateAdapterOfProvisioningGetResponseWrapper.handle(provisioningGetResponseWrapper);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    // The statement is acquired before the transaction and released only after endTransaction, so
    // it goes back to the shared slot on both success and failure.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  public List<ProvisioningGetResponseWrapper> getAll() {
    final String _sql = "SELECT * FROM ProvisioningGetResponseWrapper";
    // The query has zero bind arguments; the acquired query object is released in the finally
    // block, together with closing the cursor.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions are looked up by name once, before the loop; getColumnIndexOrThrow fails
      // if the table lacks a column, so a schema mismatch surfaces here and not partway through a
      // row.
      final int _cursorIndexOfVersionPK = CursorUtil.getColumnIndexOrThrow(_cursor, "versionPK");
      final int _cursorIndexOfInstalled = CursorUtil.getColumnIndexOrThrow(_cursor, "installed");
      final int _cursorIndexOfVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "version");
      final int _cursorIndexOfCreated = CursorUtil.getColumnIndexOrThrow(_cursor, "created");
      final int _cursorIndexOfToken = CursorUtil.getColumnIndexOrThrow(_cursor, "token");
      final int _cursorIndexOfIssuer = CursorUtil.getColumnIndexOrThrow(_cursor, "issuer");
      final int _cursorIndexOfIssuerEmail = CursorUtil.getColumnIndexOrThrow(_cursor, "issuerEmail");
      final int _cursorIndexOfNote = CursorUtil.getColumnIndexOrThrow(_cursor, "note");
      final int _cursorIndexOfApager = CursorUtil.getColumnIndexOrThrow(_cursor, "apager");
      final int _cursorIndexOfV2 = CursorUtil.getColumnIndexOrThrow(_cursor, "v2");
      final int _cursorIndexOfProvisioningDbId = CursorUtil.getColumnIndexOrThrow(_cursor, "provisioningDbId");
      final int _cursorIndexOfFe2UserId = CursorUtil.getColumnIndexOrThrow(_cursor, "fe2UserId");
      final int _cursorIndexOfSignature = CursorUtil.getColumnIndexOrThrow(_cursor, "signature");
      final int _cursorIndexOfData = CursorUtil.getColumnIndexOrThrow(_cursor, "data");
      // The list is sized from the cursor's row count; an empty table yields an empty list, never
      // null.
      final List<ProvisioningGetResponseWrapper> _result = new ArrayList<ProvisioningGetResponseWrapper>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final ProvisioningGetResponseWrapper _item;
        final ProvisioningGetResponse _tmpProvisioningGetResponse;
        // The nested response is rebuilt unless all twelve of its columns are NULL. For example, a
        // row written from a wrapper with a null response has NULL in columns 3 to 14 and reads
        // back with a null response. A row with only token set still gets a response object, with
        // its other string fields null. versionPK and installed are left out of the test because
        // they belong to the wrapper.
        if (!(_cursor.isNull(_cursorIndexOfVersion) && _cursor.isNull(_cursorIndexOfCreated) && _cursor.isNull(_cursorIndexOfToken) && _cursor.isNull(_cursorIndexOfIssuer) && _cursor.isNull(_cursorIndexOfIssuerEmail) && _cursor.isNull(_cursorIndexOfNote) && _cursor.isNull(_cursorIndexOfApager) && _cursor.isNull(_cursorIndexOfV2) && _cursor.isNull(_cursorIndexOfProvisioningDbId) && _cursor.isNull(_cursorIndexOfFe2UserId) && _cursor.isNull(_cursorIndexOfSignature) && _cursor.isNull(_cursorIndexOfData))) {
          _tmpProvisioningGetResponse = new ProvisioningGetResponse();
          final long _tmpVersion;
          _tmpVersion = _cursor.getLong(_cursorIndexOfVersion);
          _tmpProvisioningGetResponse.setVersion(_tmpVersion);
          final Date _tmpCreated;
          final Long _tmp;
          // created is converted back through the same DateConverter that wrote it, and a NULL
          // column is passed on as a null timestamp.
          if (_cursor.isNull(_cursorIndexOfCreated)) {
            _tmp = null;
          } else {
            _tmp = _cursor.getLong(_cursorIndexOfCreated);
          }
          _tmpCreated = __dateConverter.fromTimestamp(_tmp);
          _tmpProvisioningGetResponse.setCreated(_tmpCreated);
          final String _tmpToken;
          if (_cursor.isNull(_cursorIndexOfToken)) {
            _tmpToken = null;
          } else {
            _tmpToken = _cursor.getString(_cursorIndexOfToken);
          }
          _tmpProvisioningGetResponse.setToken(_tmpToken);
          final String _tmpIssuer;
          if (_cursor.isNull(_cursorIndexOfIssuer)) {
            _tmpIssuer = null;
          } else {
            _tmpIssuer = _cursor.getString(_cursorIndexOfIssuer);
          }
          _tmpProvisioningGetResponse.setIssuer(_tmpIssuer);
          final String _tmpIssuerEmail;
          if (_cursor.isNull(_cursorIndexOfIssuerEmail)) {
            _tmpIssuerEmail = null;
          } else {
            _tmpIssuerEmail = _cursor.getString(_cursorIndexOfIssuerEmail);
          }
          _tmpProvisioningGetResponse.setIssuerEmail(_tmpIssuerEmail);
          final String _tmpNote;
          if (_cursor.isNull(_cursorIndexOfNote)) {
            _tmpNote = null;
          } else {
            _tmpNote = _cursor.getString(_cursorIndexOfNote);
          }
          _tmpProvisioningGetResponse.setNote(_tmpNote);
          final String _tmpApager;
          if (_cursor.isNull(_cursorIndexOfApager)) {
            _tmpApager = null;
          } else {
            _tmpApager = _cursor.getString(_cursorIndexOfApager);
          }
          _tmpProvisioningGetResponse.setApager(_tmpApager);
          final boolean _tmpV2;
          final int _tmp_1;
          // v2 is read as an int and mapped back, so 1 becomes true and 0 becomes false.
          _tmp_1 = _cursor.getInt(_cursorIndexOfV2);
          _tmpV2 = _tmp_1 != 0;
          _tmpProvisioningGetResponse.setV2(_tmpV2);
          final String _tmpProvisioningDbId;
          if (_cursor.isNull(_cursorIndexOfProvisioningDbId)) {
            _tmpProvisioningDbId = null;
          } else {
            _tmpProvisioningDbId = _cursor.getString(_cursorIndexOfProvisioningDbId);
          }
          _tmpProvisioningGetResponse.setProvisioningDbId(_tmpProvisioningDbId);
          final String _tmpFe2UserId;
          if (_cursor.isNull(_cursorIndexOfFe2UserId)) {
            _tmpFe2UserId = null;
          } else {
            _tmpFe2UserId = _cursor.getString(_cursorIndexOfFe2UserId);
          }
          _tmpProvisioningGetResponse.setFe2UserId(_tmpFe2UserId);
          final String _tmpSignature;
          if (_cursor.isNull(_cursorIndexOfSignature)) {
            _tmpSignature = null;
          } else {
            _tmpSignature = _cursor.getString(_cursorIndexOfSignature);
          }
          _tmpProvisioningGetResponse.setSignature(_tmpSignature);
          final String _tmp_2;
          if (_cursor.isNull(_cursorIndexOfData)) {
            _tmp_2 = null;
          } else {
            _tmp_2 = _cursor.getString(_cursorIndexOfData);
          }
          // A NULL data column is handed to fromJson as null, and the converter decides what that
          // yields.
          _tmpProvisioningGetResponse.setData(__provisioningDataConverter.fromJson(_tmp_2));
        } else {
          _tmpProvisioningGetResponse = null;
        }
        // The wrapper is constructed around the nested response, which may be null, and only then
        // receives versionPK and installed from their own columns.
        _item = new ProvisioningGetResponseWrapper(_tmpProvisioningGetResponse);
        final long _tmpVersionPK;
        _tmpVersionPK = _cursor.getLong(_cursorIndexOfVersionPK);
        _item.setVersionPK(_tmpVersionPK);
        final boolean _tmpInstalled;
        final int _tmp_3;
        _tmp_3 = _cursor.getInt(_cursorIndexOfInstalled);
        _tmpInstalled = _tmp_3 != 0;
        _item.setInstalled(_tmpInstalled);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public ProvisioningGetResponseWrapper getByVersion(final long version) {
    // versionPK is the key the update statement matches on; only the first row of the result is
    // read.
    final String _sql = "SELECT * FROM ProvisioningGetResponseWrapper WHERE versionPK = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, version);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfVersionPK = CursorUtil.getColumnIndexOrThrow(_cursor, "versionPK");
      final int _cursorIndexOfInstalled = CursorUtil.getColumnIndexOrThrow(_cursor, "installed");
      final int _cursorIndexOfVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "version");
      final int _cursorIndexOfCreated = CursorUtil.getColumnIndexOrThrow(_cursor, "created");
      final int _cursorIndexOfToken = CursorUtil.getColumnIndexOrThrow(_cursor, "token");
      final int _cursorIndexOfIssuer = CursorUtil.getColumnIndexOrThrow(_cursor, "issuer");
      final int _cursorIndexOfIssuerEmail = CursorUtil.getColumnIndexOrThrow(_cursor, "issuerEmail");
      final int _cursorIndexOfNote = CursorUtil.getColumnIndexOrThrow(_cursor, "note");
      final int _cursorIndexOfApager = CursorUtil.getColumnIndexOrThrow(_cursor, "apager");
      final int _cursorIndexOfV2 = CursorUtil.getColumnIndexOrThrow(_cursor, "v2");
      final int _cursorIndexOfProvisioningDbId = CursorUtil.getColumnIndexOrThrow(_cursor, "provisioningDbId");
      final int _cursorIndexOfFe2UserId = CursorUtil.getColumnIndexOrThrow(_cursor, "fe2UserId");
      final int _cursorIndexOfSignature = CursorUtil.getColumnIndexOrThrow(_cursor, "signature");
      final int _cursorIndexOfData = CursorUtil.getColumnIndexOrThrow(_cursor, "data");
      final ProvisioningGetResponseWrapper _result;
      // When no row matches, the method returns null instead of throwing.
      if (_cursor.moveToFirst()) {
        final ProvisioningGetResponse _tmpProvisioningGetResponse;
        // This is the same all-NULL test as in getAll: a stored null response comes back as null
        // inside a non-null wrapper.
        if (!(_cursor.isNull(_cursorIndexOfVersion) && _cursor.isNull(_cursorIndexOfCreated) && _cursor.isNull(_cursorIndexOfToken) && _cursor.isNull(_cursorIndexOfIssuer) && _cursor.isNull(_cursorIndexOfIssuerEmail) && _cursor.isNull(_cursorIndexOfNote) && _cursor.isNull(_cursorIndexOfApager) && _cursor.isNull(_cursorIndexOfV2) && _cursor.isNull(_cursorIndexOfProvisioningDbId) && _cursor.isNull(_cursorIndexOfFe2UserId) && _cursor.isNull(_cursorIndexOfSignature) && _cursor.isNull(_cursorIndexOfData))) {
          _tmpProvisioningGetResponse = new ProvisioningGetResponse();
          final long _tmpVersion;
          _tmpVersion = _cursor.getLong(_cursorIndexOfVersion);
          _tmpProvisioningGetResponse.setVersion(_tmpVersion);
          final Date _tmpCreated;
          final Long _tmp;
          if (_cursor.isNull(_cursorIndexOfCreated)) {
            _tmp = null;
          } else {
            _tmp = _cursor.getLong(_cursorIndexOfCreated);
          }
          _tmpCreated = __dateConverter.fromTimestamp(_tmp);
          _tmpProvisioningGetResponse.setCreated(_tmpCreated);
          final String _tmpToken;
          if (_cursor.isNull(_cursorIndexOfToken)) {
            _tmpToken = null;
          } else {
            _tmpToken = _cursor.getString(_cursorIndexOfToken);
          }
          _tmpProvisioningGetResponse.setToken(_tmpToken);
          final String _tmpIssuer;
          if (_cursor.isNull(_cursorIndexOfIssuer)) {
            _tmpIssuer = null;
          } else {
            _tmpIssuer = _cursor.getString(_cursorIndexOfIssuer);
          }
          _tmpProvisioningGetResponse.setIssuer(_tmpIssuer);
          final String _tmpIssuerEmail;
          if (_cursor.isNull(_cursorIndexOfIssuerEmail)) {
            _tmpIssuerEmail = null;
          } else {
            _tmpIssuerEmail = _cursor.getString(_cursorIndexOfIssuerEmail);
          }
          _tmpProvisioningGetResponse.setIssuerEmail(_tmpIssuerEmail);
          final String _tmpNote;
          if (_cursor.isNull(_cursorIndexOfNote)) {
            _tmpNote = null;
          } else {
            _tmpNote = _cursor.getString(_cursorIndexOfNote);
          }
          _tmpProvisioningGetResponse.setNote(_tmpNote);
          final String _tmpApager;
          if (_cursor.isNull(_cursorIndexOfApager)) {
            _tmpApager = null;
          } else {
            _tmpApager = _cursor.getString(_cursorIndexOfApager);
          }
          _tmpProvisioningGetResponse.setApager(_tmpApager);
          final boolean _tmpV2;
          final int _tmp_1;
          _tmp_1 = _cursor.getInt(_cursorIndexOfV2);
          _tmpV2 = _tmp_1 != 0;
          _tmpProvisioningGetResponse.setV2(_tmpV2);
          final String _tmpProvisioningDbId;
          if (_cursor.isNull(_cursorIndexOfProvisioningDbId)) {
            _tmpProvisioningDbId = null;
          } else {
            _tmpProvisioningDbId = _cursor.getString(_cursorIndexOfProvisioningDbId);
          }
          _tmpProvisioningGetResponse.setProvisioningDbId(_tmpProvisioningDbId);
          final String _tmpFe2UserId;
          if (_cursor.isNull(_cursorIndexOfFe2UserId)) {
            _tmpFe2UserId = null;
          } else {
            _tmpFe2UserId = _cursor.getString(_cursorIndexOfFe2UserId);
          }
          _tmpProvisioningGetResponse.setFe2UserId(_tmpFe2UserId);
          final String _tmpSignature;
          if (_cursor.isNull(_cursorIndexOfSignature)) {
            _tmpSignature = null;
          } else {
            _tmpSignature = _cursor.getString(_cursorIndexOfSignature);
          }
          _tmpProvisioningGetResponse.setSignature(_tmpSignature);
          final String _tmp_2;
          if (_cursor.isNull(_cursorIndexOfData)) {
            _tmp_2 = null;
          } else {
            _tmp_2 = _cursor.getString(_cursorIndexOfData);
          }
          _tmpProvisioningGetResponse.setData(__provisioningDataConverter.fromJson(_tmp_2));
        } else {
          _tmpProvisioningGetResponse = null;
        }
        _result = new ProvisioningGetResponseWrapper(_tmpProvisioningGetResponse);
        final long _tmpVersionPK;
        _tmpVersionPK = _cursor.getLong(_cursorIndexOfVersionPK);
        _result.setVersionPK(_tmpVersionPK);
        final boolean _tmpInstalled;
        final int _tmp_3;
        _tmp_3 = _cursor.getInt(_cursorIndexOfInstalled);
        _tmpInstalled = _tmp_3 != 0;
        _result.setInstalled(_tmpInstalled);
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
  public int getHighestVersion() {
    // Only installed rows count, so a higher versionPK that was inserted but never marked
    // installed does not affect the result.
    final String _sql = "Select MAX(versionPK) from ProvisioningGetResponseWrapper WHERE installed = 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _result;
      // The single aggregate value is read from column 0 as an int; the 0 fallback applies only
      // when the cursor has no row at all.
      if (_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * The list is empty because both converters are created directly as fields of this class and are
   * not supplied by the database.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
