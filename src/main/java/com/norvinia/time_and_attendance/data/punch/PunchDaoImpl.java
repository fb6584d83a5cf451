/*
 * Stores and reads Punch rows in a Room-managed SQLite table named Punch, mapping each of the
 * nineteen entity fields to a column and back. Writes go through two adapters built once in the
 * constructor: one inserts or replaces a whole row, and the other rewrites every column of the row
 * whose uuid matches. Each write runs inside its own transaction on the shared database. Reads run
 * a per-employee SELECT, look up column positions once, then turn each cursor row into a new
 * Punch, mapping NULL columns to null fields and 0/1 integers to Booleans. The column order in the
 * write SQL, the bind indexes and the Punch constructor arguments must all stay in step.
 */
package com.norvinia.time_and_attendance.data.punch;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

public final class PunchDaoImpl implements PunchDao {
  /**
   * Database shared by both adapters and every query; the transactions begun on it in insertPunch
   * and updatePunch cover the adapter calls made between begin and end.
   */
  private final RoomDatabase __db;

  /**
   * Built once here and reused by insertPunch, so the INSERT SQL is created only once for the life
   * of this object.
   */
  private final EntityInsertionAdapter<Punch> __insertionAdapterOfPunch;

  /**
   * Used by updatePunch; it matches the row to change by the entity's uuid.
   */
  private final EntityDeletionOrUpdateAdapter<Punch> __updateAdapterOfPunch;

  private final SharedSQLiteStatement __preparedStmtOfMarkSynced;

  public PunchDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    // The nineteen placeholders are filled by bind below in the same order as the column list, so
    // adding a column means changing the list, the placeholder count and the bind indexes
    // together.
    this.__insertionAdapterOfPunch = new EntityInsertionAdapter<Punch>(__db) {
      @Override
      public final String createQuery() {
        // OR REPLACE means that a new row colliding with an existing one on a uniqueness
        // constraint makes SQLite delete the old row and insert this one instead of failing, so
        // writing a punch that clashes on its key overwrites the stored one.
        return "INSERT OR REPLACE INTO `Punch`(`uuid`,`company_employee_id`,`break_id`,`gh_id`,`image`,`job_id`,`latitude`,`longitude`,`timezone`,`punch_time`,`punch_type`,`punchElaspedTime`,`sync_bln`,`job_name`,`job_path`,`break_name`,`customFields`,`address`,`has_custom_field_file`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public final void bind(SupportSQLiteStatement statement, Punch entity) {
        // Every nullable field follows the same pattern: a null field binds SQL NULL at its
        // position, otherwise the value binds with the type that matches the column (text, real or
        // integer).
        if (entity.uuid == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, entity.uuid);
        }
        if (entity.companyEmployeeId == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.companyEmployeeId);
        }
        if (entity.breakId == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.breakId);
        }
        if (entity.ghId == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.ghId);
        }
        if (entity.image == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.image);
        }
        if (entity.jobId == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.jobId);
        }
        // Latitude and longitude are boxed Doubles, so a missing location is stored as NULL rather
        // than 0.0, which would read back as a real coordinate.
        if (entity.latitude == null) {
          statement.bindNull(7);
        } else {
          statement.bindDouble(7, entity.latitude);
        }
        if (entity.longitude == null) {
          statement.bindNull(8);
        } else {
          statement.bindDouble(8, entity.longitude);
        }
        if (entity.timezone == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, entity.timezone);
        }
        // Punch time and elapsed time are boxed Longs bound as integers; null stays NULL so reads
        // can tell it apart from zero.
        if (entity.punchTime == null) {
          statement.bindNull(10);
        } else {
          statement.bindLong(10, entity.punchTime);
        }
        if (entity.punchType == null) {
          statement.bindNull(11);
        } else {
          statement.bindString(11, entity.punchType);
        }
        if (entity.punchElapsedTime == null) {
          statement.bindNull(12);
        } else {
          statement.bindLong(12, entity.punchElapsedTime);
        }
        // SQLite has no boolean type, so the Boolean is stored as an integer: true becomes 1,
        // false 0, and null stays NULL. For example, syncBln = false binds 0, which is the value
        // getUnsyncedPunches later filters on.
        final Integer _tmp;
        if (entity.syncBln == null) {
          _tmp = null;
        } else {
          _tmp = entity.syncBln ? 1 : 0;
        }
        if (_tmp == null) {
          statement.bindNull(13);
        } else {
          statement.bindLong(13, _tmp);
        }
        if (entity.jobName == null) {
          statement.bindNull(14);
        } else {
          statement.bindString(14, entity.jobName);
        }
        if (entity.jobPath == null) {
          statement.bindNull(15);
        } else {
          statement.bindString(15, entity.jobPath);
        }
        if (entity.breakName == null) {
          statement.bindNull(16);
        } else {
          statement.bindString(16, entity.breakName);
        }
        if (entity.customFields == null) {
          statement.bindNull(17);
        } else {
          // customFields is stored as one text value; any structure inside it is not interpreted
          // here.
          statement.bindString(17, entity.customFields);
        }
        if (entity.address == null) {
          statement.bindNull(18);
        } else {
          statement.bindString(18, entity.address);
        }
        // Same three-way Boolean-to-integer mapping as above, for position 19.
        final Integer _tmp_1;
        if (entity.hasCustomFieldFile == null) {
          _tmp_1 = null;
        } else {
          _tmp_1 = entity.hasCustomFieldFile ? 1 : 0;
        }
        if (_tmp_1 == null) {
          statement.bindNull(19);
        } else {
          statement.bindLong(19, _tmp_1);
        }
      }
    };
    // Rewrites every column of the row matching the entity's uuid, including uuid itself. Because
    // both SET and WHERE take entity.uuid, the key value never changes. If no row matches, nothing
    // is written and no error is raised.
    this.__updateAdapterOfPunch = new EntityDeletionOrUpdateAdapter<Punch>(__db) {
      @Override
      public final String createQuery() {
        // OR REPLACE makes an update that would break a uniqueness constraint delete the clashing
        // row instead of failing.
        return "UPDATE OR REPLACE `Punch` SET `uuid` = ?,`company_employee_id` = ?,`break_id` = ?,`gh_id` = ?,`image` = ?,`job_id` = ?,`latitude` = ?,`longitude` = ?,`timezone` = ?,`punch_time` = ?,`punch_type` = ?,`punchElaspedTime` = ?,`sync_bln` = ?,`job_name` = ?,`job_path` = ?,`break_name` = ?,`customFields` = ?,`address` = ?,`has_custom_field_file` = ? WHERE `uuid` = ?";
      }

      @Override
      public final void bind(SupportSQLiteStatement statement, Punch entity) {
        // Positions 1 to 19 bind exactly as in the insert adapter, with the same null and Boolean
        // handling.
        if (entity.uuid == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, entity.uuid);
        }
        if (entity.companyEmployeeId == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.companyEmployeeId);
        }
        if (entity.breakId == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.breakId);
        }
        if (entity.ghId == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.ghId);
        }
        if (entity.image == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.image);
        }
        if (entity.jobId == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.jobId);
        }
        if (entity.latitude == null) {
          statement.bindNull(7);
        } else {
          statement.bindDouble(7, entity.latitude);
        }
        if (entity.longitude == null) {
          statement.bindNull(8);
        } else {
          statement.bindDouble(8, entity.longitude);
        }
        if (entity.timezone == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, entity.timezone);
        }
        if (entity.punchTime == null) {
          statement.bindNull(10);
        } else {
          statement.bindLong(10, entity.punchTime);
        }
        if (entity.punchType == null) {
          statement.bindNull(11);
        } else {
          statement.bindString(11, entity.punchType);
        }
        if (entity.punchElapsedTime == null) {
          statement.bindNull(12);
        } else {
          statement.bindLong(12, entity.punchElapsedTime);
        }
        final Integer _tmp;
        if (entity.syncBln == null) {
          _tmp = null;
        } else {
          _tmp = entity.syncBln ? 1 : 0;
        }
        if (_tmp == null) {
          statement.bindNull(13);
        } else {
          statement.bindLong(13, _tmp);
        }
        if (entity.jobName == null) {
          statement.bindNull(14);
        } else {
          statement.bindString(14, entity.jobName);
        }
        if (entity.jobPath == null) {
          statement.bindNull(15);
        } else {
          statement.bindString(15, entity.jobPath);
        }
        if (entity.breakName == null) {
          statement.bindNull(16);
        } else {
          statement.bindString(16, entity.breakName);
        }
        if (entity.customFields == null) {
          statement.bindNull(17);
        } else {
          statement.bindString(17, entity.customFields);
        }
        if (entity.address == null) {
          statement.bindNull(18);
        } else {
          statement.bindString(18, entity.address);
        }
        final Integer _tmp_1;
        if (entity.hasCustomFieldFile == null) {
          _tmp_1 = null;
        } else {
          _tmp_1 = entity.hasCustomFieldFile ? 1 : 0;
        }
        if (_tmp_1 == null) {
          statement.bindNull(19);
        } else {
          statement.bindLong(19, _tmp_1);
        }
        // Parameter of the WHERE clause
        if (entity.uuid == null) {
          // A null uuid binds NULL here, and since NULL = NULL is not true in SQL, such an entity
          // updates no row.
          statement.bindNull(20);
        } else {
          statement.bindString(20, entity.uuid);
        }
      }
    };
    this.__preparedStmtOfMarkSynced = new SharedSQLiteStatement(__db) {
      @Override
      public final String createQuery() {
        final String _query = "UPDATE punch SET gh_id = ?, sync_bln = 1 WHERE uuid = ? And company_employee_id = ?";
        return _query;
      }
    };
  }

  @Override
  public final long insertPunch(final Punch punch) {
    // Wrapping the single insert in a transaction means a failure inside the adapter leaves the
    // table unchanged, because endTransaction in finally rolls back unless
    // setTransactionSuccessful was reached.
    __db.beginTransaction();
    try {
      // Returns the SQLite rowid of the new row, which is an internal integer and not the punch's
      // uuid.
      final long _result = __insertionAdapterOfPunch.insertAndReturnId(punch);
      // Must come after the insert succeeds and before endTransaction; if it were skipped, the
      // insert would be rolled back.
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public final void updatePunch(final Punch punch) {
    // Same transaction pattern as insertPunch. The affected-row count from handle is discarded, so
    // callers cannot tell whether any row matched.
    __db.beginTransaction();
    try {
      __updateAdapterOfPunch.handle(punch);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public final List<Punch> getPunchesByEmployee(final String employeeId) {
    // Newest punches come first. Rows with NULL punch_time sort last here, since SQLite orders
    // NULL below every number.
    final String _sql = "SELECT * FROM punch WHERE company_employee_id = ? ORDER BY punch_time DESC";
    // Takes a pooled query object sized for one argument; it must be released in the finally block
    // so it goes back to the pool.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null employeeId binds NULL, and company_employee_id = NULL never matches, so the result is
    // an empty list rather than every punch.
    if (employeeId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, employeeId);
    }
    // The cursor is read to the end and closed before returning, so callers get a plain list with
    // no live cursor behind it.
    final Cursor _cursor = __db.query(_statement);
    try {
      // Column positions are looked up once before the loop. getColumnIndexOrThrow throws
      // IllegalArgumentException if the table lacks a column, so a schema mismatch fails here
      // rather than while mapping rows.
      final int _cursorIndexOfUuid = _cursor.getColumnIndexOrThrow("uuid");
      final int _cursorIndexOfCompanyEmployeeId = _cursor.getColumnIndexOrThrow("company_employee_id");
      final int _cursorIndexOfBreakId = _cursor.getColumnIndexOrThrow("break_id");
      final int _cursorIndexOfGhId = _cursor.getColumnIndexOrThrow("gh_id");
      final int _cursorIndexOfImage = _cursor.getColumnIndexOrThrow("image");
      final int _cursorIndexOfJobId = _cursor.getColumnIndexOrThrow("job_id");
      final int _cursorIndexOfLatitude = _cursor.getColumnIndexOrThrow("latitude");
      final int _cursorIndexOfLongitude = _cursor.getColumnIndexOrThrow("longitude");
      final int _cursorIndexOfTimezone = _cursor.getColumnIndexOrThrow("timezone");
      final int _cursorIndexOfPunchTime = _cursor.getColumnIndexOrThrow("punch_time");
      final int _cursorIndexOfPunchType = _cursor.getColumnIndexOrThrow("punch_type");
      final int _cursorIndexOfPunchElaspedTime = _cursor.getColumnIndexOrThrow("punchElaspedTime");
      final int _cursorIndexOfSyncBln = _cursor.getColumnIndexOrThrow("sync_bln");
      final int _cursorIndexOfJobName = _cursor.getColumnIndexOrThrow("job_name");
      final int _cursorIndexOfJobPath = _cursor.getColumnIndexOrThrow("job_path");
      final int _cursorIndexOfBreakName = _cursor.getColumnIndexOrThrow("break_name");
      final int _cursorIndexOfCustomFields = _cursor.getColumnIndexOrThrow("customFields");
      final int _cursorIndexOfAddress = _cursor.getColumnIndexOrThrow("address");
      final int _cursorIndexOfHasCustomFieldFile = _cursor.getColumnIndexOrThrow("has_custom_field_file");
      // Presized to the row count so the list never has to grow; an empty result gives an empty
      // list, never null.
      final List<Punch> _result = new ArrayList<Punch>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Punch _item;
        final String _tmpUuid;
        // getString returns null for a NULL column, so the text fields need no explicit null
        // check.
        _tmpUuid = _cursor.getString(_cursorIndexOfUuid);
        final String _tmpCompanyEmployeeId;
        _tmpCompanyEmployeeId = _cursor.getString(_cursorIndexOfCompanyEmployeeId);
        final String _tmpBreakId;
        _tmpBreakId = _cursor.getString(_cursorIndexOfBreakId);
        final String _tmpGhId;
        _tmpGhId = _cursor.getString(_cursorIndexOfGhId);
        final String _tmpImage;
        _tmpImage = _cursor.getString(_cursorIndexOfImage);
        final String _tmpJobId;
        _tmpJobId = _cursor.getString(_cursorIndexOfJobId);
        final Double _tmpLatitude;
        // Numeric columns are checked with isNull first because getDouble and getLong return 0 for
        // NULL, which would turn a missing coordinate or time into a real zero.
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
        final String _tmpTimezone;
        _tmpTimezone = _cursor.getString(_cursorIndexOfTimezone);
        final Long _tmpPunchTime;
        if (_cursor.isNull(_cursorIndexOfPunchTime)) {
          _tmpPunchTime = null;
        } else {
          // Read as a long, matching the bindLong used when writing punch_time.
          _tmpPunchTime = _cursor.getLong(_cursorIndexOfPunchTime);
        }
        final String _tmpPunchType;
        _tmpPunchType = _cursor.getString(_cursorIndexOfPunchType);
        final Long _tmpPunchElaspedTime;
        if (_cursor.isNull(_cursorIndexOfPunchElaspedTime)) {
          _tmpPunchElaspedTime = null;
        } else {
          _tmpPunchElaspedTime = _cursor.getLong(_cursorIndexOfPunchElaspedTime);
        }
        final Boolean _tmpSyncBln;
        final Integer _tmp;
        if (_cursor.isNull(_cursorIndexOfSyncBln)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getInt(_cursorIndexOfSyncBln);
        }
        // Any non-zero integer reads back as true, so a stored 2 gives true, while NULL gives null
        // rather than false.
        if (_tmp == null) {
          _tmpSyncBln = null;
        } else {
          _tmpSyncBln = _tmp != 0;
        }
        final String _tmpJobName;
        _tmpJobName = _cursor.getString(_cursorIndexOfJobName);
        final String _tmpJobPath;
        _tmpJobPath = _cursor.getString(_cursorIndexOfJobPath);
        final String _tmpBreakName;
        _tmpBreakName = _cursor.getString(_cursorIndexOfBreakName);
        final String _tmpCustomFields;
        _tmpCustomFields = _cursor.getString(_cursorIndexOfCustomFields);
        final String _tmpAddress;
        _tmpAddress = _cursor.getString(_cursorIndexOfAddress);
        final Boolean _tmpHasCustomFieldFile;
        final Integer _tmp_1;
        if (_cursor.isNull(_cursorIndexOfHasCustomFieldFile)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getInt(_cursorIndexOfHasCustomFieldFile);
        }
        if (_tmp_1 == null) {
          _tmpHasCustomFieldFile = null;
        } else {
          _tmpHasCustomFieldFile = _tmp_1 != 0;
        }
        // Arguments must follow the constructor's parameter order, which matches the column order
        // used by the write adapters.
        _item = new Punch(_tmpUuid,_tmpCompanyEmployeeId,_tmpBreakId,_tmpGhId,_tmpImage,_tmpJobId,_tmpLatitude,_tmpLongitude,_tmpTimezone,_tmpPunchTime,_tmpPunchType,_tmpPunchElaspedTime,_tmpSyncBln,_tmpJobName,_tmpJobPath,_tmpBreakName,_tmpCustomFields,_tmpAddress,_tmpHasCustomFieldFile);
        _result.add(_item);
      }
      return _result;
    } finally {
      // Closing the cursor and releasing the statement happen on every path, including exceptions
      // thrown while mapping rows.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public final List<Punch> getPunchesByJob(final String employeeId) {
    // Filters by employee id in newest-first order like getPunchesByEmployee, but capped at 50
    // rows. With 120 punches for the employee, only the 50 with the highest punch_time come back,
    // and rows with NULL time, sorted last, are the first to be cut.
    final String _sql = "SELECT * FROM punch WHERE company_employee_id = ? ORDER BY punch_time DESC LIMIT 50";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null argument binds NULL and so returns no rows.
    if (employeeId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, employeeId);
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfUuid = _cursor.getColumnIndexOrThrow("uuid");
      final int _cursorIndexOfCompanyEmployeeId = _cursor.getColumnIndexOrThrow("company_employee_id");
      final int _cursorIndexOfBreakId = _cursor.getColumnIndexOrThrow("break_id");
      final int _cursorIndexOfGhId = _cursor.getColumnIndexOrThrow("gh_id");
      final int _cursorIndexOfImage = _cursor.getColumnIndexOrThrow("image");
      final int _cursorIndexOfJobId = _cursor.getColumnIndexOrThrow("job_id");
      final int _cursorIndexOfLatitude = _cursor.getColumnIndexOrThrow("latitude");
      final int _cursorIndexOfLongitude = _cursor.getColumnIndexOrThrow("longitude");
      final int _cursorIndexOfTimezone = _cursor.getColumnIndexOrThrow("timezone");
      final int _cursorIndexOfPunchTime = _cursor.getColumnIndexOrThrow("punch_time");
      final int _cursorIndexOfPunchType = _cursor.getColumnIndexOrThrow("punch_type");
      final int _cursorIndexOfPunchElaspedTime = _cursor.getColumnIndexOrThrow("punchElaspedTime");
      final int _cursorIndexOfSyncBln = _cursor.getColumnIndexOrThrow("sync_bln");
      final int _cursorIndexOfJobName = _cursor.getColumnIndexOrThrow("job_name");
      final int _cursorIndexOfJobPath = _cursor.getColumnIndexOrThrow("job_path");
      final int _cursorIndexOfBreakName = _cursor.getColumnIndexOrThrow("break_name");
      final int _cursorIndexOfCustomFields = _cursor.getColumnIndexOrThrow("customFields");
      final int _cursorIndexOfAddress = _cursor.getColumnIndexOrThrow("address");
      final int _cursorIndexOfHasCustomFieldFile = _cursor.getColumnIndexOrThrow("has_custom_field_file");
      // The row mapping below is the same as in getPunchesByEmployee; a change to one mapping must
      // be made in all three query methods.
      final List<Punch> _result = new ArrayList<Punch>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Punch _item;
        final String _tmpUuid;
        _tmpUuid = _cursor.getString(_cursorIndexOfUuid);
        final String _tmpCompanyEmployeeId;
        _tmpCompanyEmployeeId = _cursor.getString(_cursorIndexOfCompanyEmployeeId);
        final String _tmpBreakId;
        _tmpBreakId = _cursor.getString(_cursorIndexOfBreakId);
        final String _tmpGhId;
        _tmpGhId = _cursor.getString(_cursorIndexOfGhId);
        final String _tmpImage;
        _tmpImage = _cursor.getString(_cursorIndexOfImage);
        final String _tmpJobId;
        _tmpJobId = _cursor.getString(_cursorIndexOfJobId);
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
        final String _tmpTimezone;
        _tmpTimezone = _cursor.getString(_cursorIndexOfTimezone);
        final Long _tmpPunchTime;
        if (_cursor.isNull(_cursorIndexOfPunchTime)) {
          _tmpPunchTime = null;
        } else {
          _tmpPunchTime = _cursor.getLong(_cursorIndexOfPunchTime);
        }
        final String _tmpPunchType;
        _tmpPunchType = _cursor.getString(_cursorIndexOfPunchType);
        final Long _tmpPunchElaspedTime;
        if (_cursor.isNull(_cursorIndexOfPunchElaspedTime)) {
          _tmpPunchElaspedTime = null;
        } else {
          _tmpPunchElaspedTime = _cursor.getLong(_cursorIndexOfPunchElaspedTime);
        }
        final Boolean _tmpSyncBln;
        final Integer _tmp;
        if (_cursor.isNull(_cursorIndexOfSyncBln)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getInt(_cursorIndexOfSyncBln);
        }
        if (_tmp == null) {
          _tmpSyncBln = null;
        } else {
          _tmpSyncBln = _tmp != 0;
        }
        final String _tmpJobName;
        _tmpJobName = _cursor.getString(_cursorIndexOfJobName);
        final String _tmpJobPath;
        _tmpJobPath = _cursor.getString(_cursorIndexOfJobPath);
        final String _tmpBreakName;
        _tmpBreakName = _cursor.getString(_cursorIndexOfBreakName);
        final String _tmpCustomFields;
        _tmpCustomFields = _cursor.getString(_cursorIndexOfCustomFields);
        final String _tmpAddress;
        _tmpAddress = _cursor.getString(_cursorIndexOfAddress);
        final Boolean _tmpHasCustomFieldFile;
        final Integer _tmp_1;
        if (_cursor.isNull(_cursorIndexOfHasCustomFieldFile)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getInt(_cursorIndexOfHasCustomFieldFile);
        }
        if (_tmp_1 == null) {
          _tmpHasCustomFieldFile = null;
        } else {
          _tmpHasCustomFieldFile = _tmp_1 != 0;
        }
        _item = new Punch(_tmpUuid,_tmpCompanyEmployeeId,_tmpBreakId,_tmpGhId,_tmpImage,_tmpJobId,_tmpLatitude,_tmpLongitude,_tmpTimezone,_tmpPunchTime,_tmpPunchType,_tmpPunchElaspedTime,_tmpSyncBln,_tmpJobName,_tmpJobPath,_tmpBreakName,_tmpCustomFields,_tmpAddress,_tmpHasCustomFieldFile);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public final List<Punch> getUnsyncedPunches(final String employeeId) {
    // Only rows whose sync_bln is exactly 0 match. Rows with NULL sync_bln are left out because
    // NULL = 0 is not true. Oldest punches come first, so rows with NULL punch_time lead the list
    // here.
    final String _sql = "SELECT * FROM punch WHERE company_employee_id = ? AND sync_bln = 0 ORDER BY punch_time ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null employeeId gives an empty list, as in the other queries.
    if (employeeId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, employeeId);
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfUuid = _cursor.getColumnIndexOrThrow("uuid");
      final int _cursorIndexOfCompanyEmployeeId = _cursor.getColumnIndexOrThrow("company_employee_id");
      final int _cursorIndexOfBreakId = _cursor.getColumnIndexOrThrow("break_id");
      final int _cursorIndexOfGhId = _cursor.getColumnIndexOrThrow("gh_id");
      final int _cursorIndexOfImage = _cursor.getColumnIndexOrThrow("image");
      final int _cursorIndexOfJobId = _cursor.getColumnIndexOrThrow("job_id");
      final int _cursorIndexOfLatitude = _cursor.getColumnIndexOrThrow("latitude");
      final int _cursorIndexOfLongitude = _cursor.getColumnIndexOrThrow("longitude");
      final int _cursorIndexOfTimezone = _cursor.getColumnIndexOrThrow("timezone");
      final int _cursorIndexOfPunchTime = _cursor.getColumnIndexOrThrow("punch_time");
      final int _cursorIndexOfPunchType = _cursor.getColumnIndexOrThrow("punch_type");
      final int _cursorIndexOfPunchElaspedTime = _cursor.getColumnIndexOrThrow("punchElaspedTime");
      final int _cursorIndexOfSyncBln = _cursor.getColumnIndexOrThrow("sync_bln");
      final int _cursorIndexOfJobName = _cursor.getColumnIndexOrThrow("job_name");
      final int _cursorIndexOfJobPath = _cursor.getColumnIndexOrThrow("job_path");
      final int _cursorIndexOfBreakName = _cursor.getColumnIndexOrThrow("break_name");
      final int _cursorIndexOfCustomFields = _cursor.getColumnIndexOrThrow("customFields");
      final int _cursorIndexOfAddress = _cursor.getColumnIndexOrThrow("address");
      final int _cursorIndexOfHasCustomFieldFile = _cursor.getColumnIndexOrThrow("has_custom_field_file");
      // Every row read here carries syncBln = false, since the WHERE clause admits only 0.
      final List<Punch> _result = new ArrayList<Punch>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Punch _item;
        final String _tmpUuid;
        _tmpUuid = _cursor.getString(_cursorIndexOfUuid);
        final String _tmpCompanyEmployeeId;
        _tmpCompanyEmployeeId = _cursor.getString(_cursorIndexOfCompanyEmployeeId);
        final String _tmpBreakId;
        _tmpBreakId = _cursor.getString(_cursorIndexOfBreakId);
        final String _tmpGhId;
        _tmpGhId = _cursor.getString(_cursorIndexOfGhId);
        final String _tmpImage;
        _tmpImage = _cursor.getString(_cursorIndexOfImage);
        final String _tmpJobId;
        _tmpJobId = _cursor.getString(_cursorIndexOfJobId);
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
        final String _tmpTimezone;
        _tmpTimezone = _cursor.getString(_cursorIndexOfTimezone);
        final Long _tmpPunchTime;
        if (_cursor.isNull(_cursorIndexOfPunchTime)) {
          _tmpPunchTime = null;
        } else {
          _tmpPunchTime = _cursor.getLong(_cursorIndexOfPunchTime);
        }
        final String _tmpPunchType;
        _tmpPunchType = _cursor.getString(_cursorIndexOfPunchType);
        final Long _tmpPunchElaspedTime;
        if (_cursor.isNull(_cursorIndexOfPunchElaspedTime)) {
          _tmpPunchElaspedTime = null;
        } else {
          _tmpPunchElaspedTime = _cursor.getLong(_cursorIndexOfPunchElaspedTime);
        }
        final Boolean _tmpSyncBln;
        final Integer _tmp;
        if (_cursor.isNull(_cursorIndexOfSyncBln)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getInt(_cursorIndexOfSyncBln);
        }
        if (_tmp == null) {
          _tmpSyncBln = null;
        } else {
          _tmpSyncBln = _tmp != 0;
        }
        final String _tmpJobName;
        _tmpJobName = _cursor.getString(_cursorIndexOfJobName);
        final String _tmpJobPath;
        _tmpJobPath = _cursor.getString(_cursorIndexOfJobPath);
        final String _tmpBreakName;
        _tmpBreakName = _cursor.getString(_cursorIndexOfBreakName);
        final String _tmpCustomFields;
        _tmpCustomFields = _cursor.getString(_cursorIndexOfCustomFields);
        final String _tmpAddress;
        _tmpAddress = _cursor.getString(_cursorIndexOfAddress);
        final Boolean _tmpHasCustomFieldFile;
        final Integer _tmp_1;
        if (_cursor.isNull(_cursorIndexOfHasCustomFieldFile)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getInt(_cursorIndexOfHasCustomFieldFile);
        }
        if (_tmp_1 == null) {
          _tmpHasCustomFieldFile = null;
        } else {
          _tmpHasCustomFieldFile = _tmp_1 != 0;
        }
        // Builds a new Punch for each row. The returned objects are not tied to the database, so
        // changing them has no effect until one is passed to updatePunch.
        _item = new Punch(_tmpUuid,_tmpCompanyEmployeeId,_tmpBreakId,_tmpGhId,_tmpImage,_tmpJobId,_tmpLatitude,_tmpLongitude,_tmpTimezone,_tmpPunchTime,_tmpPunchType,_tmpPunchElaspedTime,_tmpSyncBln,_tmpJobName,_tmpJobPath,_tmpBreakName,_tmpCustomFields,_tmpAddress,_tmpHasCustomFieldFile);
        _result.add(_item);
      }
      return _result;
    } finally {
      // Runs even when the list is returned normally, so the statement goes back to the pool after
      // every call.
      _cursor.close();
      _statement.release();
    }
  }
}
