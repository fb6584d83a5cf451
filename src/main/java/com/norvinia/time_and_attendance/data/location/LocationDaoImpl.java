/*
 * Writes and reads tracked location rows in the SQLite `Location` table through Room, converting
 * between TrackedLocation objects and fourteen columns. The constructor builds statement adapters
 * once against the given RoomDatabase, and the public methods reuse them. insert runs the
 * insertion adapter inside a transaction, while the two query methods bind an employee id, walk a
 * cursor and rebuild each entity column by column. The Boolean sync flag is written as 1, 0 or
 * NULL and read back with any non-zero value as true, which is what lets findByEmployeeId pick out
 * rows still flagged 0. Both query methods close their cursor and release their pooled statement
 * in a finally block.
 */
package com.norvinia.time_and_attendance.data.location;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

public final class LocationDaoImpl implements LocationDao {
  /**
   * Shared by every method: transactions for insert and the cursors for both queries are opened on
   * this database.
   */
  private final RoomDatabase __db;

  /**
   * Holds the INSERT statement text and the binding of one TrackedLocation onto its fourteen
   * placeholders; insert calls it once per entity.
   */
  private final EntityInsertionAdapter<TrackedLocation> __insertionAdapterOfLocation;

  private final EntityDeletionOrUpdateAdapter<TrackedLocation> __deletionAdapterOfLocation;

  private final SharedSQLiteStatement __preparedStmtOfDeleteSyncedByEmployeeId;

  private final SharedSQLiteStatement __preparedStmtOfDeleteByUuid;

  public LocationDaoImpl(RoomDatabase db) {
    this.__db = db;
    // INSERT OR REPLACE means a row that breaks a uniqueness constraint, such as a repeated key,
    // is removed and the new values are written in its place instead of the insert failing.
    this.__insertionAdapterOfLocation = new EntityInsertionAdapter<TrackedLocation>(db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `Location`(`uuid`,`company_employee_id`,`company_id`,`latitude`,`longitude`,`time_stamp`,`timezone`,`device`,`accuracy`,`sync_bln`,`punch_uuid`,`punch_type`,`original_punch_uuid`,`original_punch_type`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, TrackedLocation value) {
        // Placeholders 1 to 14 follow the column list of the INSERT text in order; each null field
        // is bound as SQL NULL so the column is stored empty rather than as 0 or an empty string.
        if (value.uuid == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.uuid);
        }
        if (value.companyEmployeeId == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.companyEmployeeId);
        }
        if (value.companyId == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindLong(3, value.companyId);
        }
        if (value.latitude == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindDouble(4, value.latitude);
        }
        if (value.longitude == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindDouble(5, value.longitude);
        }
        if (value.timeStamp == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindLong(6, value.timeStamp);
        }
        if (value.timezone == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.timezone);
        }
        if (value.device == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.device);
        }
        if (value.accuracy == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindDouble(9, value.accuracy);
        }
        // sync flag is stored as 0/1
        final Integer _tmp;
        // A null flag stays NULL in the column instead of becoming 0, so findByEmployeeId's
        // `sync_bln = 0` filter will not match that row.
        if (value.syncBln == null) {
          _tmp = null;
        } else {
          _tmp = value.syncBln ? 1 : 0;
        }
        if (_tmp == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindLong(10, _tmp);
        }
        if (value.punchUuid == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.punchUuid);
        }
        if (value.punchType == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.punchType);
        }
        if (value.originalPunchUuid == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindString(13, value.originalPunchUuid);
        }
        if (value.originalPunchType == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindString(14, value.originalPunchType);
        }
      }
    };
    this.__deletionAdapterOfLocation = new EntityDeletionOrUpdateAdapter<TrackedLocation>(db) {
      @Override
      public String createQuery() {
        return "UPDATE OR REPLACE `Location` SET `uuid` = ?,`company_employee_id` = ?,`company_id` = ?,`latitude` = ?,`longitude` = ?,`time_stamp` = ?,`timezone` = ?,`device` = ?,`accuracy` = ?,`sync_bln` = ?,`punch_uuid` = ?,`punch_type` = ?,`original_punch_uuid` = ?,`original_punch_type` = ? WHERE `uuid` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, TrackedLocation value) {
        // Positions 1 to 14 are bound exactly as in the insertion adapter, so both adapters map
        // each entity field to the same column.
        if (value.uuid == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.uuid);
        }
        if (value.companyEmployeeId == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.companyEmployeeId);
        }
        if (value.companyId == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindLong(3, value.companyId);
        }
        if (value.latitude == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindDouble(4, value.latitude);
        }
        if (value.longitude == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindDouble(5, value.longitude);
        }
        if (value.timeStamp == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindLong(6, value.timeStamp);
        }
        if (value.timezone == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.timezone);
        }
        if (value.device == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.device);
        }
        if (value.accuracy == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindDouble(9, value.accuracy);
        }
        // sync flag is stored as 0/1
        final Integer _tmp;
        if (value.syncBln == null) {
          _tmp = null;
        } else {
          _tmp = value.syncBln ? 1 : 0;
        }
        if (_tmp == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindLong(10, _tmp);
        }
        if (value.punchUuid == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.punchUuid);
        }
        if (value.punchType == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.punchType);
        }
        if (value.originalPunchUuid == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindString(13, value.originalPunchUuid);
        }
        if (value.originalPunchType == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindString(14, value.originalPunchType);
        }
        // uuid again for the WHERE clause
        if (value.uuid == null) {
          stmt.bindNull(15);
        } else {
          stmt.bindString(15, value.uuid);
        }
      }
    };
    this.__preparedStmtOfDeleteSyncedByEmployeeId = new SharedSQLiteStatement(db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM location WHERE company_employee_id = ? AND sync_bln = 1";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteByUuid = new SharedSQLiteStatement(db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM location WHERE uuid = ?";
        return _query;
      }
    };
  }

  @Override
  public long insert(final TrackedLocation location) {
    // If binding or the insert throws, endTransaction runs without setTransactionSuccessful having
    // been called, so the write is rolled back rather than committed.
    __db.beginTransaction();
    try {
      // The value returned is the SQLite row id of the row just written; when REPLACE removed an
      // older row, this is the id of the new one.
      long _result = __insertionAdapterOfLocation.insertAndReturnId(location);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final TrackedLocation location) {
    __db.beginTransaction();
    try {
      __deletionAdapterOfLocation.handle(location);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Returns every row for the given employee id, synced or not, newest time_stamp first; rows with
   * a NULL time_stamp sort last here because SQLite ranks NULL below every value.
   */
  @Override
  public List<TrackedLocation> findByPunchUuid(final String companyEmployeeId) {
    final String _sql = "SELECT * FROM location WHERE company_employee_id = ? ORDER BY time_stamp DESC";
    // Takes a query object from Room's pool sized for one argument; it must be released in the
    // finally block below so the pool gets it back.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // Binding NULL turns the filter into `company_employee_id = NULL`, which SQL never evaluates
    // as true, so a null id yields an empty list rather than an exception.
    if (companyEmployeeId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, companyEmployeeId);
    }
    // Runs outside any transaction; the cursor is read lazily while the loop below moves through
    // it.
    final Cursor _cursor = __db.query(_statement);
    try {
      // Column positions are resolved once before the loop; getColumnIndexOrThrow throws if the
      // table lacks one of these columns, so a renamed column fails here rather than silently
      // reading the wrong data.
      final int _cursorIndexOfUuid = _cursor.getColumnIndexOrThrow("uuid");
      final int _cursorIndexOfCompanyEmployeeId = _cursor.getColumnIndexOrThrow("company_employee_id");
      final int _cursorIndexOfCompanyId = _cursor.getColumnIndexOrThrow("company_id");
      final int _cursorIndexOfLatitude = _cursor.getColumnIndexOrThrow("latitude");
      final int _cursorIndexOfLongitude = _cursor.getColumnIndexOrThrow("longitude");
      final int _cursorIndexOfTimeStamp = _cursor.getColumnIndexOrThrow("time_stamp");
      final int _cursorIndexOfTimezone = _cursor.getColumnIndexOrThrow("timezone");
      final int _cursorIndexOfDevice = _cursor.getColumnIndexOrThrow("device");
      final int _cursorIndexOfAccuracy = _cursor.getColumnIndexOrThrow("accuracy");
      final int _cursorIndexOfSyncBln = _cursor.getColumnIndexOrThrow("sync_bln");
      final int _cursorIndexOfPunchUuid = _cursor.getColumnIndexOrThrow("punch_uuid");
      final int _cursorIndexOfPunchType = _cursor.getColumnIndexOrThrow("punch_type");
      final int _cursorIndexOfOriginalPunchUuid = _cursor.getColumnIndexOrThrow("original_punch_uuid");
      final int _cursorIndexOfOriginalPunchType = _cursor.getColumnIndexOrThrow("original_punch_type");
      // Sizing the list to the cursor's row count avoids regrowth while it is filled.
      final List<TrackedLocation> _result = new ArrayList<TrackedLocation>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final TrackedLocation _item;
        final String _tmpUuid;
        // getString already returns null for a NULL column, so the text fields need no isNull
        // check.
        _tmpUuid = _cursor.getString(_cursorIndexOfUuid);
        final String _tmpCompanyEmployeeId;
        _tmpCompanyEmployeeId = _cursor.getString(_cursorIndexOfCompanyEmployeeId);
        final Integer _tmpCompanyId;
        // getInt would return 0 for a NULL column, so isNull is checked first to keep a missing
        // value distinct from a real 0; the same applies to the numeric fields below.
        if (_cursor.isNull(_cursorIndexOfCompanyId)) {
          _tmpCompanyId = null;
        } else {
          _tmpCompanyId = _cursor.getInt(_cursorIndexOfCompanyId);
        }
        final Double _tmpLatitude;
        if (_cursor.isNull(_cursorIndexOfLatitude)) {
          _tmpLatitude = null;
        } else {
          _tmpLatitude = _cursor.getDouble(_cursorIndexOfLatitude);
        }
        final Double _tmpLongitude;
        if (_cursor.isNull(_cursorIndexOfLongitude)) {
          _tmpLongitude = null;
        } else {
          _tmpLongitude = _cursor.getDouble(_cursorIndexOfLongitude);
        }
        final Long _tmpTimeStamp;
        if (_cursor.isNull(_cursorIndexOfTimeStamp)) {
          _tmpTimeStamp = null;
        } else {
          _tmpTimeStamp = _cursor.getLong(_cursorIndexOfTimeStamp);
        }
        final String _tmpTimezone;
        _tmpTimezone = _cursor.getString(_cursorIndexOfTimezone);
        final String _tmpDevice;
        _tmpDevice = _cursor.getString(_cursorIndexOfDevice);
        final Float _tmpAccuracy;
        // Accuracy is bound as a double on write but read back through getFloat, so the entity
        // receives a Float.
        if (_cursor.isNull(_cursorIndexOfAccuracy)) {
          _tmpAccuracy = null;
        } else {
          _tmpAccuracy = _cursor.getFloat(_cursorIndexOfAccuracy);
        }
        final Boolean _tmpSyncBln;
        final Integer _tmp;
        if (_cursor.isNull(_cursorIndexOfSyncBln)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getInt(_cursorIndexOfSyncBln);
        }
        // Example: stored 1 gives true, 0 gives false, NULL gives null, and any other non-zero
        // value such as 2 also gives true.
        _tmpSyncBln = _tmp == null ? null : _tmp != 0;
        final String _tmpPunchUuid;
        _tmpPunchUuid = _cursor.getString(_cursorIndexOfPunchUuid);
        final String _tmpPunchType;
        _tmpPunchType = _cursor.getString(_cursorIndexOfPunchType);
        final String _tmpOriginalPunchUuid;
        _tmpOriginalPunchUuid = _cursor.getString(_cursorIndexOfOriginalPunchUuid);
        final String _tmpOriginalPunchType;
        _tmpOriginalPunchType = _cursor.getString(_cursorIndexOfOriginalPunchType);
        // Arguments follow the constructor's parameter order, which matches the column order used
        // by the insertion adapter.
        _item = new TrackedLocation(_tmpUuid,_tmpCompanyEmployeeId,_tmpCompanyId,_tmpLatitude,_tmpLongitude,_tmpTimeStamp,_tmpTimezone,_tmpDevice,_tmpAccuracy,_tmpSyncBln,_tmpPunchUuid,_tmpPunchType,_tmpOriginalPunchUuid,_tmpOriginalPunchType);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed before the statement goes back to the pool, and both happen even when
      // mapping a row throws.
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Returns only the employee's rows flagged 0 in sync_bln, oldest time_stamp first, so callers
   * receive them in the order they were recorded.
   */
  @Override
  public List<TrackedLocation> findByEmployeeId(final String companyEmployeeId) {
    // Rows whose sync_bln is NULL are excluded as well as those flagged 1, since NULL never equals
    // 0; with ASC, any NULL time_stamp rows come first.
    final String _sql = "SELECT * FROM location WHERE company_employee_id = ? AND sync_bln = 0 ORDER BY time_stamp ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // As in findByPunchUuid, a null id binds NULL and the query returns an empty list.
    if (companyEmployeeId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, companyEmployeeId);
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      // The mapping below is the same column-by-column conversion used in findByPunchUuid; a
      // change to the table's columns has to be made in both methods.
      final int _cursorIndexOfUuid = _cursor.getColumnIndexOrThrow("uuid");
      final int _cursorIndexOfCompanyEmployeeId = _cursor.getColumnIndexOrThrow("company_employee_id");
      final int _cursorIndexOfCompanyId = _cursor.getColumnIndexOrThrow("company_id");
      final int _cursorIndexOfLatitude = _cursor.getColumnIndexOrThrow("latitude");
      final int _cursorIndexOfLongitude = _cursor.getColumnIndexOrThrow("longitude");
      final int _cursorIndexOfTimeStamp = _cursor.getColumnIndexOrThrow("time_stamp");
      final int _cursorIndexOfTimezone = _cursor.getColumnIndexOrThrow("timezone");
      final int _cursorIndexOfDevice = _cursor.getColumnIndexOrThrow("device");
      final int _cursorIndexOfAccuracy = _cursor.getColumnIndexOrThrow("accuracy");
      final int _cursorIndexOfSyncBln = _cursor.getColumnIndexOrThrow("sync_bln");
      final int _cursorIndexOfPunchUuid = _cursor.getColumnIndexOrThrow("punch_uuid");
      final int _cursorIndexOfPunchType = _cursor.getColumnIndexOrThrow("punch_type");
      final int _cursorIndexOfOriginalPunchUuid = _cursor.getColumnIndexOrThrow("original_punch_uuid");
      final int _cursorIndexOfOriginalPunchType = _cursor.getColumnIndexOrThrow("original_punch_type");
      final List<TrackedLocation> _result = new ArrayList<TrackedLocation>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final TrackedLocation _item;
        final String _tmpUuid;
        _tmpUuid = _cursor.getString(_cursorIndexOfUuid);
        final String _tmpCompanyEmployeeId;
        _tmpCompanyEmployeeId = _cursor.getString(_cursorIndexOfCompanyEmployeeId);
        final Integer _tmpCompanyId;
        if (_cursor.isNull(_cursorIndexOfCompanyId)) {
          _tmpCompanyId = null;
        } else {
          _tmpCompanyId = _cursor.getInt(_cursorIndexOfCompanyId);
        }
        final Double _tmpLatitude;
        if (_cursor.isNull(_cursorIndexOfLatitude)) {
          _tmpLatitude = null;
        } else {
          _tmpLatitude = _cursor.getDouble(_cursorIndexOfLatitude);
        }
        final Double _tmpLongitude;
        if (_cursor.isNull(_cursorIndexOfLongitude)) {
          _tmpLongitude = null;
        } else {
          _tmpLongitude = _cursor.getDouble(_cursorIndexOfLongitude);
        }
        final Long _tmpTimeStamp;
        if (_cursor.isNull(_cursorIndexOfTimeStamp)) {
          _tmpTimeStamp = null;
        } else {
          _tmpTimeStamp = _cursor.getLong(_cursorIndexOfTimeStamp);
        }
        final String _tmpTimezone;
        _tmpTimezone = _cursor.getString(_cursorIndexOfTimezone);
        final String _tmpDevice;
        _tmpDevice = _cursor.getString(_cursorIndexOfDevice);
        final Float _tmpAccuracy;
        // Checked with isNull because getFloat would turn a NULL accuracy into 0.
        if (_cursor.isNull(_cursorIndexOfAccuracy)) {
          _tmpAccuracy = null;
        } else {
          _tmpAccuracy = _cursor.getFloat(_cursorIndexOfAccuracy);
        }
        final Boolean _tmpSyncBln;
        final Integer _tmp;
        if (_cursor.isNull(_cursorIndexOfSyncBln)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getInt(_cursorIndexOfSyncBln);
        }
        // Same conversion as above; since the query filters on 0, rows read here normally come
        // back false.
        _tmpSyncBln = _tmp == null ? null : _tmp != 0;
        final String _tmpPunchUuid;
        _tmpPunchUuid = _cursor.getString(_cursorIndexOfPunchUuid);
        final String _tmpPunchType;
        _tmpPunchType = _cursor.getString(_cursorIndexOfPunchType);
        final String _tmpOriginalPunchUuid;
        _tmpOriginalPunchUuid = _cursor.getString(_cursorIndexOfOriginalPunchUuid);
        final String _tmpOriginalPunchType;
        _tmpOriginalPunchType = _cursor.getString(_cursorIndexOfOriginalPunchType);
        _item = new TrackedLocation(_tmpUuid,_tmpCompanyEmployeeId,_tmpCompanyId,_tmpLatitude,_tmpLongitude,_tmpTimeStamp,_tmpTimezone,_tmpDevice,_tmpAccuracy,_tmpSyncBln,_tmpPunchUuid,_tmpPunchType,_tmpOriginalPunchUuid,_tmpOriginalPunchType);
        _result.add(_item);
      }
      return _result;
    } finally {
      // Runs on every exit path, including an exception thrown while mapping a row.
      _cursor.close();
      _statement.release();
    }
  }
}
