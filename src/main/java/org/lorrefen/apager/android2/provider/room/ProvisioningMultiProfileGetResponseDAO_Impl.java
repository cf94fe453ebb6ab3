/*
 * Stores ProvisioningMultiProfileGetResponseWrapper objects in a single SQLite table through Room
 * and reads them back. Each row holds six columns of the wrapper itself plus twelve nullable
 * columns that flatten its optional ProvisioningGetResponse. Writes go through adapters and shared
 * statements built once in the constructor, and each write runs in its own transaction on the
 * shared RoomDatabase. Reads bind their arguments into a pooled RoomSQLiteQuery, walk the cursor
 * and rebuild every row with the same field-by-field mapping; a row whose twelve response columns
 * are all NULL comes back with no response. Blocking reads return the query to the pool when they
 * finish, while the Single-returning reads keep it so that every subscription can run it again.
 */
package org.lorrefen.apager.android2.provider.room;

import android.database.Cursor;

import androidx.room.EmptyResultSetException;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.RxRoom;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import de.jaldavo.firemergency.fe2.responses.ProvisioningGetResponse;

import io.reactivex.Single;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.lorrefen.apager.android2.model.provisioning.ProvisioningMultiProfileGetResponseWrapper;
import org.lorrefen.apager.android2.provider.room.typeconverters.DateConverter;
import org.lorrefen.apager.android2.provider.room.typeconverters.ProvisioningDataConverter;

/**
 * Implements the provisioning DAO against one RoomDatabase. Methods returning Single defer their
 * query until subscription; every other method runs on the calling thread and blocks until SQLite
 * answers. All of them use the same column layout, so the insert, the update and every reader must
 * change together whenever a column is added, dropped or reordered.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class ProvisioningMultiProfileGetResponseDAO_Impl implements ProvisioningMultiProfileGetResponseDAO {
  // The database that every adapter, shared statement, transaction and query in this class uses,
  // so all methods share its connection and its transaction state.
  private final RoomDatabase __db;

  // Holds the INSERT OR REPLACE text and the binding code used by insertProvisioningResponse; one
  // instance serves every insert.
  private final EntityInsertionAdapter<ProvisioningMultiProfileGetResponseWrapper> __insertionAdapterOfProvisioningMultiProfileGetResponseWrapper;

  // Converts Date values to nullable Long values for the installedOn and created columns and back
  // again; this single instance is shared by every write and every read in this class.
  private final DateConverter __dateConverter = new DateConverter();

  // Turns the response's data into a string for the data column and parses that string back when a
  // row is read. A null string from toJson is stored as NULL.
  private final ProvisioningDataConverter __provisioningDataConverter = new ProvisioningDataConverter();

  // Deletes rows by id only. All other fields of the wrapper passed to delete or deleteAll are
  // ignored.
  private final EntityDeletionOrUpdateAdapter<ProvisioningMultiProfileGetResponseWrapper> __deletionAdapterOfProvisioningMultiProfileGetResponseWrapper;

  // Rewrites all eighteen columns of the row whose id equals the wrapper's id. It is used only by
  // update.
  private final EntityDeletionOrUpdateAdapter<ProvisioningMultiProfileGetResponseWrapper> __updateAdapterOfProvisioningMultiProfileGetResponseWrapper;

  // Reusable statement behind setProfileNotInstalledByPersonId. It is handed out by acquire and
  // must be handed back with release after every use.
  private final SharedSQLiteStatement __preparedStmtOfSetProfileNotInstalledByPersonId;

  // Reusable statement behind setProfileNotInstalledByOsId, with the same acquire and release
  // contract as the personId statement.
  private final SharedSQLiteStatement __preparedStmtOfSetProfileNotInstalledByOsId;

  // Builds every write statement up front against the given database. The adapters only supply SQL
  // text and binding code; Room compiles and reuses the statements as they are acquired. Readers
  // build their queries per call and do not need anything set up here beyond __db.
  public ProvisioningMultiProfileGetResponseDAO_Impl(RoomDatabase __db) {
    this.__db = __db;
    // Insert adapter: createQuery gives the SQL, and bind fills its eighteen placeholders from one
    // wrapper each time a row is inserted.
    this.__insertionAdapterOfProvisioningMultiProfileGetResponseWrapper = new EntityInsertionAdapter<ProvisioningMultiProfileGetResponseWrapper>(__db) {
      @Override
      public String createQuery() {
        // The column order in this text fixes the bind indexes below: 1 id, 2 personId, 3 osId, 4
        // type, 5 installed, 6 installedOn, then 7 to 18 for the embedded response. nullif(?, 0)
        // sends a zero id as NULL, which lets SQLite choose a new key when id is an integer
        // primary key. A nonzero id that already exists takes the OR REPLACE path: the old row
        // with that key is replaced by the new values.
        return "INSERT OR REPLACE INTO `ProvisioningMultiProfileGetResponseWrapper` (`id`,`personId`,`osId`,`type`,`installed`,`installedOn`,`version`,`created`,`token`,`issuer`,`issuerEmail`,`note`,`apager`,`v2`,`provisioningDbId`,`fe2UserId`,`signature`,`data`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      // Copies one wrapper into the statement. Each nullable string gets an explicit null check
      // because bindString on Android's SQLite statements rejects null, so a null has to go
      // through bindNull instead.
      @Override
      public void bind(SupportSQLiteStatement stmt,
          ProvisioningMultiProfileGetResponseWrapper value) {
        // The raw id is bound even when it is 0. The nullif in the SQL, not this code, is what
        // turns 0 into NULL.
        stmt.bindLong(1, value.getId());
        stmt.bindLong(2, value.getPersonId());
        stmt.bindLong(3, value.getOsId());
        // type is stored exactly as given. The primary and secondary queries further down compare
        // it with the literal text 'primary' or 'secondary', so any other spelling or case never
        // matches them.
        if (value.getType() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getType());
        }
        final int _tmp;
        // SQLite has no boolean type, so installed is stored as 1 or 0. Readers treat any nonzero
        // value as true, and the installed = 1 queries rely on this code writing exactly 1.
        _tmp = value.isInstalled() ? 1 : 0;
        stmt.bindLong(5, _tmp);
        final Long _tmp_1;
        // The converter decides what goes into the column: a null Long binds NULL, and any other
        // value binds that number.
        _tmp_1 = __dateConverter.dateToTimestamp(value.getInstalledOn());
        if (_tmp_1 == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindLong(6, _tmp_1);
        }
        // The response is embedded rather than kept in a separate table: its fields fill columns 7
        // to 18 of this same row.
        final ProvisioningGetResponse _tmpProvisioningGetResponse = value.getProvisioningGetResponse();
        if (_tmpProvisioningGetResponse != null) {
          // version and v2 are primitives, so whenever a response is present both are bound as
          // numbers and never as NULL. This guarantees that a row written with a response never
          // has all twelve response columns NULL, so every reader rebuilds a response for it.
          stmt.bindLong(7, _tmpProvisioningGetResponse.getVersion());
          final Long _tmp_2;
          // created goes through the same date converter as installedOn. It may be NULL on its own
          // while the rest of the response is present.
          _tmp_2 = __dateConverter.dateToTimestamp(_tmpProvisioningGetResponse.getCreated());
          if (_tmp_2 == null) {
            stmt.bindNull(8);
          } else {
            stmt.bindLong(8, _tmp_2);
          }
          // token, issuer, issuerEmail, note, apager, provisioningDbId, fe2UserId and signature
          // are all handled the same way: null binds NULL, and anything else is stored verbatim as
          // text.
          if (_tmpProvisioningGetResponse.getToken() == null) {
            stmt.bindNull(9);
          } else {
            stmt.bindString(9, _tmpProvisioningGetResponse.getToken());
          }
          if (_tmpProvisioningGetResponse.getIssuer() == null) {
            stmt.bindNull(10);
          } else {
            stmt.bindString(10, _tmpProvisioningGetResponse.getIssuer());
          }
          if (_tmpProvisioningGetResponse.getIssuerEmail() == null) {
            stmt.bindNull(11);
          } else {
            stmt.bindString(11, _tmpProvisioningGetResponse.getIssuerEmail());
          }
          if (_tmpProvisioningGetResponse.getNote() == null) {
            stmt.bindNull(12);
          } else {
            stmt.bindString(12, _tmpProvisioningGetResponse.getNote());
          }
          if (_tmpProvisioningGetResponse.getApager() == null) {
            stmt.bindNull(13);
          } else {
            stmt.bindString(13, _tmpProvisioningGetResponse.getApager());
          }
          final int _tmp_3;
          // v2 is stored as 1 or 0, like installed, and read back as true for any nonzero value.
          _tmp_3 = _tmpProvisioningGetResponse.isV2() ? 1 : 0;
          stmt.bindLong(14, _tmp_3);
          if (_tmpProvisioningGetResponse.getProvisioningDbId() == null) {
            stmt.bindNull(15);
          } else {
            stmt.bindString(15, _tmpProvisioningGetResponse.getProvisioningDbId());
          }
          if (_tmpProvisioningGetResponse.getFe2UserId() == null) {
            stmt.bindNull(16);
          } else {
            stmt.bindString(16, _tmpProvisioningGetResponse.getFe2UserId());
          }
          if (_tmpProvisioningGetResponse.getSignature() == null) {
            stmt.bindNull(17);
          } else {
            stmt.bindString(17, _tmpProvisioningGetResponse.getSignature());
          }
          final String _tmp_4;
          // The response's data is stored as the string produced by the converter, and it is NULL
          // only when toJson returns null.
          _tmp_4 = __provisioningDataConverter.toJson(_tmpProvisioningGetResponse.getData());
          if (_tmp_4 == null) {
            stmt.bindNull(18);
          } else {
            stmt.bindString(18, _tmp_4);
          }
        } else {
          // With no response, every embedded column is set to NULL, including version and v2.
          // Readers test for exactly this all-NULL pattern to return a null response, so a null
          // response comes back as null.
          stmt.bindNull(7);
          stmt.bindNull(8);
          stmt.bindNull(9);
          stmt.bindNull(10);
          stmt.bindNull(11);
          stmt.bindNull(12);
          stmt.bindNull(13);
          stmt.bindNull(14);
          stmt.bindNull(15);
          stmt.bindNull(16);
          stmt.bindNull(17);
          stmt.bindNull(18);
        }
      }
    };
    // Delete adapter: binds a single key per wrapper. handle and handleMultiple run it and count
    // the rows it removes.
    this.__deletionAdapterOfProvisioningMultiProfileGetResponseWrapper = new EntityDeletionOrUpdateAdapter<ProvisioningMultiProfileGetResponseWrapper>(__db) {
      @Override
      public String createQuery() {
        // Matches on id alone. A wrapper whose id is not in the table deletes nothing and adds 0
        // to the count.
        return "DELETE FROM `ProvisioningMultiProfileGetResponseWrapper` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt,
          ProvisioningMultiProfileGetResponseWrapper value) {
        // Only the key is bound, so a wrapper holding stale values in its other fields still
        // deletes the row with its id.
        stmt.bindLong(1, value.getId());
      }
    };
    // Update adapter: binds all eighteen columns and then the key again for the WHERE clause.
    this.__updateAdapterOfProvisioningMultiProfileGetResponseWrapper = new EntityDeletionOrUpdateAdapter<ProvisioningMultiProfileGetResponseWrapper>(__db) {
      @Override
      public String createQuery() {
        // UPDATE OR ABORT makes a constraint violation throw, which skips setTransactionSuccessful
        // in update so its transaction rolls back. Placeholders 1 to 18 follow the insert's column
        // order, and placeholder 19 is the WHERE key.
        return "UPDATE OR ABORT `ProvisioningMultiProfileGetResponseWrapper` SET `id` = ?,`personId` = ?,`osId` = ?,`type` = ?,`installed` = ?,`installedOn` = ?,`version` = ?,`created` = ?,`token` = ?,`issuer` = ?,`issuerEmail` = ?,`note` = ?,`apager` = ?,`v2` = ?,`provisioningDbId` = ?,`fe2UserId` = ?,`signature` = ?,`data` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt,
          ProvisioningMultiProfileGetResponseWrapper value) {
        // Unlike the insert, this id is bound without nullif. A wrapper with id 0 therefore only
        // updates a row whose key is literally 0.
        stmt.bindLong(1, value.getId());
        stmt.bindLong(2, value.getPersonId());
        stmt.bindLong(3, value.getOsId());
        // Same null handling for type as in the insert: bindNull for null, bindString otherwise.
        if (value.getType() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getType());
        }
        final int _tmp;
        // installed is written as 1 or 0 here too, so an update can switch a row in or out of the
        // installed = 1 queries.
        _tmp = value.isInstalled() ? 1 : 0;
        stmt.bindLong(5, _tmp);
        final Long _tmp_1;
        _tmp_1 = __dateConverter.dateToTimestamp(value.getInstalledOn());
        if (_tmp_1 == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindLong(6, _tmp_1);
        }
        // Binds columns 7 to 18 exactly as the insert adapter does. Any change to one binding must
        // be made in both adapters and in every reader, or fields will be written to one column
        // and read from another.
        final ProvisioningGetResponse _tmpProvisioningGetResponse = value.getProvisioningGetResponse();
        if (_tmpProvisioningGetResponse != null) {
          stmt.bindLong(7, _tmpProvisioningGetResponse.getVersion());
          final Long _tmp_2;
          _tmp_2 = __dateConverter.dateToTimestamp(_tmpProvisioningGetResponse.getCreated());
          if (_tmp_2 == null) {
            stmt.bindNull(8);
          } else {
            stmt.bindLong(8, _tmp_2);
          }
          if (_tmpProvisioningGetResponse.getToken() == null) {
            stmt.bindNull(9);
          } else {
            stmt.bindString(9, _tmpProvisioningGetResponse.getToken());
          }
          if (_tmpProvisioningGetResponse.getIssuer() == null) {
            stmt.bindNull(10);
          } else {
            stmt.bindString(10, _tmpProvisioningGetResponse.getIssuer());
          }
          if (_tmpProvisioningGetResponse.getIssuerEmail() == null) {
            stmt.bindNull(11);
          } else {
            stmt.bindString(11, _tmpProvisioningGetResponse.getIssuerEmail());
          }
          if (_tmpProvisioningGetResponse.getNote() == null) {
            stmt.bindNull(12);
          } else {
            stmt.bindString(12, _tmpProvisioningGetResponse.getNote());
          }
          if (_tmpProvisioningGetResponse.getApager() == null) {
            stmt.bindNull(13);
          } else {
            stmt.bindString(13, _tmpProvisioningGetResponse.getApager());
          }
          final int _tmp_3;
          // v2 again becomes 1 or 0, so a response that is present always leaves column 14
          // non-NULL.
          _tmp_3 = _tmpProvisioningGetResponse.isV2() ? 1 : 0;
          stmt.bindLong(14, _tmp_3);
          if (_tmpProvisioningGetResponse.getProvisioningDbId() == null) {
            stmt.bindNull(15);
          } else {
            stmt.bindString(15, _tmpProvisioningGetResponse.getProvisioningDbId());
          }
          if (_tmpProvisioningGetResponse.getFe2UserId() == null) {
            stmt.bindNull(16);
          } else {
            stmt.bindString(16, _tmpProvisioningGetResponse.getFe2UserId());
          }
          if (_tmpProvisioningGetResponse.getSignature() == null) {
            stmt.bindNull(17);
          } else {
            stmt.bindString(17, _tmpProvisioningGetResponse.getSignature());
          }
          final String _tmp_4;
          // The data column is rewritten from the current response, so a response whose converter
          // output is null clears the stored text.
          _tmp_4 = __provisioningDataConverter.toJson(_tmpProvisioningGetResponse.getData());
          if (_tmp_4 == null) {
            stmt.bindNull(18);
          } else {
            stmt.bindString(18, _tmp_4);
          }
        } else {
          // Updating with a null response clears all twelve embedded columns of the existing row,
          // and later reads return that row with a null response.
          stmt.bindNull(7);
          stmt.bindNull(8);
          stmt.bindNull(9);
          stmt.bindNull(10);
          stmt.bindNull(11);
          stmt.bindNull(12);
          stmt.bindNull(13);
          stmt.bindNull(14);
          stmt.bindNull(15);
          stmt.bindNull(16);
          stmt.bindNull(17);
          stmt.bindNull(18);
        }
        // Binds the WHERE key. Column 1 is set to the same id, so the row keeps its key and only
        // the other seventeen columns can change.
        stmt.bindLong(19, value.getId());
      }
    };
    // Shared statement that clears the installed flag for every row of one personId. Its single
    // placeholder is bound on each call of setProfileNotInstalledByPersonId.
    this.__preparedStmtOfSetProfileNotInstalledByPersonId = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Only installed is changed; installedOn, type and the embedded response stay as they
        // were.
        final String _query = "UPDATE ProvisioningMultiProfileGetResponseWrapper SET installed = 0 WHERE personId = ?";
        return _query;
      }
    };
    // Counterpart keyed on osId, used by setProfileNotInstalledByOsId.
    this.__preparedStmtOfSetProfileNotInstalledByOsId = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Clears installed on every row of the given osId, whatever their personId or type.
        final String _query = "UPDATE ProvisioningMultiProfileGetResponseWrapper SET installed = 0 WHERE osId = ?";
        return _query;
      }
    };
  }

  // Inserts one wrapper, or replaces the row with the same key, and returns the row id SQLite
  // reports. Example: a wrapper with id 0 is stored under a key SQLite picks, such as 7, and 7 is
  // returned; a wrapper with id 7 replaces row 7 and 7 is returned. This method does not write the
  // key back into the passed object, so callers who need it must use the return value.
  @Override
  public long insertProvisioningResponse(
      final ProvisioningMultiProfileGetResponseWrapper provisioningMultiProfileGetResponseWrapper) {
    // Stops the call if it is made from inside a Room suspending transaction, where a blocking DAO
    // call is not allowed. This check happens before any database work starts.
    __db.assertNotSuspendingTransaction();
    // The single insert still runs in its own transaction. If insertAndReturnId throws,
    // setTransactionSuccessful is skipped and endTransaction in finally rolls the write back.
    __db.beginTransaction();
    try {
      // insertAndReturnId binds the wrapper through the adapter's bind, executes the INSERT and
      // hands back the resulting row id.
      long _result = __insertionAdapterOfProvisioningMultiProfileGetResponseWrapper.insertAndReturnId(provisioningMultiProfileGetResponseWrapper);
      // Must come after the write and before endTransaction. Without it, endTransaction would roll
      // the insert back even though nothing failed.
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      // Always runs, so the transaction is closed on both the success path and the exception path.
      __db.endTransaction();
    }
  }

  // Deletes every listed wrapper by id in one transaction and returns the total number of rows
  // removed. An empty list deletes nothing and returns 0. Ids not in the table add 0, and a
  // wrapper listed twice counts once, because the second delete finds no row.
  @Override
  public int deleteAll(
      final List<ProvisioningMultiProfileGetResponseWrapper> toDelete) {
    __db.assertNotSuspendingTransaction();
    // Starts at 0, so a list with no matching rows returns 0 rather than an error.
    int _total = 0;
    __db.beginTransaction();
    try {
      // handleMultiple runs the DELETE once per element and sums the changed-row counts. If any
      // element throws, the whole transaction rolls back and none of the earlier deletes take
      // effect.
      _total += __deletionAdapterOfProvisioningMultiProfileGetResponseWrapper.handleMultiple(toDelete);
      __db.setTransactionSuccessful();
      return _total;
    } finally {
      __db.endTransaction();
    }
  }

  // Deletes the row with the wrapper's id and returns 1 if such a row existed, otherwise 0.
  @Override
  public int delete(final ProvisioningMultiProfileGetResponseWrapper toDelete) {
    __db.assertNotSuspendingTransaction();
    int _total = 0;
    __db.beginTransaction();
    try {
      // Adding to a zero total gives the same shape as deleteAll, so the result is simply the
      // count that handle returns.
      _total +=__deletionAdapterOfProvisioningMultiProfileGetResponseWrapper.handle(toDelete);
      __db.setTransactionSuccessful();
      return _total;
    } finally {
      __db.endTransaction();
    }
  }

  // Overwrites the stored row that has the wrapper's id with all of the wrapper's current fields.
  // No row is inserted when the id is absent, and the changed-row count is thrown away, so callers
  // cannot tell from this method whether anything matched.
  @Override
  public void update(final ProvisioningMultiProfileGetResponseWrapper provisioningMultiProfileGetResponseWrapper) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handle binds through the update adapter and runs the UPDATE inside the open transaction;
      // an abort throws out of here before the transaction is marked successful.
      __updateAdapterOfProvisioningMultiProfileGetResponseWrapper.handle(provisioningMultiProfileGetResponseWrapper);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Sets installed to 0 on every row with the given personId. Zero matching rows is not an error,
  // and nothing is returned either way.
  @Override
  public void setProfileNotInstalledByPersonId(final long personId) {
    __db.assertNotSuspendingTransaction();
    // acquire hands out the shared compiled statement. release in finally hands it back for the
    // next caller, even when the update throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfSetProfileNotInstalledByPersonId.acquire();
    int _argIndex = 1;
    // Binding happens before the transaction opens. This is allowed because binding only sets the
    // argument and does not touch table data.
    _stmt.bindLong(_argIndex, personId);
    __db.beginTransaction();
    try {
      // executeUpdateDelete returns the number of changed rows, which this method ignores.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      // endTransaction runs before release, so the statement is returned only after the
      // transaction is closed.
      __db.endTransaction();
      __preparedStmtOfSetProfileNotInstalledByPersonId.release(_stmt);
    }
  }

  // Sets installed to 0 on every row with the given osId. Example: three rows with osId 5, two of
  // them installed, all end up with installed 0, and rows of other osIds are untouched.
  @Override
  public void setProfileNotInstalledByOsId(final long osId) {
    __db.assertNotSuspendingTransaction();
    // Same acquire and release pairing as the personId variant, on its own shared statement.
    final SupportSQLiteStatement _stmt = __preparedStmtOfSetProfileNotInstalledByOsId.acquire();
    int _argIndex = 1;
    // The osId is the only argument; the placeholder index starts at 1, as SQLite requires.
    _stmt.bindLong(_argIndex, osId);
    __db.beginTransaction();
    try {
      // Runs inside the transaction, so a failure here is rolled back by endTransaction below.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      // Closing the transaction and then releasing the statement mirrors
      // setProfileNotInstalledByPersonId, so the two methods behave the same way on failure.
      __db.endTransaction();
      __preparedStmtOfSetProfileNotInstalledByOsId.release(_stmt);
    }
  }

  // Loads every row in the order SQLite happens to return them; there is no ORDER BY, so callers
  // must not rely on that order. An empty table gives an empty list, never null.
  @Override
  public List<ProvisioningMultiProfileGetResponseWrapper> getAll() {
    final String _sql = "SELECT * FROM ProvisioningMultiProfileGetResponseWrapper";
    // The second argument is the number of placeholders, 0 here because the query has none. The
    // query object comes from a shared pool and goes back to it through release in finally.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Refuses to run inside a suspending transaction, like the write methods.
    __db.assertNotSuspendingTransaction();
    // Runs the query on the calling thread and blocks until the cursor is ready; no cancellation
    // signal is passed.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions are looked up by name once, before the loop, so the mapping does not
      // depend on the order SELECT * returns. getColumnIndexOrThrow throws if a column is missing
      // from the result.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfPersonId = CursorUtil.getColumnIndexOrThrow(_cursor, "personId");
      final int _cursorIndexOfOsId = CursorUtil.getColumnIndexOrThrow(_cursor, "osId");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final int _cursorIndexOfInstalled = CursorUtil.getColumnIndexOrThrow(_cursor, "installed");
      final int _cursorIndexOfInstalledOn = CursorUtil.getColumnIndexOrThrow(_cursor, "installedOn");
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
      // Sized with the cursor's row count so the list does not have to grow while it is filled.
      final List<ProvisioningMultiProfileGetResponseWrapper> _result = new ArrayList<ProvisioningMultiProfileGetResponseWrapper>(_cursor.getCount());
      // moveToNext starts before the first row, so a cursor with no rows skips the loop entirely.
      while(_cursor.moveToNext()) {
        final ProvisioningMultiProfileGetResponseWrapper _item;
        final long _tmpPersonId;
        // personId and osId are read first because the wrapper's constructor takes them together
        // with the response.
        _tmpPersonId = _cursor.getLong(_cursorIndexOfPersonId);
        final long _tmpOsId;
        _tmpOsId = _cursor.getLong(_cursorIndexOfOsId);
        final ProvisioningGetResponse _tmpProvisioningGetResponse;
        // A response is rebuilt unless all twelve embedded columns are NULL. Example: a row
        // written with a null response has NULL in all twelve and yields a null response; a row
        // where only note is set still yields a response, with its other string fields null.
        if (! (_cursor.isNull(_cursorIndexOfVersion) && _cursor.isNull(_cursorIndexOfCreated) && _cursor.isNull(_cursorIndexOfToken) && _cursor.isNull(_cursorIndexOfIssuer) && _cursor.isNull(_cursorIndexOfIssuerEmail) && _cursor.isNull(_cursorIndexOfNote) && _cursor.isNull(_cursorIndexOfApager) && _cursor.isNull(_cursorIndexOfV2) && _cursor.isNull(_cursorIndexOfProvisioningDbId) && _cursor.isNull(_cursorIndexOfFe2UserId) && _cursor.isNull(_cursorIndexOfSignature) && _cursor.isNull(_cursorIndexOfData))) {
          _tmpProvisioningGetResponse = new ProvisioningGetResponse();
          // version is read without a null check. Rows written by this class with a response
          // always have a version, so it is NULL only when the whole block is NULL, and that case
          // was excluded above.
          _tmpProvisioningGetResponse.setVersion(_cursor.getLong(_cursorIndexOfVersion));
          final Long _tmp;
          // created can be NULL on its own inside a present response; the resulting null is passed
          // to the converter rather than skipped.
          if (_cursor.isNull(_cursorIndexOfCreated)) {
            _tmp = null;
          } else {
            _tmp = _cursor.getLong(_cursorIndexOfCreated);
          }
          _tmpProvisioningGetResponse.setCreated(__dateConverter.fromTimestamp(_tmp));
          final String _tmp_2;
          // Each string column checks isNull first, so a NULL column leaves the field null.
          if (_cursor.isNull(_cursorIndexOfToken)) {
            _tmp_2 = null;
          } else {
            _tmp_2 = _cursor.getString(_cursorIndexOfToken);
          }
          _tmpProvisioningGetResponse.setToken(_tmp_2);
          final String _tmp_3;
          if (_cursor.isNull(_cursorIndexOfIssuer)) {
            _tmp_3 = null;
          } else {
            _tmp_3 = _cursor.getString(_cursorIndexOfIssuer);
          }
          _tmpProvisioningGetResponse.setIssuer(_tmp_3);
          final String _tmp_4;
          if (_cursor.isNull(_cursorIndexOfIssuerEmail)) {
            _tmp_4 = null;
          } else {
            _tmp_4 = _cursor.getString(_cursorIndexOfIssuerEmail);
          }
          _tmpProvisioningGetResponse.setIssuerEmail(_tmp_4);
          final String _tmp_5;
          if (_cursor.isNull(_cursorIndexOfNote)) {
            _tmp_5 = null;
          } else {
            _tmp_5 = _cursor.getString(_cursorIndexOfNote);
          }
          _tmpProvisioningGetResponse.setNote(_tmp_5);
          final String _tmp_6;
          if (_cursor.isNull(_cursorIndexOfApager)) {
            _tmp_6 = null;
          } else {
            _tmp_6 = _cursor.getString(_cursorIndexOfApager);
          }
          _tmpProvisioningGetResponse.setApager(_tmp_6);
          final boolean _tmp_7;
          // v2 becomes true for any nonzero integer, matching the 1 or 0 that the adapters write.
          _tmp_7 = _cursor.getInt(_cursorIndexOfV2) != 0;
          _tmpProvisioningGetResponse.setV2(_tmp_7);
          final String _tmp_8;
          if (_cursor.isNull(_cursorIndexOfProvisioningDbId)) {
            _tmp_8 = null;
          } else {
            _tmp_8 = _cursor.getString(_cursorIndexOfProvisioningDbId);
          }
          _tmpProvisioningGetResponse.setProvisioningDbId(_tmp_8);
          final String _tmp_9;
          if (_cursor.isNull(_cursorIndexOfFe2UserId)) {
            _tmp_9 = null;
          } else {
            _tmp_9 = _cursor.getString(_cursorIndexOfFe2UserId);
          }
          _tmpProvisioningGetResponse.setFe2UserId(_tmp_9);
          final String _tmp_10;
          if (_cursor.isNull(_cursorIndexOfSignature)) {
            _tmp_10 = null;
          } else {
            _tmp_10 = _cursor.getString(_cursorIndexOfSignature);
          }
          _tmpProvisioningGetResponse.setSignature(_tmp_10);
          final String _tmp_11;
          // data is read as text and handed to the converter; a NULL column passes null to
          // fromJson.
          if (_cursor.isNull(_cursorIndexOfData)) {
            _tmp_11 = null;
          } else {
            _tmp_11 = _cursor.getString(_cursorIndexOfData);
          }
          _tmpProvisioningGetResponse.setData(__provisioningDataConverter.fromJson(_tmp_11));
        } else {
          // Null here means the row carried no response at all. It does not mean a column failed
          // to parse.
          _tmpProvisioningGetResponse = null;
        }
        // The constructor takes only the response, personId and osId. id, type, installed and
        // installedOn are applied afterwards through setters, so the wrapper must keep those four
        // setters for this mapping to work.
        _item = new ProvisioningMultiProfileGetResponseWrapper(_tmpProvisioningGetResponse,_tmpPersonId,_tmpOsId);
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        // The stored key is copied onto the object so that a later update or delete, both of which
        // match on getId, reaches this row.
        _item.setId(_tmpId);
        final String _tmpType;
        // A NULL type stays null on the object; such rows never match the primary or secondary
        // queries.
        if (_cursor.isNull(_cursorIndexOfType)) {
          _tmpType = null;
        } else {
          _tmpType = _cursor.getString(_cursorIndexOfType);
        }
        _item.setType(_tmpType);
        final boolean _tmpInstalled;
        final int _tmp_13;
        // installed is read as an int and becomes true for any nonzero value; rows cleared by the
        // setProfileNotInstalled methods read false.
        _tmp_13 = _cursor.getInt(_cursorIndexOfInstalled);
        _tmpInstalled = _tmp_13 != 0;
        _item.setInstalled(_tmpInstalled);
        final Long _tmp_14;
        // installedOn goes through the same null check and converter as created, so a NULL column
        // reaches fromTimestamp as null.
        if (_cursor.isNull(_cursorIndexOfInstalledOn)) {
          _tmp_14 = null;
        } else {
          _tmp_14 = _cursor.getLong(_cursorIndexOfInstalledOn);
        }
        _item.setInstalledOn(__dateConverter.fromTimestamp(_tmp_14));
        _result.add(_item);
      }
      // The list holds one new wrapper per row; nothing is cached between calls.
      return _result;
    } finally {
      // The cursor is closed before the query goes back to the pool, on both the normal path and
      // the exception path.
      _cursor.close();
      _statement.release();
    }
  }

  // Same rows and mapping as getAll, but deferred: nothing runs until the Single is subscribed,
  // and every subscription executes the query again. RxRoom.createSingle runs the callable when
  // the Single is subscribed, on whatever scheduler the caller subscribes on.
  @Override
  public Single<List<ProvisioningMultiProfileGetResponseWrapper>> getAllRx() {
    final String _sql = "SELECT * FROM ProvisioningMultiProfileGetResponseWrapper";
    // The query is acquired now, but it is released only in finalize below, because the Single may
    // be subscribed any number of times after this method returns.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return RxRoom.createSingle(new Callable<List<ProvisioningMultiProfileGetResponseWrapper>>() {
      @Override
      public List<ProvisioningMultiProfileGetResponseWrapper> call() throws Exception {
        // Unlike the blocking readers, no assertNotSuspendingTransaction check runs before this
        // query.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column positions are resolved again on each subscription, since each run gets a new
          // cursor.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfPersonId = CursorUtil.getColumnIndexOrThrow(_cursor, "personId");
          final int _cursorIndexOfOsId = CursorUtil.getColumnIndexOrThrow(_cursor, "osId");
          final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
          final int _cursorIndexOfInstalled = CursorUtil.getColumnIndexOrThrow(_cursor, "installed");
          final int _cursorIndexOfInstalledOn = CursorUtil.getColumnIndexOrThrow(_cursor, "installedOn");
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
          // Presized from this run's cursor, so each subscription builds its own list.
          final List<ProvisioningMultiProfileGetResponseWrapper> _result = new ArrayList<ProvisioningMultiProfileGetResponseWrapper>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final ProvisioningMultiProfileGetResponseWrapper _item;
            final long _tmpPersonId;
            _tmpPersonId = _cursor.getLong(_cursorIndexOfPersonId);
            final long _tmpOsId;
            _tmpOsId = _cursor.getLong(_cursorIndexOfOsId);
            final ProvisioningGetResponse _tmpProvisioningGetResponse;
            // This is the same all-NULL test as in getAll. The twelve isNull checks must stay in
            // step with the twelve columns the adapters bind from the response.
            if (! (_cursor.isNull(_cursorIndexOfVersion) && _cursor.isNull(_cursorIndexOfCreated) && _cursor.isNull(_cursorIndexOfToken) && _cursor.isNull(_cursorIndexOfIssuer) && _cursor.isNull(_cursorIndexOfIssuerEmail) && _cursor.isNull(_cursorIndexOfNote) && _cursor.isNull(_cursorIndexOfApager) && _cursor.isNull(_cursorIndexOfV2) && _cursor.isNull(_cursorIndexOfProvisioningDbId) && _cursor.isNull(_cursorIndexOfFe2UserId) && _cursor.isNull(_cursorIndexOfSignature) && _cursor.isNull(_cursorIndexOfData))) {
              _tmpProvisioningGetResponse = new ProvisioningGetResponse();
              // As in the blocking readers, version has no null check; it only matters when at
              // least one other embedded column is non-NULL.
              _tmpProvisioningGetResponse.setVersion(_cursor.getLong(_cursorIndexOfVersion));
              final Long _tmp;
              if (_cursor.isNull(_cursorIndexOfCreated)) {
                _tmp = null;
              } else {
                _tmp = _cursor.getLong(_cursorIndexOfCreated);
              }
              // The created timestamp is converted back through the shared date converter, so the
              // converter is called here on whatever thread the Single runs on.
              _tmpProvisioningGetResponse.setCreated(__dateConverter.fromTimestamp(_tmp));
              final String _tmp_2;
              if (_cursor.isNull(_cursorIndexOfToken)) {
                _tmp_2 = null;
              } else {
                _tmp_2 = _cursor.getString(_cursorIndexOfToken);
              }
              _tmpProvisioningGetResponse.setToken(_tmp_2);
              final String _tmp_3;
              if (_cursor.isNull(_cursorIndexOfIssuer)) {
                _tmp_3 = null;
              } else {
                _tmp_3 = _cursor.getString(_cursorIndexOfIssuer);
              }
              _tmpProvisioningGetResponse.setIssuer(_tmp_3);
              final String _tmp_4;
              if (_cursor.isNull(_cursorIndexOfIssuerEmail)) {
                _tmp_4 = null;
              } else {
                _tmp_4 = _cursor.getString(_cursorIndexOfIssuerEmail);
              }
              _tmpProvisioningGetResponse.setIssuerEmail(_tmp_4);
              final String _tmp_5;
              if (_cursor.isNull(_cursorIndexOfNote)) {
                _tmp_5 = null;
              } else {
                _tmp_5 = _cursor.getString(_cursorIndexOfNote);
              }
              _tmpProvisioningGetResponse.setNote(_tmp_5);
              final String _tmp_6;
              if (_cursor.isNull(_cursorIndexOfApager)) {
                _tmp_6 = null;
              } else {
                _tmp_6 = _cursor.getString(_cursorIndexOfApager);
              }
              _tmpProvisioningGetResponse.setApager(_tmp_6);
              final boolean _tmp_7;
              // v2 is decoded the same way as installed: nonzero means true.
              _tmp_7 = _cursor.getInt(_cursorIndexOfV2) != 0;
              _tmpProvisioningGetResponse.setV2(_tmp_7);
              final String _tmp_8;
              if (_cursor.isNull(_cursorIndexOfProvisioningDbId)) {
                _tmp_8 = null;
              } else {
                _tmp_8 = _cursor.getString(_cursorIndexOfProvisioningDbId);
              }
              _tmpProvisioningGetResponse.setProvisioningDbId(_tmp_8);
              final String _tmp_9;
              if (_cursor.isNull(_cursorIndexOfFe2UserId)) {
                _tmp_9 = null;
              } else {
                _tmp_9 = _cursor.getString(_cursorIndexOfFe2UserId);
              }
              _tmpProvisioningGetResponse.setFe2UserId(_tmp_9);
              final String _tmp_10;
              if (_cursor.isNull(_cursorIndexOfSignature)) {
                _tmp_10 = null;
              } else {
                _tmp_10 = _cursor.getString(_cursorIndexOfSignature);
              }
              _tmpProvisioningGetResponse.setSignature(_tmp_10);
              final String _tmp_11;
              if (_cursor.isNull(_cursorIndexOfData)) {
                _tmp_11 = null;
              } else {
                _tmp_11 = _cursor.getString(_cursorIndexOfData);
              }
              // The data text is parsed back through the shared ProvisioningDataConverter on each
              // subscription.
              _tmpProvisioningGetResponse.setData(__provisioningDataConverter.fromJson(_tmp_11));
            } else {
              _tmpProvisioningGetResponse = null;
            }
            // The wrapper is created from the response, personId and osId, and then completed with
            // the four setters below.
            _item = new ProvisioningMultiProfileGetResponseWrapper(_tmpProvisioningGetResponse,_tmpPersonId,_tmpOsId);
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            _item.setId(_tmpId);
            final String _tmpType;
            if (_cursor.isNull(_cursorIndexOfType)) {
              _tmpType = null;
            } else {
              _tmpType = _cursor.getString(_cursorIndexOfType);
            }
            _item.setType(_tmpType);
            final boolean _tmpInstalled;
            final int _tmp_13;
            _tmp_13 = _cursor.getInt(_cursorIndexOfInstalled);
            _tmpInstalled = _tmp_13 != 0;
            // Any nonzero installed value becomes true, which covers the 1 the adapters write.
            _item.setInstalled(_tmpInstalled);
            final Long _tmp_14;
            if (_cursor.isNull(_cursorIndexOfInstalledOn)) {
              _tmp_14 = null;
            } else {
              _tmp_14 = _cursor.getLong(_cursorIndexOfInstalledOn);
            }
            _item.setInstalledOn(__dateConverter.fromTimestamp(_tmp_14));
            _result.add(_item);
          }
          // An empty table gives an empty list, so the Single succeeds rather than failing.
          return _result;
        } finally {
          // Only the cursor is closed after each run; the query has to survive for later
          // subscriptions.
          _cursor.close();
        }
      }

      // Gives the pooled query back when the callable is garbage-collected. This is the only
      // release for it, so when it happens depends on the garbage collector, not on subscription.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Looks up one row by key and returns null when none exists; it never throws for a missing row.
  @Override
  public ProvisioningMultiProfileGetResponseWrapper getById(final long id) {
    final String _sql = "SELECT * FROM ProvisioningMultiProfileGetResponseWrapper WHERE id = ?";
    // One placeholder, filled with the id on the next lines.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // Placeholder indexes start at 1 in SQLite, so the id goes into slot 1.
    _statement.bindLong(_argIndex, id);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions are resolved by name, exactly as in the list readers.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfPersonId = CursorUtil.getColumnIndexOrThrow(_cursor, "personId");
      final int _cursorIndexOfOsId = CursorUtil.getColumnIndexOrThrow(_cursor, "osId");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final int _cursorIndexOfInstalled = CursorUtil.getColumnIndexOrThrow(_cursor, "installed");
      final int _cursorIndexOfInstalledOn = CursorUtil.getColumnIndexOrThrow(_cursor, "installedOn");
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
      final ProvisioningMultiProfileGetResponseWrapper _result;
      // Only the first row is used. If several rows ever matched, the rest would be ignored; with
      // no row, the else branch returns null.
      if (_cursor.moveToFirst()) {
        final long _tmpPersonId;
        _tmpPersonId = _cursor.getLong(_cursorIndexOfPersonId);
        final long _tmpOsId;
        _tmpOsId = _cursor.getLong(_cursorIndexOfOsId);
        final ProvisioningGetResponse _tmpProvisioningGetResponse;
        // A response is rebuilt unless all twelve embedded columns are NULL, the pattern the
        // adapters write for a null response.
        if (! (_cursor.isNull(_cursorIndexOfVersion) && _cursor.isNull(_cursorIndexOfCreated) && _cursor.isNull(_cursorIndexOfToken) && _cursor.isNull(_cursorIndexOfIssuer) && _cursor.isNull(_cursorIndexOfIssuerEmail) && _cursor.isNull(_cursorIndexOfNote) && _cursor.isNull(_cursorIndexOfApager) && _cursor.isNull(_cursorIndexOfV2) && _cursor.isNull(_cursorIndexOfProvisioningDbId) && _cursor.isNull(_cursorIndexOfFe2UserId) && _cursor.isNull(_cursorIndexOfSignature) && _cursor.isNull(_cursorIndexOfData))) {
          _tmpProvisioningGetResponse = new ProvisioningGetResponse();
          _tmpProvisioningGetResponse.setVersion(_cursor.getLong(_cursorIndexOfVersion));
          final Long _tmp;
          if (_cursor.isNull(_cursorIndexOfCreated)) {
            _tmp = null;
          } else {
            _tmp = _cursor.getLong(_cursorIndexOfCreated);
          }
          _tmpProvisioningGetResponse.setCreated(__dateConverter.fromTimestamp(_tmp));
          final String _tmp_2;
          if (_cursor.isNull(_cursorIndexOfToken)) {
            _tmp_2 = null;
          } else {
            _tmp_2 = _cursor.getString(_cursorIndexOfToken);
          }
          _tmpProvisioningGetResponse.setToken(_tmp_2);
          final String _tmp_3;
          if (_cursor.isNull(_cursorIndexOfIssuer)) {
            _tmp_3 = null;
          } else {
            _tmp_3 = _cursor.getString(_cursorIndexOfIssuer);
          }
          _tmpProvisioningGetResponse.setIssuer(_tmp_3);
          final String _tmp_4;
          if (_cursor.isNull(_cursorIndexOfIssuerEmail)) {
            _tmp_4 = null;
          } else {
            _tmp_4 = _cursor.getString(_cursorIndexOfIssuerEmail);
          }
          _tmpProvisioningGetResponse.setIssuerEmail(_tmp_4);
          final String _tmp_5;
          if (_cursor.isNull(_cursorIndexOfNote)) {
            _tmp_5 = null;
          } else {
            _tmp_5 = _cursor.getString(_cursorIndexOfNote);
          }
          _tmpProvisioningGetResponse.setNote(_tmp_5);
          final String _tmp_6;
          if (_cursor.isNull(_cursorIndexOfApager)) {
            _tmp_6 = null;
          } else {
            _tmp_6 = _cursor.getString(_cursorIndexOfApager);
          }
          _tmpProvisioningGetResponse.setApager(_tmp_6);
          final boolean _tmp_7;
          _tmp_7 = _cursor.getInt(_cursorIndexOfV2) != 0;
          _tmpProvisioningGetResponse.setV2(_tmp_7);
          final String _tmp_8;
          if (_cursor.isNull(_cursorIndexOfProvisioningDbId)) {
            _tmp_8 = null;
          } else {
            _tmp_8 = _cursor.getString(_cursorIndexOfProvisioningDbId);
          }
          _tmpProvisioningGetResponse.setProvisioningDbId(_tmp_8);
          final String _tmp_9;
          if (_cursor.isNull(_cursorIndexOfFe2UserId)) {
            _tmp_9 = null;
          } else {
            _tmp_9 = _cursor.getString(_cursorIndexOfFe2UserId);
          }
          _tmpProvisioningGetResponse.setFe2UserId(_tmp_9);
          final String _tmp_10;
          if (_cursor.isNull(_cursorIndexOfSignature)) {
            _tmp_10 = null;
          } else {
            _tmp_10 = _cursor.getString(_cursorIndexOfSignature);
          }
          _tmpProvisioningGetResponse.setSignature(_tmp_10);
          final String _tmp_11;
          if (_cursor.isNull(_cursorIndexOfData)) {
            _tmp_11 = null;
          } else {
            _tmp_11 = _cursor.getString(_cursorIndexOfData);
          }
          // data goes back through fromJson, and a NULL column hands it null.
          _tmpProvisioningGetResponse.setData(__provisioningDataConverter.fromJson(_tmp_11));
        } else {
          _tmpProvisioningGetResponse = null;
        }
        // The single result is built the same way as each list element: constructor first, then
        // the id, type, installed and installedOn setters.
        _result = new ProvisioningMultiProfileGetResponseWrapper(_tmpProvisioningGetResponse,_tmpPersonId,_tmpOsId);
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        // The id is set from the row itself, so it equals the argument passed in.
        _result.setId(_tmpId);
        final String _tmpType;
        if (_cursor.isNull(_cursorIndexOfType)) {
          _tmpType = null;
        } else {
          _tmpType = _cursor.getString(_cursorIndexOfType);
        }
        _result.setType(_tmpType);
        final boolean _tmpInstalled;
        final int _tmp_13;
        _tmp_13 = _cursor.getInt(_cursorIndexOfInstalled);
        _tmpInstalled = _tmp_13 != 0;
        _result.setInstalled(_tmpInstalled);
        final Long _tmp_14;
        if (_cursor.isNull(_cursorIndexOfInstalledOn)) {
          _tmp_14 = null;
        } else {
          _tmp_14 = _cursor.getLong(_cursorIndexOfInstalledOn);
        }
        _result.setInstalledOn(__dateConverter.fromTimestamp(_tmp_14));
      } else {
        // A missing id gives null, unlike getByPersonIdIgnoreEmptyIdRx, which signals an error in
        // that case.
        _result = null;
      }
      return _result;
    } finally {
      // Cursor and query are released in finally even when mapping throws, for example when a
      // column is missing.
      _cursor.close();
      _statement.release();
    }
  }

  // Returns every row whose osId equals the argument, installed or not. An osId with no rows gives
  // an empty list.
  @Override
  public List<ProvisioningMultiProfileGetResponseWrapper> getByOnlineServiceId(final long osId) {
    // osId is compared as a number; the long argument is bound with bindLong below.
    final String _sql = "SELECT * FROM ProvisioningMultiProfileGetResponseWrapper WHERE osId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, osId);
    __db.assertNotSuspendingTransaction();
    // Blocking query on the calling thread, in the same way as getAll but filtered by osId.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfPersonId = CursorUtil.getColumnIndexOrThrow(_cursor, "personId");
      final int _cursorIndexOfOsId = CursorUtil.getColumnIndexOrThrow(_cursor, "osId");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final int _cursorIndexOfInstalled = CursorUtil.getColumnIndexOrThrow(_cursor, "installed");
      final int _cursorIndexOfInstalledOn = CursorUtil.getColumnIndexOrThrow(_cursor, "installedOn");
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
      // Capacity comes from the filtered row count, not from the size of the whole table.
      final List<ProvisioningMultiProfileGetResponseWrapper> _result = new ArrayList<ProvisioningMultiProfileGetResponseWrapper>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final ProvisioningMultiProfileGetResponseWrapper _item;
        final long _tmpPersonId;
        _tmpPersonId = _cursor.getLong(_cursorIndexOfPersonId);
        final long _tmpOsId;
        _tmpOsId = _cursor.getLong(_cursorIndexOfOsId);
        final ProvisioningGetResponse _tmpProvisioningGetResponse;
        // Rows with all twelve embedded columns NULL come back with a null response; every other
        // row gets a response object, even if most of its fields are null.
        if (! (_cursor.isNull(_cursorIndexOfVersion) && _cursor.isNull(_cursorIndexOfCreated) && _cursor.isNull(_cursorIndexOfToken) && _cursor.isNull(_cursorIndexOfIssuer) && _cursor.isNull(_cursorIndexOfIssuerEmail) && _cursor.isNull(_cursorIndexOfNote) && _cursor.isNull(_cursorIndexOfApager) && _cursor.isNull(_cursorIndexOfV2) && _cursor.isNull(_cursorIndexOfProvisioningDbId) && _cursor.isNull(_cursorIndexOfFe2UserId) && _cursor.isNull(_cursorIndexOfSignature) && _cursor.isNull(_cursorIndexOfData))) {
          _tmpProvisioningGetResponse = new ProvisioningGetResponse();
          _tmpProvisioningGetResponse.setVersion(_cursor.getLong(_cursorIndexOfVersion));
          final Long _tmp;
          if (_cursor.isNull(_cursorIndexOfCreated)) {
            _tmp = null;
          } else {
            _tmp = _cursor.getLong(_cursorIndexOfCreated);
          }
          _tmpProvisioningGetResponse.setCreated(__dateConverter.fromTimestamp(_tmp));
          final String _tmp_2;
          if (_cursor.isNull(_cursorIndexOfToken)) {
            _tmp_2 = null;
          } else {
            _tmp_2 = _cursor.getString(_cursorIndexOfToken);
          }
          _tmpProvisioningGetResponse.setToken(_tmp_2);
          final String _tmp_3;
          if (_cursor.isNull(_cursorIndexOfIssuer)) {
            _tmp_3 = null;
          } else {
            _tmp_3 = _cursor.getString(_cursorIndexOfIssuer);
          }
          _tmpProvisioningGetResponse.setIssuer(_tmp_3);
          final String _tmp_4;
          if (_cursor.isNull(_cursorIndexOfIssuerEmail)) {
            _tmp_4 = null;
          } else {
            _tmp_4 = _cursor.getString(_cursorIndexOfIssuerEmail);
          }
          _tmpProvisioningGetResponse.setIssuerEmail(_tmp_4);
          final String _tmp_5;
          if (_cursor.isNull(_cursorIndexOfNote)) {
            _tmp_5 = null;
          } else {
            _tmp_5 = _cursor.getString(_cursorIndexOfNote);
          }
          _tmpProvisioningGetResponse.setNote(_tmp_5);
          final String _tmp_6;
          if (_cursor.isNull(_cursorIndexOfApager)) {
            _tmp_6 = null;
          } else {
            _tmp_6 = _cursor.getString(_cursorIndexOfApager);
          }
          _tmpProvisioningGetResponse.setApager(_tmp_6);
          final boolean _tmp_7;
          _tmp_7 = _cursor.getInt(_cursorIndexOfV2) != 0;
          _tmpProvisioningGetResponse.setV2(_tmp_7);
          final String _tmp_8;
          if (_cursor.isNull(_cursorIndexOfProvisioningDbId)) {
            _tmp_8 = null;
          } else {
            _tmp_8 = _cursor.getString(_cursorIndexOfProvisioningDbId);
          }
          _tmpProvisioningGetResponse.setProvisioningDbId(_tmp_8);
          final String _tmp_9;
          if (_cursor.isNull(_cursorIndexOfFe2UserId)) {
            _tmp_9 = null;
          } else {
            _tmp_9 = _cursor.getString(_cursorIndexOfFe2UserId);
          }
          _tmpProvisioningGetResponse.setFe2UserId(_tmp_9);
          final String _tmp_10;
          if (_cursor.isNull(_cursorIndexOfSignature)) {
            _tmp_10 = null;
          } else {
            _tmp_10 = _cursor.getString(_cursorIndexOfSignature);
          }
          _tmpProvisioningGetResponse.setSignature(_tmp_10);
          final String _tmp_11;
          if (_cursor.isNull(_cursorIndexOfData)) {
            _tmp_11 = null;
          } else {
            _tmp_11 = _cursor.getString(_cursorIndexOfData);
          }
          _tmpProvisioningGetResponse.setData(__provisioningDataConverter.fromJson(_tmp_11));
        } else {
          _tmpProvisioningGetResponse = null;
        }
        // The osId passed to the constructor is the stored value, which always equals the argument
        // here because of the WHERE clause.
        _item = new ProvisioningMultiProfileGetResponseWrapper(_tmpProvisioningGetResponse,_tmpPersonId,_tmpOsId);
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        _item.setId(_tmpId);
        final String _tmpType;
        if (_cursor.isNull(_cursorIndexOfType)) {
          _tmpType = null;
        } else {
          _tmpType = _cursor.getString(_cursorIndexOfType);
        }
        _item.setType(_tmpType);
        final boolean _tmpInstalled;
        final int _tmp_13;
        _tmp_13 = _cursor.getInt(_cursorIndexOfInstalled);
        _tmpInstalled = _tmp_13 != 0;
        // Installed and not-installed rows are both returned, so callers have to check isInstalled
        // themselves.
        _item.setInstalled(_tmpInstalled);
        final Long _tmp_14;
        if (_cursor.isNull(_cursorIndexOfInstalledOn)) {
          _tmp_14 = null;
        } else {
          _tmp_14 = _cursor.getLong(_cursorIndexOfInstalledOn);
        }
        _item.setInstalledOn(__dateConverter.fromTimestamp(_tmp_14));
        _result.add(_item);
      }
      // The result is empty, never null, when the osId has no rows.
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Like getByOnlineServiceId, but keeps only rows whose installed column is exactly 1. Example:
  // after setProfileNotInstalledByOsId(5), getByOnlineServiceIdOnlyInstalled(5) returns an empty
  // list until a row for 5 is inserted or updated with installed set.
  @Override
  public List<ProvisioningMultiProfileGetResponseWrapper> getByOnlineServiceIdOnlyInstalled(
      final long osId) {
    // installed = 1 matches every row the adapters stored as installed, because they only ever
    // write 1 or 0.
    final String _sql = "SELECT * FROM ProvisioningMultiProfileGetResponseWrapper WHERE installed = 1 AND osId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // Only osId is bound; the installed filter is fixed in the SQL.
    _statement.bindLong(_argIndex, osId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfPersonId = CursorUtil.getColumnIndexOrThrow(_cursor, "personId");
      final int _cursorIndexOfOsId = CursorUtil.getColumnIndexOrThrow(_cursor, "osId");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final int _cursorIndexOfInstalled = CursorUtil.getColumnIndexOrThrow(_cursor, "installed");
      final int _cursorIndexOfInstalledOn = CursorUtil.getColumnIndexOrThrow(_cursor, "installedOn");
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
      // Presized from the count of installed rows for this osId.
      final List<ProvisioningMultiProfileGetResponseWrapper> _result = new ArrayList<ProvisioningMultiProfileGetResponseWrapper>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final ProvisioningMultiProfileGetResponseWrapper _item;
        final long _tmpPersonId;
        _tmpPersonId = _cursor.getLong(_cursorIndexOfPersonId);
        final long _tmpOsId;
        _tmpOsId = _cursor.getLong(_cursorIndexOfOsId);
        final ProvisioningGetResponse _tmpProvisioningGetResponse;
        // The response mapping is the same as in every other reader; the installed filter does not
        // change it.
        if (! (_cursor.isNull(_cursorIndexOfVersion) && _cursor.isNull(_cursorIndexOfCreated) && _cursor.isNull(_cursorIndexOfToken) && _cursor.isNull(_cursorIndexOfIssuer) && _cursor.isNull(_cursorIndexOfIssuerEmail) && _cursor.isNull(_cursorIndexOfNote) && _cursor.isNull(_cursorIndexOfApager) && _cursor.isNull(_cursorIndexOfV2) && _cursor.isNull(_cursorIndexOfProvisioningDbId) && _cursor.isNull(_cursorIndexOfFe2UserId) && _cursor.isNull(_cursorIndexOfSignature) && _cursor.isNull(_cursorIndexOfData))) {
          _tmpProvisioningGetResponse = new ProvisioningGetResponse();
          _tmpProvisioningGetResponse.setVersion(_cursor.getLong(_cursorIndexOfVersion));
          final Long _tmp;
          if (_cursor.isNull(_cursorIndexOfCreated)) {
            _tmp = null;
          } else {
            _tmp = _cursor.getLong(_cursorIndexOfCreated);
          }
          _tmpProvisioningGetResponse.setCreated(__dateConverter.fromTimestamp(_tmp));
          final String _tmp_2;
          if (_cursor.isNull(_cursorIndexOfToken)) {
            _tmp_2 = null;
          } else {
            _tmp_2 = _cursor.getString(_cursorIndexOfToken);
          }
          _tmpProvisioningGetResponse.setToken(_tmp_2);
          final String _tmp_3;
          if (_cursor.isNull(_cursorIndexOfIssuer)) {
            _tmp_3 = null;
          } else {
            _tmp_3 = _cursor.getString(_cursorIndexOfIssuer);
          }
          _tmpProvisioningGetResponse.setIssuer(_tmp_3);
          final String _tmp_4;
          if (_cursor.isNull(_cursorIndexOfIssuerEmail)) {
            _tmp_4 = null;
          } else {
            _tmp_4 = _cursor.getString(_cursorIndexOfIssuerEmail);
          }
          _tmpProvisioningGetResponse.setIssuerEmail(_tmp_4);
          final String _tmp_5;
          if (_cursor.isNull(_cursorIndexOfNote)) {
            _tmp_5 = null;
          } else {
            _tmp_5 = _cursor.getString(_cursorIndexOfNote);
          }
          _tmpProvisioningGetResponse.setNote(_tmp_5);
          final String _tmp_6;
          if (_cursor.isNull(_cursorIndexOfApager)) {
            _tmp_6 = null;
          } else {
            _tmp_6 = _cursor.getString(_cursorIndexOfApager);
          }
          _tmpProvisioningGetResponse.setApager(_tmp_6);
          final boolean _tmp_7;
          _tmp_7 = _cursor.getInt(_cursorIndexOfV2) != 0;
          _tmpProvisioningGetResponse.setV2(_tmp_7);
          final String _tmp_8;
          if (_cursor.isNull(_cursorIndexOfProvisioningDbId)) {
            _tmp_8 = null;
          } else {
            _tmp_8 = _cursor.getString(_cursorIndexOfProvisioningDbId);
          }
          _tmpProvisioningGetResponse.setProvisioningDbId(_tmp_8);
          final String _tmp_9;
          if (_cursor.isNull(_cursorIndexOfFe2UserId)) {
            _tmp_9 = null;
          } else {
            _tmp_9 = _cursor.getString(_cursorIndexOfFe2UserId);
          }
          _tmpProvisioningGetResponse.setFe2UserId(_tmp_9);
          final String _tmp_10;
          if (_cursor.isNull(_cursorIndexOfSignature)) {
            _tmp_10 = null;
          } else {
            _tmp_10 = _cursor.getString(_cursorIndexOfSignature);
          }
          _tmpProvisioningGetResponse.setSignature(_tmp_10);
          final String _tmp_11;
          if (_cursor.isNull(_cursorIndexOfData)) {
            _tmp_11 = null;
          } else {
            _tmp_11 = _cursor.getString(_cursorIndexOfData);
          }
          _tmpProvisioningGetResponse.setData(__provisioningDataConverter.fromJson(_tmp_11));
        } else {
          _tmpProvisioningGetResponse = null;
        }
        _item = new ProvisioningMultiProfileGetResponseWrapper(_tmpProvisioningGetResponse,_tmpPersonId,_tmpOsId);
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        _item.setId(_tmpId);
        final String _tmpType;
        if (_cursor.isNull(_cursorIndexOfType)) {
          _tmpType = null;
        } else {
          _tmpType = _cursor.getString(_cursorIndexOfType);
        }
        _item.setType(_tmpType);
        final boolean _tmpInstalled;
        final int _tmp_13;
        _tmp_13 = _cursor.getInt(_cursorIndexOfInstalled);
        _tmpInstalled = _tmp_13 != 0;
        // Because of the filter, every wrapper returned here has installed set to true.
        _item.setInstalled(_tmpInstalled);
        final Long _tmp_14;
        if (_cursor.isNull(_cursorIndexOfInstalledOn)) {
          _tmp_14 = null;
        } else {
          _tmp_14 = _cursor.getLong(_cursorIndexOfInstalledOn);
        }
        _item.setInstalledOn(__dateConverter.fromTimestamp(_tmp_14));
        _result.add(_item);
      }
      // Empty when the osId has no installed rows, including when it has only rows that are not
      // installed.
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Every row with installed = 1, across all persons and online services, in no particular order.
  @Override
  public List<ProvisioningMultiProfileGetResponseWrapper> getAllInstalled() {
    final String _sql = "SELECT * FROM ProvisioningMultiProfileGetResponseWrapper WHERE installed = 1";
    // No placeholders, so the pooled query is acquired with an argument count of 0.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    // Blocking query on the calling thread; the cursor is closed in finally.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfPersonId = CursorUtil.getColumnIndexOrThrow(_cursor, "personId");
      final int _cursorIndexOfOsId = CursorUtil.getColumnIndexOrThrow(_cursor, "osId");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final int _cursorIndexOfInstalled = CursorUtil.getColumnIndexOrThrow(_cursor, "installed");
      final int _cursorIndexOfInstalledOn = CursorUtil.getColumnIndexOrThrow(_cursor, "installedOn");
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
      final List<ProvisioningMultiProfileGetResponseWrapper> _result = new ArrayList<ProvisioningMultiProfileGetResponseWrapper>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final ProvisioningMultiProfileGetResponseWrapper _item;
        final long _tmpPersonId;
        _tmpPersonId = _cursor.getLong(_cursorIndexOfPersonId);
        final long _tmpOsId;
        _tmpOsId = _cursor.getLong(_cursorIndexOfOsId);
        final ProvisioningGetResponse _tmpProvisioningGetResponse;
        // The same twelve-column NULL test decides whether each installed row carries a response.
        if (! (_cursor.isNull(_cursorIndexOfVersion) && _cursor.isNull(_cursorIndexOfCreated) && _cursor.isNull(_cursorIndexOfToken) && _cursor.isNull(_cursorIndexOfIssuer) && _cursor.isNull(_cursorIndexOfIssuerEmail) && _cursor.isNull(_cursorIndexOfNote) && _cursor.isNull(_cursorIndexOfApager) && _cursor.isNull(_cursorIndexOfV2) && _cursor.isNull(_cursorIndexOfProvisioningDbId) && _cursor.isNull(_cursorIndexOfFe2UserId) && _cursor.isNull(_cursorIndexOfSignature) && _cursor.isNull(_cursorIndexOfData))) {
          _tmpProvisioningGetResponse = new ProvisioningGetResponse();
          _tmpProvisioningGetResponse.setVersion(_cursor.getLong(_cursorIndexOfVersion));
          final Long _tmp;
          if (_cursor.isNull(_cursorIndexOfCreated)) {
            _tmp = null;
          } else {
            _tmp = _cursor.getLong(_cursorIndexOfCreated);
          }
          _tmpProvisioningGetResponse.setCreated(__dateConverter.fromTimestamp(_tmp));
          final String _tmp_2;
          if (_cursor.isNull(_cursorIndexOfToken)) {
            _tmp_2 = null;
          } else {
            _tmp_2 = _cursor.getString(_cursorIndexOfToken);
          }
          _tmpProvisioningGetResponse.setToken(_tmp_2);
          final String _tmp_3;
          if (_cursor.isNull(_cursorIndexOfIssuer)) {
            _tmp_3 = null;
          } else {
            _tmp_3 = _cursor.getString(_cursorIndexOfIssuer);
          }
          _tmpProvisioningGetResponse.setIssuer(_tmp_3);
          final String _tmp_4;
          if (_cursor.isNull(_cursorIndexOfIssuerEmail)) {
            _tmp_4 = null;
          } else {
            _tmp_4 = _cursor.getString(_cursorIndexOfIssuerEmail);
          }
          _tmpProvisioningGetResponse.setIssuerEmail(_tmp_4);
          final String _tmp_5;
          if (_cursor.isNull(_cursorIndexOfNote)) {
            _tmp_5 = null;
          } else {
            _tmp_5 = _cursor.getString(_cursorIndexOfNote);
          }
          _tmpProvisioningGetResponse.setNote(_tmp_5);
          final String _tmp_6;
          if (_cursor.isNull(_cursorIndexOfApager)) {
            _tmp_6 = null;
          } else {
            _tmp_6 = _cursor.getString(_cursorIndexOfApager);
          }
          _tmpProvisioningGetResponse.setApager(_tmp_6);
          final boolean _tmp_7;
          _tmp_7 = _cursor.getInt(_cursorIndexOfV2) != 0;
          _tmpProvisioningGetResponse.setV2(_tmp_7);
          final String _tmp_8;
          if (_cursor.isNull(_cursorIndexOfProvisioningDbId)) {
            _tmp_8 = null;
          } else {
            _tmp_8 = _cursor.getString(_cursorIndexOfProvisioningDbId);
          }
          _tmpProvisioningGetResponse.setProvisioningDbId(_tmp_8);
          final String _tmp_9;
          if (_cursor.isNull(_cursorIndexOfFe2UserId)) {
            _tmp_9 = null;
          } else {
            _tmp_9 = _cursor.getString(_cursorIndexOfFe2UserId);
          }
          _tmpProvisioningGetResponse.setFe2UserId(_tmp_9);
          final String _tmp_10;
          if (_cursor.isNull(_cursorIndexOfSignature)) {
            _tmp_10 = null;
          } else {
            _tmp_10 = _cursor.getString(_cursorIndexOfSignature);
          }
          _tmpProvisioningGetResponse.setSignature(_tmp_10);
          final String _tmp_11;
          if (_cursor.isNull(_cursorIndexOfData)) {
            _tmp_11 = null;
          } else {
            _tmp_11 = _cursor.getString(_cursorIndexOfData);
          }
          _tmpProvisioningGetResponse.setData(__provisioningDataConverter.fromJson(_tmp_11));
        } else {
          _tmpProvisioningGetResponse = null;
        }
        // Each row becomes a fresh wrapper; later changes to it do not reach the table unless
        // update is called.
        _item = new ProvisioningMultiProfileGetResponseWrapper(_tmpProvisioningGetResponse,_tmpPersonId,_tmpOsId);
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        _item.setId(_tmpId);
        final String _tmpType;
        if (_cursor.isNull(_cursorIndexOfType)) {
          _tmpType = null;
        } else {
          _tmpType = _cursor.getString(_cursorIndexOfType);
        }
        _item.setType(_tmpType);
        final boolean _tmpInstalled;
        final int _tmp_13;
        _tmp_13 = _cursor.getInt(_cursorIndexOfInstalled);
        _tmpInstalled = _tmp_13 != 0;
        _item.setInstalled(_tmpInstalled);
        final Long _tmp_14;
        if (_cursor.isNull(_cursorIndexOfInstalledOn)) {
          _tmp_14 = null;
        } else {
          _tmp_14 = _cursor.getLong(_cursorIndexOfInstalledOn);
        }
        _item.setInstalledOn(__dateConverter.fromTimestamp(_tmp_14));
        _result.add(_item);
      }
      // Returns an empty list when no row is installed.
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Rows of type 'primary' other than the one with the given id. Type is compared as exact text,
  // so rows with a NULL type, or with a different spelling or case, are excluded. Example: primary
  // rows 1, 2 and 3 with id 2 give rows 1 and 3; an id not in the table returns all primary rows.
  @Override
  public List<ProvisioningMultiProfileGetResponseWrapper> getAllPrimaryExceptSpecifiedId(
      final long id) {
    // With a single bound value, id NOT IN (?) selects the same rows as id != ?.
    final String _sql = "SELECT * FROM ProvisioningMultiProfileGetResponseWrapper WHERE type = 'primary' AND id NOT IN (?)";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // The excluded id is the only argument; 'primary' is fixed in the SQL text.
    _statement.bindLong(_argIndex, id);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfPersonId = CursorUtil.getColumnIndexOrThrow(_cursor, "personId");
      final int _cursorIndexOfOsId = CursorUtil.getColumnIndexOrThrow(_cursor, "osId");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final int _cursorIndexOfInstalled = CursorUtil.getColumnIndexOrThrow(_cursor, "installed");
      final int _cursorIndexOfInstalledOn = CursorUtil.getColumnIndexOrThrow(_cursor, "installedOn");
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
      final List<ProvisioningMultiProfileGetResponseWrapper> _result = new ArrayList<ProvisioningMultiProfileGetResponseWrapper>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final ProvisioningMultiProfileGetResponseWrapper _item;
        final long _tmpPersonId;
        _tmpPersonId = _cursor.getLong(_cursorIndexOfPersonId);
        final long _tmpOsId;
        _tmpOsId = _cursor.getLong(_cursorIndexOfOsId);
        final ProvisioningGetResponse _tmpProvisioningGetResponse;
        // Primary rows without a response still come back, holding a null response.
        if (! (_cursor.isNull(_cursorIndexOfVersion) && _cursor.isNull(_cursorIndexOfCreated) && _cursor.isNull(_cursorIndexOfToken) && _cursor.isNull(_cursorIndexOfIssuer) && _cursor.isNull(_cursorIndexOfIssuerEmail) && _cursor.isNull(_cursorIndexOfNote) && _cursor.isNull(_cursorIndexOfApager) && _cursor.isNull(_cursorIndexOfV2) && _cursor.isNull(_cursorIndexOfProvisioningDbId) && _cursor.isNull(_cursorIndexOfFe2UserId) && _cursor.isNull(_cursorIndexOfSignature) && _cursor.isNull(_cursorIndexOfData))) {
          _tmpProvisioningGetResponse = new ProvisioningGetResponse();
          _tmpProvisioningGetResponse.setVersion(_cursor.getLong(_cursorIndexOfVersion));
          final Long _tmp;
          if (_cursor.isNull(_cursorIndexOfCreated)) {
            _tmp = null;
          } else {
            _tmp = _cursor.getLong(_cursorIndexOfCreated);
          }
          _tmpProvisioningGetResponse.setCreated(__dateConverter.fromTimestamp(_tmp));
          final String _tmp_2;
          if (_cursor.isNull(_cursorIndexOfToken)) {
            _tmp_2 = null;
          } else {
            _tmp_2 = _cursor.getString(_cursorIndexOfToken);
          }
          _tmpProvisioningGetResponse.setToken(_tmp_2);
          final String _tmp_3;
          if (_cursor.isNull(_cursorIndexOfIssuer)) {
            _tmp_3 = null;
          } else {
            _tmp_3 = _cursor.getString(_cursorIndexOfIssuer);
          }
          _tmpProvisioningGetResponse.setIssuer(_tmp_3);
          final String _tmp_4;
          if (_cursor.isNull(_cursorIndexOfIssuerEmail)) {
            _tmp_4 = null;
          } else {
            _tmp_4 = _cursor.getString(_cursorIndexOfIssuerEmail);
          }
          _tmpProvisioningGetResponse.setIssuerEmail(_tmp_4);
          final String _tmp_5;
          if (_cursor.isNull(_cursorIndexOfNote)) {
            _tmp_5 = null;
          } else {
            _tmp_5 = _cursor.getString(_cursorIndexOfNote);
          }
          _tmpProvisioningGetResponse.setNote(_tmp_5);
          final String _tmp_6;
          if (_cursor.isNull(_cursorIndexOfApager)) {
            _tmp_6 = null;
          } else {
            _tmp_6 = _cursor.getString(_cursorIndexOfApager);
          }
          _tmpProvisioningGetResponse.setApager(_tmp_6);
          final boolean _tmp_7;
          _tmp_7 = _cursor.getInt(_cursorIndexOfV2) != 0;
          _tmpProvisioningGetResponse.setV2(_tmp_7);
          final String _tmp_8;
          if (_cursor.isNull(_cursorIndexOfProvisioningDbId)) {
            _tmp_8 = null;
          } else {
            _tmp_8 = _cursor.getString(_cursorIndexOfProvisioningDbId);
          }
          _tmpProvisioningGetResponse.setProvisioningDbId(_tmp_8);
          final String _tmp_9;
          if (_cursor.isNull(_cursorIndexOfFe2UserId)) {
            _tmp_9 = null;
          } else {
            _tmp_9 = _cursor.getString(_cursorIndexOfFe2UserId);
          }
          _tmpProvisioningGetResponse.setFe2UserId(_tmp_9);
          final String _tmp_10;
          if (_cursor.isNull(_cursorIndexOfSignature)) {
            _tmp_10 = null;
          } else {
            _tmp_10 = _cursor.getString(_cursorIndexOfSignature);
          }
          _tmpProvisioningGetResponse.setSignature(_tmp_10);
          final String _tmp_11;
          if (_cursor.isNull(_cursorIndexOfData)) {
            _tmp_11 = null;
          } else {
            _tmp_11 = _cursor.getString(_cursorIndexOfData);
          }
          _tmpProvisioningGetResponse.setData(__provisioningDataConverter.fromJson(_tmp_11));
        } else {
          _tmpProvisioningGetResponse = null;
        }
        // The wrapper's type will be 'primary' for every element, as the WHERE clause guarantees.
        _item = new ProvisioningMultiProfileGetResponseWrapper(_tmpProvisioningGetResponse,_tmpPersonId,_tmpOsId);
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        _item.setId(_tmpId);
        final String _tmpType;
        if (_cursor.isNull(_cursorIndexOfType)) {
          _tmpType = null;
        } else {
          _tmpType = _cursor.getString(_cursorIndexOfType);
        }
        _item.setType(_tmpType);
        final boolean _tmpInstalled;
        final int _tmp_13;
        _tmp_13 = _cursor.getInt(_cursorIndexOfInstalled);
        _tmpInstalled = _tmp_13 != 0;
        _item.setInstalled(_tmpInstalled);
        final Long _tmp_14;
        if (_cursor.isNull(_cursorIndexOfInstalledOn)) {
          _tmp_14 = null;
        } else {
          _tmp_14 = _cursor.getLong(_cursorIndexOfInstalledOn);
        }
        _item.setInstalledOn(__dateConverter.fromTimestamp(_tmp_14));
        _result.add(_item);
      }
      // Empty when no other primary row exists, for example when the only primary row is the
      // excluded one.
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<ProvisioningMultiProfileGetResponseWrapper> getAllSecondaryExceptSpecifiedId(
      final long id) {
    // Same as the primary variant but for type 'secondary'. Example: secondary rows 4 and 5 with
    // id 4 give only row 5.
    final String _sql = "SELECT * FROM ProvisioningMultiProfileGetResponseWrapper WHERE type = 'secondary' AND id NOT IN (?)";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // The excluded id is bound as the single argument; the type literal is fixed in the SQL.
    _statement.bindLong(_argIndex, id);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfPersonId = CursorUtil.getColumnIndexOrThrow(_cursor, "personId");
      final int _cursorIndexOfOsId = CursorUtil.getColumnIndexOrThrow(_cursor, "osId");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final int _cursorIndexOfInstalled = CursorUtil.getColumnIndexOrThrow(_cursor, "installed");
      final int _cursorIndexOfInstalledOn = CursorUtil.getColumnIndexOrThrow(_cursor, "installedOn");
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
      final List<ProvisioningMultiProfileGetResponseWrapper> _result = new ArrayList<ProvisioningMultiProfileGetResponseWrapper>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final ProvisioningMultiProfileGetResponseWrapper _item;
        final long _tmpPersonId;
        _tmpPersonId = _cursor.getLong(_cursorIndexOfPersonId);
        final long _tmpOsId;
        _tmpOsId = _cursor.getLong(_cursorIndexOfOsId);
        final ProvisioningGetResponse _tmpProvisioningGetResponse;
        // Response rebuilt unless the whole twelve-column block is NULL.
        if (! (_cursor.isNull(_cursorIndexOfVersion) && _cursor.isNull(_cursorIndexOfCreated) && _cursor.isNull(_cursorIndexOfToken) && _cursor.isNull(_cursorIndexOfIssuer) && _cursor.isNull(_cursorIndexOfIssuerEmail) && _cursor.isNull(_cursorIndexOfNote) && _cursor.isNull(_cursorIndexOfApager) && _cursor.isNull(_cursorIndexOfV2) && _cursor.isNull(_cursorIndexOfProvisioningDbId) && _cursor.isNull(_cursorIndexOfFe2UserId) && _cursor.isNull(_cursorIndexOfSignature) && _cursor.isNull(_cursorIndexOfData))) {
          _tmpProvisioningGetResponse = new ProvisioningGetResponse();
          _tmpProvisioningGetResponse.setVersion(_cursor.getLong(_cursorIndexOfVersion));
          final Long _tmp;
          if (_cursor.isNull(_cursorIndexOfCreated)) {
            _tmp = null;
          } else {
            _tmp = _cursor.getLong(_cursorIndexOfCreated);
          }
          _tmpProvisioningGetResponse.setCreated(__dateConverter.fromTimestamp(_tmp));
          final String _tmp_2;
          if (_cursor.isNull(_cursorIndexOfToken)) {
            _tmp_2 = null;
          } else {
            _tmp_2 = _cursor.getString(_cursorIndexOfToken);
          }
          _tmpProvisioningGetResponse.setToken(_tmp_2);
          final String _tmp_3;
          if (_cursor.isNull(_cursorIndexOfIssuer)) {
            _tmp_3 = null;
          } else {
            _tmp_3 = _cursor.getString(_cursorIndexOfIssuer);
          }
          _tmpProvisioningGetResponse.setIssuer(_tmp_3);
          final String _tmp_4;
          if (_cursor.isNull(_cursorIndexOfIssuerEmail)) {
            _tmp_4 = null;
          } else {
            _tmp_4 = _cursor.getString(_cursorIndexOfIssuerEmail);
          }
          _tmpProvisioningGetResponse.setIssuerEmail(_tmp_4);
          final String _tmp_5;
          if (_cursor.isNull(_cursorIndexOfNote)) {
            _tmp_5 = null;
          } else {
            _tmp_5 = _cursor.getString(_cursorIndexOfNote);
          }
          _tmpProvisioningGetResponse.setNote(_tmp_5);
          final String _tmp_6;
          if (_cursor.isNull(_cursorIndexOfApager)) {
            _tmp_6 = null;
          } else {
            _tmp_6 = _cursor.getString(_cursorIndexOfApager);
          }
          _tmpProvisioningGetResponse.setApager(_tmp_6);
          final boolean _tmp_7;
          _tmp_7 = _cursor.getInt(_cursorIndexOfV2) != 0;
          _tmpProvisioningGetResponse.setV2(_tmp_7);
          final String _tmp_8;
          if (_cursor.isNull(_cursorIndexOfProvisioningDbId)) {
            _tmp_8 = null;
          } else {
            _tmp_8 = _cursor.getString(_cursorIndexOfProvisioningDbId);
          }
          _tmpProvisioningGetResponse.setProvisioningDbId(_tmp_8);
          final String _tmp_9;
          if (_cursor.isNull(_cursorIndexOfFe2UserId)) {
            _tmp_9 = null;
          } else {
            _tmp_9 = _cursor.getString(_cursorIndexOfFe2UserId);
          }
          _tmpProvisioningGetResponse.setFe2UserId(_tmp_9);
          final String _tmp_10;
          if (_cursor.isNull(_cursorIndexOfSignature)) {
            _tmp_10 = null;
          } else {
            _tmp_10 = _cursor.getString(_cursorIndexOfSignature);
          }
          _tmpProvisioningGetResponse.setSignature(_tmp_10);
          final String _tmp_11;
          if (_cursor.isNull(_cursorIndexOfData)) {
            _tmp_11 = null;
          } else {
            _tmp_11 = _cursor.getString(_cursorIndexOfData);
          }
          _tmpProvisioningGetResponse.setData(__provisioningDataConverter.fromJson(_tmp_11));
        } else {
          _tmpProvisioningGetResponse = null;
        }
        // Constructor arguments come from this row; the id, type, installed and installedOn
        // setters follow.
        _item = new ProvisioningMultiProfileGetResponseWrapper(_tmpProvisioningGetResponse,_tmpPersonId,_tmpOsId);
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        _item.setId(_tmpId);
        final String _tmpType;
        if (_cursor.isNull(_cursorIndexOfType)) {
          _tmpType = null;
        } else {
          _tmpType = _cursor.getString(_cursorIndexOfType);
        }
        _item.setType(_tmpType);
        final boolean _tmpInstalled;
        final int _tmp_13;
        _tmp_13 = _cursor.getInt(_cursorIndexOfInstalled);
        _tmpInstalled = _tmp_13 != 0;
        _item.setInstalled(_tmpInstalled);
        final Long _tmp_14;
        if (_cursor.isNull(_cursorIndexOfInstalledOn)) {
          _tmp_14 = null;
        } else {
          _tmp_14 = _cursor.getLong(_cursorIndexOfInstalledOn);
        }
        _item.setInstalledOn(__dateConverter.fromTimestamp(_tmp_14));
        _result.add(_item);
      }
      // Installed and not-installed secondary rows are both included.
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<ProvisioningMultiProfileGetResponseWrapper> getAllExceptSpecifiedId(
      final long id) {
    // All rows except the one with the given id, whatever their type or installed state. Passing
    // an id not in the table returns the whole table.
    final String _sql = "SELECT * FROM ProvisioningMultiProfileGetResponseWrapper WHERE id NOT IN (?)";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // The one argument fills the NOT IN list.
    _statement.bindLong(_argIndex, id);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfPersonId = CursorUtil.getColumnIndexOrThrow(_cursor, "personId");
      final int _cursorIndexOfOsId = CursorUtil.getColumnIndexOrThrow(_cursor, "osId");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final int _cursorIndexOfInstalled = CursorUtil.getColumnIndexOrThrow(_cursor, "installed");
      final int _cursorIndexOfInstalledOn = CursorUtil.getColumnIndexOrThrow(_cursor, "installedOn");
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
      final List<ProvisioningMultiProfileGetResponseWrapper> _result = new ArrayList<ProvisioningMultiProfileGetResponseWrapper>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final ProvisioningMultiProfileGetResponseWrapper _item;
        final long _tmpPersonId;
        _tmpPersonId = _cursor.getLong(_cursorIndexOfPersonId);
        final long _tmpOsId;
        _tmpOsId = _cursor.getLong(_cursorIndexOfOsId);
        final ProvisioningGetResponse _tmpProvisioningGetResponse;
        // Same all-NULL rule for the response as in the other readers.
        if (! (_cursor.isNull(_cursorIndexOfVersion) && _cursor.isNull(_cursorIndexOfCreated) && _cursor.isNull(_cursorIndexOfToken) && _cursor.isNull(_cursorIndexOfIssuer) && _cursor.isNull(_cursorIndexOfIssuerEmail) && _cursor.isNull(_cursorIndexOfNote) && _cursor.isNull(_cursorIndexOfApager) && _cursor.isNull(_cursorIndexOfV2) && _cursor.isNull(_cursorIndexOfProvisioningDbId) && _cursor.isNull(_cursorIndexOfFe2UserId) && _cursor.isNull(_cursorIndexOfSignature) && _cursor.isNull(_cursorIndexOfData))) {
          _tmpProvisioningGetResponse = new ProvisioningGetResponse();
          _tmpProvisioningGetResponse.setVersion(_cursor.getLong(_cursorIndexOfVersion));
          final Long _tmp;
          if (_cursor.isNull(_cursorIndexOfCreated)) {
            _tmp = null;
          } else {
            _tmp = _cursor.getLong(_cursorIndexOfCreated);
          }
          _tmpProvisioningGetResponse.setCreated(__dateConverter.fromTimestamp(_tmp));
          final String _tmp_2;
          if (_cursor.isNull(_cursorIndexOfToken)) {
            _tmp_2 = null;
          } else {
            _tmp_2 = _cursor.getString(_cursorIndexOfToken);
          }
          _tmpProvisioningGetResponse.setToken(_tmp_2);
          final String _tmp_3;
          if (_cursor.isNull(_cursorIndexOfIssuer)) {
            _tmp_3 = null;
          } else {
            _tmp_3 = _cursor.getString(_cursorIndexOfIssuer);
          }
          _tmpProvisioningGetResponse.setIssuer(_tmp_3);
          final String _tmp_4;
          if (_cursor.isNull(_cursorIndexOfIssuerEmail)) {
            _tmp_4 = null;
          } else {
            _tmp_4 = _cursor.getString(_cursorIndexOfIssuerEmail);
          }
          _tmpProvisioningGetResponse.setIssuerEmail(_tmp_4);
          final String _tmp_5;
          if (_cursor.isNull(_cursorIndexOfNote)) {
            _tmp_5 = null;
          } else {
            _tmp_5 = _cursor.getString(_cursorIndexOfNote);
          }
          _tmpProvisioningGetResponse.setNote(_tmp_5);
          final String _tmp_6;
          if (_cursor.isNull(_cursorIndexOfApager)) {
            _tmp_6 = null;
          } else {
            _tmp_6 = _cursor.getString(_cursorIndexOfApager);
          }
          _tmpProvisioningGetResponse.setApager(_tmp_6);
          final boolean _tmp_7;
          _tmp_7 = _cursor.getInt(_cursorIndexOfV2) != 0;
          _tmpProvisioningGetResponse.setV2(_tmp_7);
          final String _tmp_8;
          if (_cursor.isNull(_cursorIndexOfProvisioningDbId)) {
            _tmp_8 = null;
          } else {
            _tmp_8 = _cursor.getString(_cursorIndexOfProvisioningDbId);
          }
          _tmpProvisioningGetResponse.setProvisioningDbId(_tmp_8);
          final String _tmp_9;
          if (_cursor.isNull(_cursorIndexOfFe2UserId)) {
            _tmp_9 = null;
          } else {
            _tmp_9 = _cursor.getString(_cursorIndexOfFe2UserId);
          }
          _tmpProvisioningGetResponse.setFe2UserId(_tmp_9);
          final String _tmp_10;
          if (_cursor.isNull(_cursorIndexOfSignature)) {
            _tmp_10 = null;
          } else {
            _tmp_10 = _cursor.getString(_cursorIndexOfSignature);
          }
          _tmpProvisioningGetResponse.setSignature(_tmp_10);
          final String _tmp_11;
          if (_cursor.isNull(_cursorIndexOfData)) {
            _tmp_11 = null;
          } else {
            _tmp_11 = _cursor.getString(_cursorIndexOfData);
          }
          _tmpProvisioningGetResponse.setData(__provisioningDataConverter.fromJson(_tmp_11));
        } else {
          _tmpProvisioningGetResponse = null;
        }
        // Rows of every type are wrapped the same way; type is only copied, never interpreted
        // here.
        _item = new ProvisioningMultiProfileGetResponseWrapper(_tmpProvisioningGetResponse,_tmpPersonId,_tmpOsId);
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        _item.setId(_tmpId);
        final String _tmpType;
        if (_cursor.isNull(_cursorIndexOfType)) {
          _tmpType = null;
        } else {
          _tmpType = _cursor.getString(_cursorIndexOfType);
        }
        _item.setType(_tmpType);
        final boolean _tmpInstalled;
        final int _tmp_13;
        _tmp_13 = _cursor.getInt(_cursorIndexOfInstalled);
        _tmpInstalled = _tmp_13 != 0;
        _item.setInstalled(_tmpInstalled);
        final Long _tmp_14;
        if (_cursor.isNull(_cursorIndexOfInstalledOn)) {
          _tmp_14 = null;
        } else {
          _tmp_14 = _cursor.getLong(_cursorIndexOfInstalledOn);
        }
        _item.setInstalledOn(__dateConverter.fromTimestamp(_tmp_14));
        _result.add(_item);
      }
      // Empty when the table holds nothing but the excluded row, or nothing at all.
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Every row stored for the given personId, any type and any installed state. Calling it with 0
  // returns the rows saved with personId 0, unlike getByPersonIdIgnoreEmptyIdRx.
  @Override
  public List<ProvisioningMultiProfileGetResponseWrapper> getByPersonId(final long personId) {
    final String _sql = "SELECT * FROM ProvisioningMultiProfileGetResponseWrapper WHERE personId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // personId is bound as a long into the only placeholder.
    _statement.bindLong(_argIndex, personId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfPersonId = CursorUtil.getColumnIndexOrThrow(_cursor, "personId");
      final int _cursorIndexOfOsId = CursorUtil.getColumnIndexOrThrow(_cursor, "osId");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final int _cursorIndexOfInstalled = CursorUtil.getColumnIndexOrThrow(_cursor, "installed");
      final int _cursorIndexOfInstalledOn = CursorUtil.getColumnIndexOrThrow(_cursor, "installedOn");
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
      // Presized from this person's row count.
      final List<ProvisioningMultiProfileGetResponseWrapper> _result = new ArrayList<ProvisioningMultiProfileGetResponseWrapper>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final ProvisioningMultiProfileGetResponseWrapper _item;
        final long _tmpPersonId;
        _tmpPersonId = _cursor.getLong(_cursorIndexOfPersonId);
        final long _tmpOsId;
        _tmpOsId = _cursor.getLong(_cursorIndexOfOsId);
        final ProvisioningGetResponse _tmpProvisioningGetResponse;
        // Rows of this person without a response come back with a null response.
        if (! (_cursor.isNull(_cursorIndexOfVersion) && _cursor.isNull(_cursorIndexOfCreated) && _cursor.isNull(_cursorIndexOfToken) && _cursor.isNull(_cursorIndexOfIssuer) && _cursor.isNull(_cursorIndexOfIssuerEmail) && _cursor.isNull(_cursorIndexOfNote) && _cursor.isNull(_cursorIndexOfApager) && _cursor.isNull(_cursorIndexOfV2) && _cursor.isNull(_cursorIndexOfProvisioningDbId) && _cursor.isNull(_cursorIndexOfFe2UserId) && _cursor.isNull(_cursorIndexOfSignature) && _cursor.isNull(_cursorIndexOfData))) {
          _tmpProvisioningGetResponse = new ProvisioningGetResponse();
          _tmpProvisioningGetResponse.setVersion(_cursor.getLong(_cursorIndexOfVersion));
          final Long _tmp;
          if (_cursor.isNull(_cursorIndexOfCreated)) {
            _tmp = null;
          } else {
            _tmp = _cursor.getLong(_cursorIndexOfCreated);
          }
          _tmpProvisioningGetResponse.setCreated(__dateConverter.fromTimestamp(_tmp));
          final String _tmp_2;
          if (_cursor.isNull(_cursorIndexOfToken)) {
            _tmp_2 = null;
          } else {
            _tmp_2 = _cursor.getString(_cursorIndexOfToken);
          }
          _tmpProvisioningGetResponse.setToken(_tmp_2);
          final String _tmp_3;
          if (_cursor.isNull(_cursorIndexOfIssuer)) {
            _tmp_3 = null;
          } else {
            _tmp_3 = _cursor.getString(_cursorIndexOfIssuer);
          }
          _tmpProvisioningGetResponse.setIssuer(_tmp_3);
          final String _tmp_4;
          if (_cursor.isNull(_cursorIndexOfIssuerEmail)) {
            _tmp_4 = null;
          } else {
            _tmp_4 = _cursor.getString(_cursorIndexOfIssuerEmail);
          }
          _tmpProvisioningGetResponse.setIssuerEmail(_tmp_4);
          final String _tmp_5;
          if (_cursor.isNull(_cursorIndexOfNote)) {
            _tmp_5 = null;
          } else {
            _tmp_5 = _cursor.getString(_cursorIndexOfNote);
          }
          _tmpProvisioningGetResponse.setNote(_tmp_5);
          final String _tmp_6;
          if (_cursor.isNull(_cursorIndexOfApager)) {
            _tmp_6 = null;
          } else {
            _tmp_6 = _cursor.getString(_cursorIndexOfApager);
          }
          _tmpProvisioningGetResponse.setApager(_tmp_6);
          final boolean _tmp_7;
          _tmp_7 = _cursor.getInt(_cursorIndexOfV2) != 0;
          _tmpProvisioningGetResponse.setV2(_tmp_7);
          final String _tmp_8;
          if (_cursor.isNull(_cursorIndexOfProvisioningDbId)) {
            _tmp_8 = null;
          } else {
            _tmp_8 = _cursor.getString(_cursorIndexOfProvisioningDbId);
          }
          _tmpProvisioningGetResponse.setProvisioningDbId(_tmp_8);
          final String _tmp_9;
          if (_cursor.isNull(_cursorIndexOfFe2UserId)) {
            _tmp_9 = null;
          } else {
            _tmp_9 = _cursor.getString(_cursorIndexOfFe2UserId);
          }
          _tmpProvisioningGetResponse.setFe2UserId(_tmp_9);
          final String _tmp_10;
          if (_cursor.isNull(_cursorIndexOfSignature)) {
            _tmp_10 = null;
          } else {
            _tmp_10 = _cursor.getString(_cursorIndexOfSignature);
          }
          _tmpProvisioningGetResponse.setSignature(_tmp_10);
          final String _tmp_11;
          if (_cursor.isNull(_cursorIndexOfData)) {
            _tmp_11 = null;
          } else {
            _tmp_11 = _cursor.getString(_cursorIndexOfData);
          }
          _tmpProvisioningGetResponse.setData(__provisioningDataConverter.fromJson(_tmp_11));
        } else {
          _tmpProvisioningGetResponse = null;
        }
        // personId from the row always equals the argument because of the WHERE clause.
        _item = new ProvisioningMultiProfileGetResponseWrapper(_tmpProvisioningGetResponse,_tmpPersonId,_tmpOsId);
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        _item.setId(_tmpId);
        final String _tmpType;
        if (_cursor.isNull(_cursorIndexOfType)) {
          _tmpType = null;
        } else {
          _tmpType = _cursor.getString(_cursorIndexOfType);
        }
        _item.setType(_tmpType);
        final boolean _tmpInstalled;
        final int _tmp_13;
        _tmp_13 = _cursor.getInt(_cursorIndexOfInstalled);
        _tmpInstalled = _tmp_13 != 0;
        _item.setInstalled(_tmpInstalled);
        final Long _tmp_14;
        if (_cursor.isNull(_cursorIndexOfInstalledOn)) {
          _tmp_14 = null;
        } else {
          _tmp_14 = _cursor.getLong(_cursorIndexOfInstalledOn);
        }
        _item.setInstalledOn(__dateConverter.fromTimestamp(_tmp_14));
        _result.add(_item);
      }
      // Empty when the person has no rows.
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Deferred form of getByPersonId: the query binds personId now and runs again on every
  // subscription, emitting a possibly empty list.
  @Override
  public Single<List<ProvisioningMultiProfileGetResponseWrapper>> getByPersonIdRx(
      final long personId) {
    final String _sql = "SELECT * FROM ProvisioningMultiProfileGetResponseWrapper WHERE personId = ?";
    // Acquired and bound here, then held until finalize, so the bound personId stays the same for
    // every subscription.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, personId);
    return RxRoom.createSingle(new Callable<List<ProvisioningMultiProfileGetResponseWrapper>>() {
      @Override
      public List<ProvisioningMultiProfileGetResponseWrapper> call() throws Exception {
        // Runs on the subscriber's thread without the suspending-transaction check that the
        // blocking readers make.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfPersonId = CursorUtil.getColumnIndexOrThrow(_cursor, "personId");
          final int _cursorIndexOfOsId = CursorUtil.getColumnIndexOrThrow(_cursor, "osId");
          final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
          final int _cursorIndexOfInstalled = CursorUtil.getColumnIndexOrThrow(_cursor, "installed");
          final int _cursorIndexOfInstalledOn = CursorUtil.getColumnIndexOrThrow(_cursor, "installedOn");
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
          final List<ProvisioningMultiProfileGetResponseWrapper> _result = new ArrayList<ProvisioningMultiProfileGetResponseWrapper>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final ProvisioningMultiProfileGetResponseWrapper _item;
            final long _tmpPersonId;
            _tmpPersonId = _cursor.getLong(_cursorIndexOfPersonId);
            final long _tmpOsId;
            _tmpOsId = _cursor.getLong(_cursorIndexOfOsId);
            final ProvisioningGetResponse _tmpProvisioningGetResponse;
            // The response is null only when all twelve embedded columns are NULL.
            if (! (_cursor.isNull(_cursorIndexOfVersion) && _cursor.isNull(_cursorIndexOfCreated) && _cursor.isNull(_cursorIndexOfToken) && _cursor.isNull(_cursorIndexOfIssuer) && _cursor.isNull(_cursorIndexOfIssuerEmail) && _cursor.isNull(_cursorIndexOfNote) && _cursor.isNull(_cursorIndexOfApager) && _cursor.isNull(_cursorIndexOfV2) && _cursor.isNull(_cursorIndexOfProvisioningDbId) && _cursor.isNull(_cursorIndexOfFe2UserId) && _cursor.isNull(_cursorIndexOfSignature) && _cursor.isNull(_cursorIndexOfData))) {
              _tmpProvisioningGetResponse = new ProvisioningGetResponse();
              _tmpProvisioningGetResponse.setVersion(_cursor.getLong(_cursorIndexOfVersion));
              final Long _tmp;
              if (_cursor.isNull(_cursorIndexOfCreated)) {
                _tmp = null;
              } else {
                _tmp = _cursor.getLong(_cursorIndexOfCreated);
              }
              _tmpProvisioningGetResponse.setCreated(__dateConverter.fromTimestamp(_tmp));
              final String _tmp_2;
              if (_cursor.isNull(_cursorIndexOfToken)) {
                _tmp_2 = null;
              } else {
                _tmp_2 = _cursor.getString(_cursorIndexOfToken);
              }
              _tmpProvisioningGetResponse.setToken(_tmp_2);
              final String _tmp_3;
              if (_cursor.isNull(_cursorIndexOfIssuer)) {
                _tmp_3 = null;
              } else {
                _tmp_3 = _cursor.getString(_cursorIndexOfIssuer);
              }
              _tmpProvisioningGetResponse.setIssuer(_tmp_3);
              final String _tmp_4;
              if (_cursor.isNull(_cursorIndexOfIssuerEmail)) {
                _tmp_4 = null;
              } else {
                _tmp_4 = _cursor.getString(_cursorIndexOfIssuerEmail);
              }
              _tmpProvisioningGetResponse.setIssuerEmail(_tmp_4);
              final String _tmp_5;
              if (_cursor.isNull(_cursorIndexOfNote)) {
                _tmp_5 = null;
              } else {
                _tmp_5 = _cursor.getString(_cursorIndexOfNote);
              }
              _tmpProvisioningGetResponse.setNote(_tmp_5);
              final String _tmp_6;
              if (_cursor.isNull(_cursorIndexOfApager)) {
                _tmp_6 = null;
              } else {
                _tmp_6 = _cursor.getString(_cursorIndexOfApager);
              }
              _tmpProvisioningGetResponse.setApager(_tmp_6);
              final boolean _tmp_7;
              _tmp_7 = _cursor.getInt(_cursorIndexOfV2) != 0;
              _tmpProvisioningGetResponse.setV2(_tmp_7);
              final String _tmp_8;
              if (_cursor.isNull(_cursorIndexOfProvisioningDbId)) {
                _tmp_8 = null;
              } else {
                _tmp_8 = _cursor.getString(_cursorIndexOfProvisioningDbId);
              }
              _tmpProvisioningGetResponse.setProvisioningDbId(_tmp_8);
              final String _tmp_9;
              if (_cursor.isNull(_cursorIndexOfFe2UserId)) {
                _tmp_9 = null;
              } else {
                _tmp_9 = _cursor.getString(_cursorIndexOfFe2UserId);
              }
              _tmpProvisioningGetResponse.setFe2UserId(_tmp_9);
              final String _tmp_10;
              if (_cursor.isNull(_cursorIndexOfSignature)) {
                _tmp_10 = null;
              } else {
                _tmp_10 = _cursor.getString(_cursorIndexOfSignature);
              }
              _tmpProvisioningGetResponse.setSignature(_tmp_10);
              final String _tmp_11;
              if (_cursor.isNull(_cursorIndexOfData)) {
                _tmp_11 = null;
              } else {
                _tmp_11 = _cursor.getString(_cursorIndexOfData);
              }
              _tmpProvisioningGetResponse.setData(__provisioningDataConverter.fromJson(_tmp_11));
            } else {
              _tmpProvisioningGetResponse = null;
            }
            // Each subscription produces new wrapper objects; nothing is shared between runs.
            _item = new ProvisioningMultiProfileGetResponseWrapper(_tmpProvisioningGetResponse,_tmpPersonId,_tmpOsId);
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            _item.setId(_tmpId);
            final String _tmpType;
            if (_cursor.isNull(_cursorIndexOfType)) {
              _tmpType = null;
            } else {
              _tmpType = _cursor.getString(_cursorIndexOfType);
            }
            _item.setType(_tmpType);
            final boolean _tmpInstalled;
            final int _tmp_13;
            _tmp_13 = _cursor.getInt(_cursorIndexOfInstalled);
            _tmpInstalled = _tmp_13 != 0;
            _item.setInstalled(_tmpInstalled);
            final Long _tmp_14;
            if (_cursor.isNull(_cursorIndexOfInstalledOn)) {
              _tmp_14 = null;
            } else {
              _tmp_14 = _cursor.getLong(_cursorIndexOfInstalledOn);
            }
            _item.setInstalledOn(__dateConverter.fromTimestamp(_tmp_14));
            _result.add(_item);
          }
          // An empty list is a successful emission, not an error.
          return _result;
        } finally {
          // Only the cursor is closed per run; the query stays bound for later subscriptions.
          _cursor.close();
        }
      }

      // Last and only release of the pooled query, triggered by garbage collection of the
      // callable.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Emits the first row for a nonzero personId, or fails with EmptyResultSetException when none
  // matches. The personId != 0 condition stops rows saved without a person from matching: calling
  // with 0 always fails, even when rows with personId 0 exist.
  @Override
  public Single<ProvisioningMultiProfileGetResponseWrapper> getByPersonIdIgnoreEmptyIdRx(
      final long personId) {
    // With a nonzero argument the extra condition changes nothing; it only matters when the
    // argument is 0.
    final String _sql = "SELECT * FROM ProvisioningMultiProfileGetResponseWrapper WHERE personId != 0 AND personId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // Bound once here; every subscription reuses this personId.
    _statement.bindLong(_argIndex, personId);
    return RxRoom.createSingle(new Callable<ProvisioningMultiProfileGetResponseWrapper>() {
      @Override
      public ProvisioningMultiProfileGetResponseWrapper call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfPersonId = CursorUtil.getColumnIndexOrThrow(_cursor, "personId");
          final int _cursorIndexOfOsId = CursorUtil.getColumnIndexOrThrow(_cursor, "osId");
          final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
          final int _cursorIndexOfInstalled = CursorUtil.getColumnIndexOrThrow(_cursor, "installed");
          final int _cursorIndexOfInstalledOn = CursorUtil.getColumnIndexOrThrow(_cursor, "installedOn");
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
          final ProvisioningMultiProfileGetResponseWrapper _result;
          // Only the first matching row is used. A person with several rows gets whichever one
          // SQLite returns first, since there is no ORDER BY.
          if(_cursor.moveToFirst()) {
            final long _tmpPersonId;
            _tmpPersonId = _cursor.getLong(_cursorIndexOfPersonId);
            final long _tmpOsId;
            _tmpOsId = _cursor.getLong(_cursorIndexOfOsId);
            final ProvisioningGetResponse _tmpProvisioningGetResponse;
            // Same all-NULL test as the other readers decides whether the emitted wrapper carries
            // a response.
            if (! (_cursor.isNull(_cursorIndexOfVersion) && _cursor.isNull(_cursorIndexOfCreated) && _cursor.isNull(_cursorIndexOfToken) && _cursor.isNull(_cursorIndexOfIssuer) && _cursor.isNull(_cursorIndexOfIssuerEmail) && _cursor.isNull(_cursorIndexOfNote) && _cursor.isNull(_cursorIndexOfApager) && _cursor.isNull(_cursorIndexOfV2) && _cursor.isNull(_cursorIndexOfProvisioningDbId) && _cursor.isNull(_cursorIndexOfFe2UserId) && _cursor.isNull(_cursorIndexOfSignature) && _cursor.isNull(_cursorIndexOfData))) {
              _tmpProvisioningGetResponse = new ProvisioningGetResponse();
              _tmpProvisioningGetResponse.setVersion(_cursor.getLong(_cursorIndexOfVersion));
              final Long _tmp;
              if (_cursor.isNull(_cursorIndexOfCreated)) {
                _tmp = null;
              } else {
                _tmp = _cursor.getLong(_cursorIndexOfCreated);
              }
              _tmpProvisioningGetResponse.setCreated(__dateConverter.fromTimestamp(_tmp));
              final String _tmp_2;
              if (_cursor.isNull(_cursorIndexOfToken)) {
                _tmp_2 = null;
              } else {
                _tmp_2 = _cursor.getString(_cursorIndexOfToken);
              }
              _tmpProvisioningGetResponse.setToken(_tmp_2);
              final String _tmp_3;
              if (_cursor.isNull(_cursorIndexOfIssuer)) {
                _tmp_3 = null;
              } else {
                _tmp_3 = _cursor.getString(_cursorIndexOfIssuer);
              }
              _tmpProvisioningGetResponse.setIssuer(_tmp_3);
              final String _tmp_4;
              if (_cursor.isNull(_cursorIndexOfIssuerEmail)) {
                _tmp_4 = null;
              } else {
                _tmp_4 = _cursor.getString(_cursorIndexOfIssuerEmail);
              }
              _tmpProvisioningGetResponse.setIssuerEmail(_tmp_4);
              final String _tmp_5;
              if (_cursor.isNull(_cursorIndexOfNote)) {
                _tmp_5 = null;
              } else {
                _tmp_5 = _cursor.getString(_cursorIndexOfNote);
              }
              _tmpProvisioningGetResponse.setNote(_tmp_5);
              final String _tmp_6;
              if (_cursor.isNull(_cursorIndexOfApager)) {
                _tmp_6 = null;
              } else {
                _tmp_6 = _cursor.getString(_cursorIndexOfApager);
              }
              _tmpProvisioningGetResponse.setApager(_tmp_6);
              final boolean _tmp_7;
              _tmp_7 = _cursor.getInt(_cursorIndexOfV2) != 0;
              _tmpProvisioningGetResponse.setV2(_tmp_7);
              final String _tmp_8;
              if (_cursor.isNull(_cursorIndexOfProvisioningDbId)) {
                _tmp_8 = null;
              } else {
                _tmp_8 = _cursor.getString(_cursorIndexOfProvisioningDbId);
              }
              _tmpProvisioningGetResponse.setProvisioningDbId(_tmp_8);
              final String _tmp_9;
              if (_cursor.isNull(_cursorIndexOfFe2UserId)) {
                _tmp_9 = null;
              } else {
                _tmp_9 = _cursor.getString(_cursorIndexOfFe2UserId);
              }
              _tmpProvisioningGetResponse.setFe2UserId(_tmp_9);
              final String _tmp_10;
              if (_cursor.isNull(_cursorIndexOfSignature)) {
                _tmp_10 = null;
              } else {
                _tmp_10 = _cursor.getString(_cursorIndexOfSignature);
              }
              _tmpProvisioningGetResponse.setSignature(_tmp_10);
              final String _tmp_11;
              if (_cursor.isNull(_cursorIndexOfData)) {
                _tmp_11 = null;
              } else {
                _tmp_11 = _cursor.getString(_cursorIndexOfData);
              }
              _tmpProvisioningGetResponse.setData(__provisioningDataConverter.fromJson(_tmp_11));
            } else {
              _tmpProvisioningGetResponse = null;
            }
            // The single result is built exactly like a list element in the other readers.
            _result = new ProvisioningMultiProfileGetResponseWrapper(_tmpProvisioningGetResponse,_tmpPersonId,_tmpOsId);
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            _result.setId(_tmpId);
            final String _tmpType;
            if (_cursor.isNull(_cursorIndexOfType)) {
              _tmpType = null;
            } else {
              _tmpType = _cursor.getString(_cursorIndexOfType);
            }
            _result.setType(_tmpType);
            final boolean _tmpInstalled;
            final int _tmp_13;
            _tmp_13 = _cursor.getInt(_cursorIndexOfInstalled);
            _tmpInstalled = _tmp_13 != 0;
            _result.setInstalled(_tmpInstalled);
            final Long _tmp_14;
            if (_cursor.isNull(_cursorIndexOfInstalledOn)) {
              _tmp_14 = null;
            } else {
              _tmp_14 = _cursor.getLong(_cursorIndexOfInstalledOn);
            }
            _result.setInstalledOn(__dateConverter.fromTimestamp(_tmp_14));
          } else {
            // No row leaves the result null, which is turned into an error just below.
            _result = null;
          }
          // A Single cannot emit null, so a missing row becomes an EmptyResultSetException whose
          // message ends with the SQL text; subscribers receive it through onError.
          if (_result == null) {
            throw new EmptyResultSetException("Query returned empty result set: " + _statement.getSql());
          }
          return _result;
        } finally {
          // The cursor is closed whether a row was emitted or the exception was thrown.
          _cursor.close();
        }
      }

      // Releases the pooled query when the callable is collected; until then it stays bound to the
      // personId.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Deferred form of getAllPrimaryInstalled: installed rows of type 'primary', queried again on
  // every subscription and emitted as a possibly empty list.
  @Override
  public Single<List<ProvisioningMultiProfileGetResponseWrapper>> getAllPrimaryInstalledRx() {
    final String _sql = "Select * from ProvisioningMultiProfileGetResponseWrapper WHERE type = 'primary' AND installed = 1";
    // No placeholders; the type and installed filters are both fixed in the SQL.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return RxRoom.createSingle(new Callable<List<ProvisioningMultiProfileGetResponseWrapper>>() {
      @Override
      public List<ProvisioningMultiProfileGetResponseWrapper> call() throws Exception {
        // Runs when subscribed, on the subscriber's scheduler, without the suspending-transaction
        // check.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfPersonId = CursorUtil.getColumnIndexOrThrow(_cursor, "personId");
          final int _cursorIndexOfOsId = CursorUtil.getColumnIndexOrThrow(_cursor, "osId");
          final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
          final int _cursorIndexOfInstalled = CursorUtil.getColumnIndexOrThrow(_cursor, "installed");
          final int _cursorIndexOfInstalledOn = CursorUtil.getColumnIndexOrThrow(_cursor, "installedOn");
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
          final List<ProvisioningMultiProfileGetResponseWrapper> _result = new ArrayList<ProvisioningMultiProfileGetResponseWrapper>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final ProvisioningMultiProfileGetResponseWrapper _item;
            final long _tmpPersonId;
            _tmpPersonId = _cursor.getLong(_cursorIndexOfPersonId);
            final long _tmpOsId;
            _tmpOsId = _cursor.getLong(_cursorIndexOfOsId);
            final ProvisioningGetResponse _tmpProvisioningGetResponse;
            // A primary installed row without a response still comes back, holding a null
            // response.
            if (! (_cursor.isNull(_cursorIndexOfVersion) && _cursor.isNull(_cursorIndexOfCreated) && _cursor.isNull(_cursorIndexOfToken) && _cursor.isNull(_cursorIndexOfIssuer) && _cursor.isNull(_cursorIndexOfIssuerEmail) && _cursor.isNull(_cursorIndexOfNote) && _cursor.isNull(_cursorIndexOfApager) && _cursor.isNull(_cursorIndexOfV2) && _cursor.isNull(_cursorIndexOfProvisioningDbId) && _cursor.isNull(_cursorIndexOfFe2UserId) && _cursor.isNull(_cursorIndexOfSignature) && _cursor.isNull(_cursorIndexOfData))) {
              _tmpProvisioningGetResponse = new ProvisioningGetResponse();
              _tmpProvisioningGetResponse.setVersion(_cursor.getLong(_cursorIndexOfVersion));
              final Long _tmp;
              if (_cursor.isNull(_cursorIndexOfCreated)) {
                _tmp = null;
              } else {
                _tmp = _cursor.getLong(_cursorIndexOfCreated);
              }
              _tmpProvisioningGetResponse.setCreated(__dateConverter.fromTimestamp(_tmp));
              final String _tmp_2;
              if (_cursor.isNull(_cursorIndexOfToken)) {
                _tmp_2 = null;
              } else {
                _tmp_2 = _cursor.getString(_cursorIndexOfToken);
              }
              _tmpProvisioningGetResponse.setToken(_tmp_2);
              final String _tmp_3;
              if (_cursor.isNull(_cursorIndexOfIssuer)) {
                _tmp_3 = null;
              } else {
                _tmp_3 = _cursor.getString(_cursorIndexOfIssuer);
              }
              _tmpProvisioningGetResponse.setIssuer(_tmp_3);
              final String _tmp_4;
              if (_cursor.isNull(_cursorIndexOfIssuerEmail)) {
                _tmp_4 = null;
              } else {
                _tmp_4 = _cursor.getString(_cursorIndexOfIssuerEmail);
              }
              _tmpProvisioningGetResponse.setIssuerEmail(_tmp_4);
              final String _tmp_5;
              if (_cursor.isNull(_cursorIndexOfNote)) {
                _tmp_5 = null;
              } else {
                _tmp_5 = _cursor.getString(_cursorIndexOfNote);
              }
              _tmpProvisioningGetResponse.setNote(_tmp_5);
              final String _tmp_6;
              if (_cursor.isNull(_cursorIndexOfApager)) {
                _tmp_6 = null;
              } else {
                _tmp_6 = _cursor.getString(_cursorIndexOfApager);
              }
              _tmpProvisioningGetResponse.setApager(_tmp_6);
              final boolean _tmp_7;
              _tmp_7 = _cursor.getInt(_cursorIndexOfV2) != 0;
              _tmpProvisioningGetResponse.setV2(_tmp_7);
              final String _tmp_8;
              if (_cursor.isNull(_cursorIndexOfProvisioningDbId)) {
                _tmp_8 = null;
              } else {
                _tmp_8 = _cursor.getString(_cursorIndexOfProvisioningDbId);
              }
              _tmpProvisioningGetResponse.setProvisioningDbId(_tmp_8);
              final String _tmp_9;
              if (_cursor.isNull(_cursorIndexOfFe2UserId)) {
                _tmp_9 = null;
              } else {
                _tmp_9 = _cursor.getString(_cursorIndexOfFe2UserId);
              }
              _tmpProvisioningGetResponse.setFe2UserId(_tmp_9);
              final String _tmp_10;
              if (_cursor.isNull(_cursorIndexOfSignature)) {
                _tmp_10 = null;
              } else {
                _tmp_10 = _cursor.getString(_cursorIndexOfSignature);
              }
              _tmpProvisioningGetResponse.setSignature(_tmp_10);
              final String _tmp_11;
              if (_cursor.isNull(_cursorIndexOfData)) {
                _tmp_11 = null;
              } else {
                _tmp_11 = _cursor.getString(_cursorIndexOfData);
              }
              _tmpProvisioningGetResponse.setData(__provisioningDataConverter.fromJson(_tmp_11));
            } else {
              _tmpProvisioningGetResponse = null;
            }
            // Every element has type 'primary' and installed true, because of the WHERE clause.
            _item = new ProvisioningMultiProfileGetResponseWrapper(_tmpProvisioningGetResponse,_tmpPersonId,_tmpOsId);
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            _item.setId(_tmpId);
            final String _tmpType;
            if (_cursor.isNull(_cursorIndexOfType)) {
              _tmpType = null;
            } else {
              _tmpType = _cursor.getString(_cursorIndexOfType);
            }
            _item.setType(_tmpType);
            final boolean _tmpInstalled;
            final int _tmp_13;
            _tmp_13 = _cursor.getInt(_cursorIndexOfInstalled);
            _tmpInstalled = _tmp_13 != 0;
            _item.setInstalled(_tmpInstalled);
            final Long _tmp_14;
            if (_cursor.isNull(_cursorIndexOfInstalledOn)) {
              _tmp_14 = null;
            } else {
              _tmp_14 = _cursor.getLong(_cursorIndexOfInstalledOn);
            }
            _item.setInstalledOn(__dateConverter.fromTimestamp(_tmp_14));
            _result.add(_item);
          }
          // An empty list is emitted when no primary row is installed.
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // As in the other Rx readers, the pooled query is released only when the callable is
      // garbage-collected.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Blocking form of getAllPrimaryInstalledRx with identical SQL and mapping; it runs at once on
  // the calling thread.
  @Override
  public List<ProvisioningMultiProfileGetResponseWrapper> getAllPrimaryInstalled() {
    final String _sql = "Select * from ProvisioningMultiProfileGetResponseWrapper WHERE type = 'primary' AND installed = 1";
    // Acquired with zero arguments and released in finally, unlike the Rx form, which holds the
    // query until finalize.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    // Blocking query guarded by the suspending-transaction check on the line above.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfPersonId = CursorUtil.getColumnIndexOrThrow(_cursor, "personId");
      final int _cursorIndexOfOsId = CursorUtil.getColumnIndexOrThrow(_cursor, "osId");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final int _cursorIndexOfInstalled = CursorUtil.getColumnIndexOrThrow(_cursor, "installed");
      final int _cursorIndexOfInstalledOn = CursorUtil.getColumnIndexOrThrow(_cursor, "installedOn");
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
      final List<ProvisioningMultiProfileGetResponseWrapper> _result = new ArrayList<ProvisioningMultiProfileGetResponseWrapper>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final ProvisioningMultiProfileGetResponseWrapper _item;
        final long _tmpPersonId;
        _tmpPersonId = _cursor.getLong(_cursorIndexOfPersonId);
        final long _tmpOsId;
        _tmpOsId = _cursor.getLong(_cursorIndexOfOsId);
        final ProvisioningGetResponse _tmpProvisioningGetResponse;
        // Same twelve-column NULL test, so both forms of this query return the same response or
        // null for a given row.
        if (! (_cursor.isNull(_cursorIndexOfVersion) && _cursor.isNull(_cursorIndexOfCreated) && _cursor.isNull(_cursorIndexOfToken) && _cursor.isNull(_cursorIndexOfIssuer) && _cursor.isNull(_cursorIndexOfIssuerEmail) && _cursor.isNull(_cursorIndexOfNote) && _cursor.isNull(_cursorIndexOfApager) && _cursor.isNull(_cursorIndexOfV2) && _cursor.isNull(_cursorIndexOfProvisioningDbId) && _cursor.isNull(_cursorIndexOfFe2UserId) && _cursor.isNull(_cursorIndexOfSignature) && _cursor.isNull(_cursorIndexOfData))) {
          _tmpProvisioningGetResponse = new ProvisioningGetResponse();
          _tmpProvisioningGetResponse.setVersion(_cursor.getLong(_cursorIndexOfVersion));
          final Long _tmp;
          if (_cursor.isNull(_cursorIndexOfCreated)) {
            _tmp = null;
          } else {
            _tmp = _cursor.getLong(_cursorIndexOfCreated);
          }
          _tmpProvisioningGetResponse.setCreated(__dateConverter.fromTimestamp(_tmp));
          final String _tmp_2;
          if (_cursor.isNull(_cursorIndexOfToken)) {
            _tmp_2 = null;
          } else {
            _tmp_2 = _cursor.getString(_cursorIndexOfToken);
          }
          _tmpProvisioningGetResponse.setToken(_tmp_2);
          final String _tmp_3;
          if (_cursor.isNull(_cursorIndexOfIssuer)) {
            _tmp_3 = null;
          } else {
            _tmp_3 = _cursor.getString(_cursorIndexOfIssuer);
          }
          _tmpProvisioningGetResponse.setIssuer(_tmp_3);
          final String _tmp_4;
          if (_cursor.isNull(_cursorIndexOfIssuerEmail)) {
            _tmp_4 = null;
          } else {
            _tmp_4 = _cursor.getString(_cursorIndexOfIssuerEmail);
          }
          _tmpProvisioningGetResponse.setIssuerEmail(_tmp_4);
          final String _tmp_5;
          if (_cursor.isNull(_cursorIndexOfNote)) {
            _tmp_5 = null;
          } else {
            _tmp_5 = _cursor.getString(_cursorIndexOfNote);
          }
          _tmpProvisioningGetResponse.setNote(_tmp_5);
          final String _tmp_6;
          if (_cursor.isNull(_cursorIndexOfApager)) {
            _tmp_6 = null;
          } else {
            _tmp_6 = _cursor.getString(_cursorIndexOfApager);
          }
          _tmpProvisioningGetResponse.setApager(_tmp_6);
          final boolean _tmp_7;
          _tmp_7 = _cursor.getInt(_cursorIndexOfV2) != 0;
          _tmpProvisioningGetResponse.setV2(_tmp_7);
          final String _tmp_8;
          if (_cursor.isNull(_cursorIndexOfProvisioningDbId)) {
            _tmp_8 = null;
          } else {
            _tmp_8 = _cursor.getString(_cursorIndexOfProvisioningDbId);
          }
          _tmpProvisioningGetResponse.setProvisioningDbId(_tmp_8);
          final String _tmp_9;
          if (_cursor.isNull(_cursorIndexOfFe2UserId)) {
            _tmp_9 = null;
          } else {
            _tmp_9 = _cursor.getString(_cursorIndexOfFe2UserId);
          }
          _tmpProvisioningGetResponse.setFe2UserId(_tmp_9);
          final String _tmp_10;
          if (_cursor.isNull(_cursorIndexOfSignature)) {
            _tmp_10 = null;
          } else {
            _tmp_10 = _cursor.getString(_cursorIndexOfSignature);
          }
          _tmpProvisioningGetResponse.setSignature(_tmp_10);
          final String _tmp_11;
          if (_cursor.isNull(_cursorIndexOfData)) {
            _tmp_11 = null;
          } else {
            _tmp_11 = _cursor.getString(_cursorIndexOfData);
          }
          _tmpProvisioningGetResponse.setData(__provisioningDataConverter.fromJson(_tmp_11));
        } else {
          _tmpProvisioningGetResponse = null;
        }
        // Constructor and setters in the same order as in every other reader.
        _item = new ProvisioningMultiProfileGetResponseWrapper(_tmpProvisioningGetResponse,_tmpPersonId,_tmpOsId);
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        _item.setId(_tmpId);
        final String _tmpType;
        if (_cursor.isNull(_cursorIndexOfType)) {
          _tmpType = null;
        } else {
          _tmpType = _cursor.getString(_cursorIndexOfType);
        }
        _item.setType(_tmpType);
        final boolean _tmpInstalled;
        final int _tmp_13;
        _tmp_13 = _cursor.getInt(_cursorIndexOfInstalled);
        _tmpInstalled = _tmp_13 != 0;
        _item.setInstalled(_tmpInstalled);
        final Long _tmp_14;
        if (_cursor.isNull(_cursorIndexOfInstalledOn)) {
          _tmp_14 = null;
        } else {
          _tmp_14 = _cursor.getLong(_cursorIndexOfInstalledOn);
        }
        _item.setInstalledOn(__dateConverter.fromTimestamp(_tmp_14));
        _result.add(_item);
      }
      // Empty, never null, when nothing matches.
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Reports that no converters have to be supplied from outside; the two converters this class
  // uses are created by the class itself.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
