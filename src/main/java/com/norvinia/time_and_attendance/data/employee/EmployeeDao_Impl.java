/*
 * Stores and loads employee records in a Room-managed SQLite table, mapping each nullable Employee
 * property to one of 45 columns. One adapter writes a whole record with INSERT OR REPLACE. A
 * second adapter rewrites every column of the row whose company_employee_id matches the object's
 * own id. Two queries turn cursor rows back into Employee objects, one for the whole table and one
 * for a single id. Both writes bind the same 45 values in the same order, and both reads decode
 * the same 45 columns into the same constructor order, so the column list, the bind positions and
 * the constructor arguments must stay aligned in all four places. Writes run inside a transaction
 * on the shared database, while reads query it directly and close their cursor and release their
 * pooled statement when finished.
 */
package com.norvinia.time_and_attendance.data.employee;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

/**
 * Apart from the database and the two adapters built once in the constructor, the class keeps no
 * state between calls. Each write method opens and closes its own transaction, and each read
 * method acquires and releases its own statement, so calls do not depend on one another's order.
 */
public final class EmployeeDao_Impl implements EmployeeDao {
  /**
   * The shared database that every method goes through. The write methods use it for
   * beginTransaction, setTransactionSuccessful and endTransaction, and the read methods use it for
   * query.
   */
  private final RoomDatabase __db;

  /**
   * Writes a complete Employee with the INSERT OR REPLACE statement from createQuery below. Only
   * persistEmployee uses it.
   */
  private final EntityInsertionAdapter<Employee> __insertionAdapterOfEmployee;

  /**
   * Rewrites an existing Employee row in place with the UPDATE OR REPLACE statement from
   * createQuery below. Only updateEmployeeStatusWithPunch uses it.
   */
  private final EntityDeletionOrUpdateAdapter<Employee> __updateAdapterOfEmployee;

  /**
   * Builds both adapters against the same database the DAO was given, so the statements they run
   * take part in the transactions the write methods open on __db.
   */
  public EmployeeDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfEmployee = new EntityInsertionAdapter<Employee>(__db) {
      @Override
      public String createQuery() {
        // With OR REPLACE, a new row that would break a primary key or unique constraint does not
        // fail. Instead, SQLite deletes the conflicting row and inserts the new one whole. Nothing
        // is merged, so any property that is null on the passed object ends up as NULL even if the
        // old row had a value. The order of the column names here decides what each placeholder
        // index in bind below refers to.
        return "INSERT OR REPLACE INTO `Employee`(`company_employee_id`,`company_id`,`fname`,`lname`,`photo_required_from_mobile`,`location_required_from_mobile`,`job_list`,`job_capture`,`break_list`,`break_capture`,`faceid_image`,`faceid_image_data`,`max_work_segment`,`max_break_segment`,`last_break`,`last_break_id`,`last_job_name`,`last_job_id`,`last_job_path`,`last_punch_address`,`last_punch_latitude`,`last_punch_longitude`,`last_punch_timezone`,`last_punch_status`,`last_punch_time`,`work_duration`,`work_start_time`,`last_work_duration`,`last_work_start_time`,`last_punch_elapsed_time`,`punch_faceid_image_data`,`profile_image`,`profile_image_data`,`last_work_custom_fields`,`last_custom_fields_value`,`scheduled_restriction`,`next_shifts`,`last_shifts`,`nearest_shifts`,`early_clock_in_threshold`,`custom_fields_setting_str`,`enforce_break_configs`,`employee_debug_data`,`is_continuous_tracking_enabled`,`last_punch_uuid`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Employee value) {
        if (value.getCompany_employee_id() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getCompany_employee_id());
        }
        if (value.getCompany_id() == null) {
          stmt.bindNull(2);
        } else {
          // company_id is an Integer on the entity and is widened to long for binding. For
          // example, 42 is stored as the integer 42.
          stmt.bindLong(2, value.getCompany_id());
        }
        if (value.getFname() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getFname());
        }
        if (value.getLname() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getLname());
        }
        // Booleans are stored as integers in two steps: true becomes 1, false becomes 0, and null
        // stays NULL. All three states survive a round trip. The read methods map any nonzero
        // integer back to true.
        final Integer _tmp;
        if (value.getPhoto_required_from_mobile() == null) {
          _tmp = null;
        } else {
          _tmp = value.getPhoto_required_from_mobile() ? 1 : 0;
        }
        if (_tmp == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindLong(5, _tmp);
        }
        final Integer _tmp_1;
        if (value.getLocation_required_from_mobile() == null) {
          _tmp_1 = null;
        } else {
          _tmp_1 = value.getLocation_required_from_mobile() ? 1 : 0;
        }
        if (_tmp_1 == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindLong(6, _tmp_1);
        }
        // The getter is named job_name, but the value goes to the job_list column at position 7. A
        // rename must follow the column list, not the getter name.
        if (value.getJob_name() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getJob_name());
        }
        // job_capture is an Integer, not a Boolean, so it is bound as the raw number with no 1/0
        // mapping. For example, a value of 2 is stored as 2. By contrast, break_capture at
        // position 10 goes through the Boolean mapping.
        if (value.getJob_capture() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindLong(8, value.getJob_capture());
        }
        // break_name is written to the break_list column at position 9, the same kind of name
        // mismatch as job_name and job_list.
        if (value.getBreak_name() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getBreak_name());
        }
        final Integer _tmp_2;
        if (value.getBreak_capture() == null) {
          _tmp_2 = null;
        } else {
          _tmp_2 = value.getBreak_capture() ? 1 : 0;
        }
        if (_tmp_2 == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindLong(10, _tmp_2);
        }
        // faceid_image and faceid_image_data are plain strings and are stored unchanged, with NULL
        // kept as NULL.
        if (value.getFaceid_image() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getFaceid_image());
        }
        if (value.getFaceid_image_data() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.getFaceid_image_data());
        }
        // Segment limits are Doubles bound with bindDouble, so fractional values such as 7.5 are
        // stored as REAL without rounding.
        if (value.getMax_work_segment() == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindDouble(13, value.getMax_work_segment());
        }
        if (value.getMax_break_segment() == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindDouble(14, value.getMax_break_segment());
        }
        if (value.getLast_break() == null) {
          stmt.bindNull(15);
        } else {
          stmt.bindString(15, value.getLast_break());
        }
        if (value.getLast_break_id() == null) {
          stmt.bindNull(16);
        } else {
          stmt.bindString(16, value.getLast_break_id());
        }
        if (value.getLast_job_name() == null) {
          stmt.bindNull(17);
        } else {
          stmt.bindString(17, value.getLast_job_name());
        }
        if (value.getLast_job_id() == null) {
          stmt.bindNull(18);
        } else {
          stmt.bindString(18, value.getLast_job_id());
        }
        if (value.getLast_job_path() == null) {
          stmt.bindNull(19);
        } else {
          stmt.bindString(19, value.getLast_job_path());
        }
        if (value.getLast_punch_address() == null) {
          stmt.bindNull(20);
        } else {
          stmt.bindString(20, value.getLast_punch_address());
        }
        // Latitude and longitude are Doubles and keep their full double precision in the REAL
        // columns.
        if (value.getLast_punch_latitude() == null) {
          stmt.bindNull(21);
        } else {
          stmt.bindDouble(21, value.getLast_punch_latitude());
        }
        if (value.getLast_punch_longitude() == null) {
          stmt.bindNull(22);
        } else {
          stmt.bindDouble(22, value.getLast_punch_longitude());
        }
        if (value.getLast_punch_timezone() == null) {
          stmt.bindNull(23);
        } else {
          stmt.bindString(23, value.getLast_punch_timezone());
        }
        if (value.getLast_punch_status() == null) {
          stmt.bindNull(24);
        } else {
          stmt.bindString(24, value.getLast_punch_status());
        }
        // Positions 25 to 30 are all Long values bound with bindLong. They are stored exactly as
        // given, and the code does not convert their unit or time zone.
        if (value.getLast_punch_time() == null) {
          stmt.bindNull(25);
        } else {
          stmt.bindLong(25, value.getLast_punch_time());
        }
        if (value.getWork_duration() == null) {
          stmt.bindNull(26);
        } else {
          stmt.bindLong(26, value.getWork_duration());
        }
        if (value.getWork_start_time() == null) {
          stmt.bindNull(27);
        } else {
          stmt.bindLong(27, value.getWork_start_time());
        }
        if (value.getLast_work_duration() == null) {
          stmt.bindNull(28);
        } else {
          stmt.bindLong(28, value.getLast_work_duration());
        }
        if (value.getLast_work_start_time() == null) {
          stmt.bindNull(29);
        } else {
          stmt.bindLong(29, value.getLast_work_start_time());
        }
        if (value.getLast_punch_elapsed_time() == null) {
          stmt.bindNull(30);
        } else {
          stmt.bindLong(30, value.getLast_punch_elapsed_time());
        }
        // The punch face image data and the two profile image fields at positions 31 to 33 are
        // strings and are stored unchanged.
        if (value.getPunch_faceid_image_data() == null) {
          stmt.bindNull(31);
        } else {
          stmt.bindString(31, value.getPunch_faceid_image_data());
        }
        if (value.getProfile_image() == null) {
          stmt.bindNull(32);
        } else {
          stmt.bindString(32, value.getProfile_image());
        }
        if (value.getProfile_image_data() == null) {
          stmt.bindNull(33);
        } else {
          stmt.bindString(33, value.getProfile_image_data());
        }
        if (value.getLast_work_custom_fields() == null) {
          stmt.bindNull(34);
        } else {
          stmt.bindString(34, value.getLast_work_custom_fields());
        }
        if (value.getLast_custom_fields_value() == null) {
          stmt.bindNull(35);
        } else {
          stmt.bindString(35, value.getLast_custom_fields_value());
        }
        // scheduled_restriction uses the same Boolean-to-1/0 mapping as the two mobile flags, with
        // null kept as NULL.
        final Integer _tmp_3;
        if (value.getScheduled_restriction() == null) {
          _tmp_3 = null;
        } else {
          _tmp_3 = value.getScheduled_restriction() ? 1 : 0;
        }
        if (_tmp_3 == null) {
          stmt.bindNull(36);
        } else {
          stmt.bindLong(36, _tmp_3);
        }
        // The three shift fields at positions 37 to 39 are single strings per row. Whatever
        // structure they encode is opaque to this class.
        if (value.getNext_shifts() == null) {
          stmt.bindNull(37);
        } else {
          stmt.bindString(37, value.getNext_shifts());
        }
        if (value.getLast_shifts() == null) {
          stmt.bindNull(38);
        } else {
          stmt.bindString(38, value.getLast_shifts());
        }
        if (value.getNearest_shifts() == null) {
          stmt.bindNull(39);
        } else {
          stmt.bindString(39, value.getNearest_shifts());
        }
        // early_clock_in_threshold is a Long at position 40 and is stored as given.
        if (value.getEarly_clock_in_threshold() == null) {
          stmt.bindNull(40);
        } else {
          stmt.bindLong(40, value.getEarly_clock_in_threshold());
        }
        if (value.getCustom_fields_setting_str() == null) {
          stmt.bindNull(41);
        } else {
          stmt.bindString(41, value.getCustom_fields_setting_str());
        }
        if (value.getEnforce_break_configs() == null) {
          stmt.bindNull(42);
        } else {
          stmt.bindString(42, value.getEnforce_break_configs());
        }
        if (value.getEmployee_debug_data() == null) {
          stmt.bindNull(43);
        } else {
          stmt.bindString(43, value.getEmployee_debug_data());
        }
        // The accessor for this Boolean is named is_continuous_tracking_enabled rather than
        // get..., but it is mapped with the same true/false/null pattern into position 44.
        final Integer _tmp_4;
        if (value.is_continuous_tracking_enabled() == null) {
          _tmp_4 = null;
        } else {
          _tmp_4 = value.is_continuous_tracking_enabled() ? 1 : 0;
        }
        if (_tmp_4 == null) {
          stmt.bindNull(44);
        } else {
          stmt.bindLong(44, _tmp_4);
        }
        // Placeholder 45 is the last one and matches the 45th column in the INSERT text. Adding a
        // column means adding a column name, a placeholder, a bind step, a cursor read and a
        // constructor argument, all in the same position.
        if (value.getLast_punch_uuid() == null) {
          stmt.bindNull(45);
        } else {
          stmt.bindString(45, value.getLast_punch_uuid());
        }
      }
    };
    this.__updateAdapterOfEmployee = new EntityDeletionOrUpdateAdapter<Employee>(__db) {
      @Override
      public String createQuery() {
        // SETs all 45 columns, including the key itself, on the rows whose company_employee_id
        // equals the 46th placeholder. If no row matches, nothing changes and no row is added,
        // unlike the insert path. OR REPLACE means that if the new values collide with a unique
        // constraint held by a different row, SQLite deletes that other row instead of failing.
        return "UPDATE OR REPLACE `Employee` SET `company_employee_id` = ?,`company_id` = ?,`fname` = ?,`lname` = ?,`photo_required_from_mobile` = ?,`location_required_from_mobile` = ?,`job_list` = ?,`job_capture` = ?,`break_list` = ?,`break_capture` = ?,`faceid_image` = ?,`faceid_image_data` = ?,`max_work_segment` = ?,`max_break_segment` = ?,`last_break` = ?,`last_break_id` = ?,`last_job_name` = ?,`last_job_id` = ?,`last_job_path` = ?,`last_punch_address` = ?,`last_punch_latitude` = ?,`last_punch_longitude` = ?,`last_punch_timezone` = ?,`last_punch_status` = ?,`last_punch_time` = ?,`work_duration` = ?,`work_start_time` = ?,`last_work_duration` = ?,`last_work_start_time` = ?,`last_punch_elapsed_time` = ?,`punch_faceid_image_data` = ?,`profile_image` = ?,`profile_image_data` = ?,`last_work_custom_fields` = ?,`last_custom_fields_value` = ?,`scheduled_restriction` = ?,`next_shifts` = ?,`last_shifts` = ?,`nearest_shifts` = ?,`early_clock_in_threshold` = ?,`custom_fields_setting_str` = ?,`enforce_break_configs` = ?,`employee_debug_data` = ?,`is_continuous_tracking_enabled` = ?,`last_punch_uuid` = ? WHERE `company_employee_id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Employee value) {
        if (value.getCompany_employee_id() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getCompany_employee_id());
        }
        if (value.getCompany_id() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindLong(2, value.getCompany_id());
        }
        if (value.getFname() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getFname());
        }
        if (value.getLname() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getLname());
        }
        // Same Boolean-to-integer mapping as in the insert: true becomes 1, false becomes 0, and
        // null becomes NULL.
        final Integer _tmp;
        if (value.getPhoto_required_from_mobile() == null) {
          _tmp = null;
        } else {
          _tmp = value.getPhoto_required_from_mobile() ? 1 : 0;
        }
        if (_tmp == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindLong(5, _tmp);
        }
        final Integer _tmp_1;
        if (value.getLocation_required_from_mobile() == null) {
          _tmp_1 = null;
        } else {
          _tmp_1 = value.getLocation_required_from_mobile() ? 1 : 0;
        }
        if (_tmp_1 == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindLong(6, _tmp_1);
        }
        // As in the insert, the job_name value goes to the job_list column and break_name goes to
        // break_list.
        if (value.getJob_name() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getJob_name());
        }
        // job_capture is again bound as the raw Integer, with no Boolean mapping.
        if (value.getJob_capture() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindLong(8, value.getJob_capture());
        }
        if (value.getBreak_name() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getBreak_name());
        }
        final Integer _tmp_2;
        if (value.getBreak_capture() == null) {
          _tmp_2 = null;
        } else {
          _tmp_2 = value.getBreak_capture() ? 1 : 0;
        }
        if (_tmp_2 == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindLong(10, _tmp_2);
        }
        if (value.getFaceid_image() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getFaceid_image());
        }
        if (value.getFaceid_image_data() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.getFaceid_image_data());
        }
        // The Double and Long fields that follow are bound the same way as in the insert, with a
        // null check before each unboxing.
        if (value.getMax_work_segment() == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindDouble(13, value.getMax_work_segment());
        }
        if (value.getMax_break_segment() == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindDouble(14, value.getMax_break_segment());
        }
        if (value.getLast_break() == null) {
          stmt.bindNull(15);
        } else {
          stmt.bindString(15, value.getLast_break());
        }
        if (value.getLast_break_id() == null) {
          stmt.bindNull(16);
        } else {
          stmt.bindString(16, value.getLast_break_id());
        }
        if (value.getLast_job_name() == null) {
          stmt.bindNull(17);
        } else {
          stmt.bindString(17, value.getLast_job_name());
        }
        if (value.getLast_job_id() == null) {
          stmt.bindNull(18);
        } else {
          stmt.bindString(18, value.getLast_job_id());
        }
        if (value.getLast_job_path() == null) {
          stmt.bindNull(19);
        } else {
          stmt.bindString(19, value.getLast_job_path());
        }
        if (value.getLast_punch_address() == null) {
          stmt.bindNull(20);
        } else {
          stmt.bindString(20, value.getLast_punch_address());
        }
        if (value.getLast_punch_latitude() == null) {
          stmt.bindNull(21);
        } else {
          stmt.bindDouble(21, value.getLast_punch_latitude());
        }
        if (value.getLast_punch_longitude() == null) {
          stmt.bindNull(22);
        } else {
          stmt.bindDouble(22, value.getLast_punch_longitude());
        }
        if (value.getLast_punch_timezone() == null) {
          stmt.bindNull(23);
        } else {
          stmt.bindString(23, value.getLast_punch_timezone());
        }
        if (value.getLast_punch_status() == null) {
          stmt.bindNull(24);
        } else {
          stmt.bindString(24, value.getLast_punch_status());
        }
        if (value.getLast_punch_time() == null) {
          stmt.bindNull(25);
        } else {
          stmt.bindLong(25, value.getLast_punch_time());
        }
        if (value.getWork_duration() == null) {
          stmt.bindNull(26);
        } else {
          stmt.bindLong(26, value.getWork_duration());
        }
        if (value.getWork_start_time() == null) {
          stmt.bindNull(27);
        } else {
          stmt.bindLong(27, value.getWork_start_time());
        }
        if (value.getLast_work_duration() == null) {
          stmt.bindNull(28);
        } else {
          stmt.bindLong(28, value.getLast_work_duration());
        }
        if (value.getLast_work_start_time() == null) {
          stmt.bindNull(29);
        } else {
          stmt.bindLong(29, value.getLast_work_start_time());
        }
        if (value.getLast_punch_elapsed_time() == null) {
          stmt.bindNull(30);
        } else {
          stmt.bindLong(30, value.getLast_punch_elapsed_time());
        }
        if (value.getPunch_faceid_image_data() == null) {
          stmt.bindNull(31);
        } else {
          stmt.bindString(31, value.getPunch_faceid_image_data());
        }
        if (value.getProfile_image() == null) {
          stmt.bindNull(32);
        } else {
          stmt.bindString(32, value.getProfile_image());
        }
        if (value.getProfile_image_data() == null) {
          stmt.bindNull(33);
        } else {
          stmt.bindString(33, value.getProfile_image_data());
        }
        if (value.getLast_work_custom_fields() == null) {
          stmt.bindNull(34);
        } else {
          stmt.bindString(34, value.getLast_work_custom_fields());
        }
        if (value.getLast_custom_fields_value() == null) {
          stmt.bindNull(35);
        } else {
          stmt.bindString(35, value.getLast_custom_fields_value());
        }
        // scheduled_restriction at position 36 uses the same 1/0/NULL mapping.
        final Integer _tmp_3;
        if (value.getScheduled_restriction() == null) {
          _tmp_3 = null;
        } else {
          _tmp_3 = value.getScheduled_restriction() ? 1 : 0;
        }
        if (_tmp_3 == null) {
          stmt.bindNull(36);
        } else {
          stmt.bindLong(36, _tmp_3);
        }
        if (value.getNext_shifts() == null) {
          stmt.bindNull(37);
        } else {
          stmt.bindString(37, value.getNext_shifts());
        }
        if (value.getLast_shifts() == null) {
          stmt.bindNull(38);
        } else {
          stmt.bindString(38, value.getLast_shifts());
        }
        if (value.getNearest_shifts() == null) {
          stmt.bindNull(39);
        } else {
          stmt.bindString(39, value.getNearest_shifts());
        }
        if (value.getEarly_clock_in_threshold() == null) {
          stmt.bindNull(40);
        } else {
          stmt.bindLong(40, value.getEarly_clock_in_threshold());
        }
        if (value.getCustom_fields_setting_str() == null) {
          stmt.bindNull(41);
        } else {
          stmt.bindString(41, value.getCustom_fields_setting_str());
        }
        if (value.getEnforce_break_configs() == null) {
          stmt.bindNull(42);
        } else {
          stmt.bindString(42, value.getEnforce_break_configs());
        }
        if (value.getEmployee_debug_data() == null) {
          stmt.bindNull(43);
        } else {
          stmt.bindString(43, value.getEmployee_debug_data());
        }
        // is_continuous_tracking_enabled at position 44 uses the same 1/0/NULL mapping.
        final Integer _tmp_4;
        if (value.is_continuous_tracking_enabled() == null) {
          _tmp_4 = null;
        } else {
          _tmp_4 = value.is_continuous_tracking_enabled() ? 1 : 0;
        }
        if (_tmp_4 == null) {
          stmt.bindNull(44);
        } else {
          stmt.bindLong(44, _tmp_4);
        }
        if (value.getLast_punch_uuid() == null) {
          stmt.bindNull(45);
        } else {
          stmt.bindString(45, value.getLast_punch_uuid());
        }
        // The same id is bound a second time, for the WHERE clause. The row is therefore located
        // by the id the object carries, and the key is set to that same value. This path cannot
        // move a row to a new id, because a changed id is used to find the row. A null id gives
        // WHERE company_employee_id = NULL, which is never true in SQL, so nothing is updated.
        if (value.getCompany_employee_id() == null) {
          stmt.bindNull(46);
        } else {
          stmt.bindString(46, value.getCompany_employee_id());
        }
      }
    };
  }

  @Override
  public long persistEmployee(final Employee employee) {
    __db.beginTransaction();
    try {
      // insertAndReturnId runs the bound INSERT OR REPLACE. When an old row is replaced, the id
      // returned belongs to the newly inserted row.
      long _result = __insertionAdapterOfEmployee.insertAndReturnId(employee);
      // This mark must come after the insert and before endTransaction. Without it, endTransaction
      // would roll back even a successful insert.
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      // Runs on both success and failure, so the database is never left with an open transaction
      // after this method returns or throws.
      __db.endTransaction();
    }
  }

  @Override
  public void updateEmployeeStatusWithPunch(final Employee employee) {
    __db.beginTransaction();
    try {
      // handle returns the number of rows changed, but the count is discarded here. A caller
      // cannot tell whether any row matched the id.
      __updateAdapterOfEmployee.handle(employee);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<Employee> getAll() {
    final String _sql = "SELECT * FROM employee";
    // Takes a statement with zero bind arguments. The statement must be handed back with release,
    // which the finally block below does.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The query runs before the try block, so if it throws there is no cursor to close.
    final Cursor _cursor = __db.query(_statement);
    try {
      // Column positions are looked up by name once, before the row loop, so the order of columns
      // in SELECT * does not matter. getColumnIndexOrThrow throws IllegalArgumentException when a
      // name is absent, for example if the table on disk lacks a column this code expects.
      final int _cursorIndexOfCompanyEmployeeId = _cursor.getColumnIndexOrThrow("company_employee_id");
      final int _cursorIndexOfCompanyId = _cursor.getColumnIndexOrThrow("company_id");
      final int _cursorIndexOfFname = _cursor.getColumnIndexOrThrow("fname");
      final int _cursorIndexOfLname = _cursor.getColumnIndexOrThrow("lname");
      final int _cursorIndexOfPhotoRequiredFromMobile = _cursor.getColumnIndexOrThrow("photo_required_from_mobile");
      final int _cursorIndexOfLocationRequiredFromMobile = _cursor.getColumnIndexOrThrow("location_required_from_mobile");
      // The job_list and break_list column indexes are stored in variables named after the
      // entity's job_name and break_name properties.
      final int _cursorIndexOfJobName = _cursor.getColumnIndexOrThrow("job_list");
      final int _cursorIndexOfJobCapture = _cursor.getColumnIndexOrThrow("job_capture");
      final int _cursorIndexOfBreakName = _cursor.getColumnIndexOrThrow("break_list");
      final int _cursorIndexOfBreakCapture = _cursor.getColumnIndexOrThrow("break_capture");
      final int _cursorIndexOfFaceidImage = _cursor.getColumnIndexOrThrow("faceid_image");
      final int _cursorIndexOfFaceidImageData = _cursor.getColumnIndexOrThrow("faceid_image_data");
      final int _cursorIndexOfMaxWorkSegment = _cursor.getColumnIndexOrThrow("max_work_segment");
      final int _cursorIndexOfMaxBreakSegment = _cursor.getColumnIndexOrThrow("max_break_segment");
      final int _cursorIndexOfLastBreak = _cursor.getColumnIndexOrThrow("last_break");
      final int _cursorIndexOfLastBreakId = _cursor.getColumnIndexOrThrow("last_break_id");
      final int _cursorIndexOfLastJobName = _cursor.getColumnIndexOrThrow("last_job_name");
      final int _cursorIndexOfLastJobId = _cursor.getColumnIndexOrThrow("last_job_id");
      final int _cursorIndexOfLastJobPath = _cursor.getColumnIndexOrThrow("last_job_path");
      final int _cursorIndexOfLastPunchAddress = _cursor.getColumnIndexOrThrow("last_punch_address");
      final int _cursorIndexOfLastPunchLatitude = _cursor.getColumnIndexOrThrow("last_punch_latitude");
      final int _cursorIndexOfLastPunchLongitude = _cursor.getColumnIndexOrThrow("last_punch_longitude");
      final int _cursorIndexOfLastPunchTimezone = _cursor.getColumnIndexOrThrow("last_punch_timezone");
      final int _cursorIndexOfLastPunchStatus = _cursor.getColumnIndexOrThrow("last_punch_status");
      final int _cursorIndexOfLastPunchTime = _cursor.getColumnIndexOrThrow("last_punch_time");
      final int _cursorIndexOfWorkDuration = _cursor.getColumnIndexOrThrow("work_duration");
      final int _cursorIndexOfWorkStartTime = _cursor.getColumnIndexOrThrow("work_start_time");
      final int _cursorIndexOfLastWorkDuration = _cursor.getColumnIndexOrThrow("last_work_duration");
      final int _cursorIndexOfLastWorkStartTime = _cursor.getColumnIndexOrThrow("last_work_start_time");
      final int _cursorIndexOfLastPunchElapsedTime = _cursor.getColumnIndexOrThrow("last_punch_elapsed_time");
      final int _cursorIndexOfPunchFaceidImageData = _cursor.getColumnIndexOrThrow("punch_faceid_image_data");
      final int _cursorIndexOfProfileImage = _cursor.getColumnIndexOrThrow("profile_image");
      final int _cursorIndexOfProfileImageData = _cursor.getColumnIndexOrThrow("profile_image_data");
      final int _cursorIndexOfLastWorkCustomFields = _cursor.getColumnIndexOrThrow("last_work_custom_fields");
      final int _cursorIndexOfLastCustomFieldsValue = _cursor.getColumnIndexOrThrow("last_custom_fields_value");
      final int _cursorIndexOfScheduledRestriction = _cursor.getColumnIndexOrThrow("scheduled_restriction");
      final int _cursorIndexOfNextShifts = _cursor.getColumnIndexOrThrow("next_shifts");
      final int _cursorIndexOfLastShifts = _cursor.getColumnIndexOrThrow("last_shifts");
      final int _cursorIndexOfNearestShifts = _cursor.getColumnIndexOrThrow("nearest_shifts");
      final int _cursorIndexOfEarlyClockInThreshold = _cursor.getColumnIndexOrThrow("early_clock_in_threshold");
      final int _cursorIndexOfCustomFieldsSettingStr = _cursor.getColumnIndexOrThrow("custom_fields_setting_str");
      final int _cursorIndexOfEnforceBreakConfigs = _cursor.getColumnIndexOrThrow("enforce_break_configs");
      final int _cursorIndexOfEmployeeDebugData = _cursor.getColumnIndexOrThrow("employee_debug_data");
      final int _cursorIndexOfIsContinuousTrackingEnabled = _cursor.getColumnIndexOrThrow("is_continuous_tracking_enabled");
      final int _cursorIndexOfLastPunchUuid = _cursor.getColumnIndexOrThrow("last_punch_uuid");
      // Sized from the cursor's row count. An empty table yields an empty list, never null.
      final List<Employee> _result = new ArrayList<Employee>(_cursor.getCount());
      // The cursor starts before the first row, so moveToNext is needed even for the first row. It
      // returns false once every row has been read, which ends the loop.
      while (_cursor.moveToNext()) {
        final Employee _item;
        final String _tmpCompany_employee_id;
        // Each column is checked with isNull before it is read, because the typed getters return 0
        // or a default for NULL cells. Reading first would turn a missing value into a real one.
        if (_cursor.isNull(_cursorIndexOfCompanyEmployeeId)) {
          _tmpCompany_employee_id = null;
        } else {
          _tmpCompany_employee_id = _cursor.getString(_cursorIndexOfCompanyEmployeeId);
        }
        final Integer _tmpCompany_id;
        if (_cursor.isNull(_cursorIndexOfCompanyId)) {
          _tmpCompany_id = null;
        } else {
          // company_id is read back with getInt, as a 32-bit int, even though it was written with
          // bindLong.
          _tmpCompany_id = _cursor.getInt(_cursorIndexOfCompanyId);
        }
        final String _tmpFname;
        if (_cursor.isNull(_cursorIndexOfFname)) {
          _tmpFname = null;
        } else {
          _tmpFname = _cursor.getString(_cursorIndexOfFname);
        }
        final String _tmpLname;
        if (_cursor.isNull(_cursorIndexOfLname)) {
          _tmpLname = null;
        } else {
          _tmpLname = _cursor.getString(_cursorIndexOfLname);
        }
        // The Boolean is decoded in two steps. NULL gives null, 0 gives false, and any other
        // integer gives true. For example, a stored 1 or 5 both become true.
        final Boolean _tmpPhoto_required_from_mobile;
        final Integer _tmp;
        if (_cursor.isNull(_cursorIndexOfPhotoRequiredFromMobile)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getInt(_cursorIndexOfPhotoRequiredFromMobile);
        }
        if (_tmp == null) {
          _tmpPhoto_required_from_mobile = null;
        } else {
          _tmpPhoto_required_from_mobile = _tmp != 0;
        }
        final Boolean _tmpLocation_required_from_mobile;
        final Integer _tmp_1;
        if (_cursor.isNull(_cursorIndexOfLocationRequiredFromMobile)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getInt(_cursorIndexOfLocationRequiredFromMobile);
        }
        if (_tmp_1 == null) {
          _tmpLocation_required_from_mobile = null;
        } else {
          _tmpLocation_required_from_mobile = _tmp_1 != 0;
        }
        final String _tmpJob_name;
        if (_cursor.isNull(_cursorIndexOfJobName)) {
          _tmpJob_name = null;
        } else {
          _tmpJob_name = _cursor.getString(_cursorIndexOfJobName);
        }
        // job_capture is read as a plain Integer with no Boolean decoding, matching how it was
        // written.
        final Integer _tmpJob_capture;
        if (_cursor.isNull(_cursorIndexOfJobCapture)) {
          _tmpJob_capture = null;
        } else {
          _tmpJob_capture = _cursor.getInt(_cursorIndexOfJobCapture);
        }
        final String _tmpBreak_name;
        if (_cursor.isNull(_cursorIndexOfBreakName)) {
          _tmpBreak_name = null;
        } else {
          _tmpBreak_name = _cursor.getString(_cursorIndexOfBreakName);
        }
        final Boolean _tmpBreak_capture;
        final Integer _tmp_2;
        if (_cursor.isNull(_cursorIndexOfBreakCapture)) {
          _tmp_2 = null;
        } else {
          _tmp_2 = _cursor.getInt(_cursorIndexOfBreakCapture);
        }
        if (_tmp_2 == null) {
          _tmpBreak_capture = null;
        } else {
          _tmpBreak_capture = _tmp_2 != 0;
        }
        final String _tmpFaceid_image;
        if (_cursor.isNull(_cursorIndexOfFaceidImage)) {
          _tmpFaceid_image = null;
        } else {
          _tmpFaceid_image = _cursor.getString(_cursorIndexOfFaceidImage);
        }
        final String _tmpFaceid_image_data;
        if (_cursor.isNull(_cursorIndexOfFaceidImageData)) {
          _tmpFaceid_image_data = null;
        } else {
          _tmpFaceid_image_data = _cursor.getString(_cursorIndexOfFaceidImageData);
        }
        // REAL columns come back through getDouble, so the segment limits keep the fractional
        // values they were written with.
        final Double _tmpMax_work_segment;
        if (_cursor.isNull(_cursorIndexOfMaxWorkSegment)) {
          _tmpMax_work_segment = null;
        } else {
          _tmpMax_work_segment = _cursor.getDouble(_cursorIndexOfMaxWorkSegment);
        }
        final Double _tmpMax_break_segment;
        if (_cursor.isNull(_cursorIndexOfMaxBreakSegment)) {
          _tmpMax_break_segment = null;
        } else {
          _tmpMax_break_segment = _cursor.getDouble(_cursorIndexOfMaxBreakSegment);
        }
        final String _tmpLast_break;
        if (_cursor.isNull(_cursorIndexOfLastBreak)) {
          _tmpLast_break = null;
        } else {
          _tmpLast_break = _cursor.getString(_cursorIndexOfLastBreak);
        }
        final String _tmpLast_break_id;
        if (_cursor.isNull(_cursorIndexOfLastBreakId)) {
          _tmpLast_break_id = null;
        } else {
          _tmpLast_break_id = _cursor.getString(_cursorIndexOfLastBreakId);
        }
        final String _tmpLast_job_name;
        if (_cursor.isNull(_cursorIndexOfLastJobName)) {
          _tmpLast_job_name = null;
        } else {
          _tmpLast_job_name = _cursor.getString(_cursorIndexOfLastJobName);
        }
        final String _tmpLast_job_id;
        if (_cursor.isNull(_cursorIndexOfLastJobId)) {
          _tmpLast_job_id = null;
        } else {
          _tmpLast_job_id = _cursor.getString(_cursorIndexOfLastJobId);
        }
        final String _tmpLast_job_path;
        if (_cursor.isNull(_cursorIndexOfLastJobPath)) {
          _tmpLast_job_path = null;
        } else {
          _tmpLast_job_path = _cursor.getString(_cursorIndexOfLastJobPath);
        }
        final String _tmpLast_punch_address;
        if (_cursor.isNull(_cursorIndexOfLastPunchAddress)) {
          _tmpLast_punch_address = null;
        } else {
          _tmpLast_punch_address = _cursor.getString(_cursorIndexOfLastPunchAddress);
        }
        // Latitude and longitude come back as Doubles, or null when the column is NULL.
        final Double _tmpLast_punch_latitude;
        if (_cursor.isNull(_cursorIndexOfLastPunchLatitude)) {
          _tmpLast_punch_latitude = null;
        } else {
          _tmpLast_punch_latitude = _cursor.getDouble(_cursorIndexOfLastPunchLatitude);
        }
        final Double _tmpLast_punch_longitude;
        if (_cursor.isNull(_cursorIndexOfLastPunchLongitude)) {
          _tmpLast_punch_longitude = null;
        } else {
          _tmpLast_punch_longitude = _cursor.getDouble(_cursorIndexOfLastPunchLongitude);
        }
        final String _tmpLast_punch_timezone;
        if (_cursor.isNull(_cursorIndexOfLastPunchTimezone)) {
          _tmpLast_punch_timezone = null;
        } else {
          _tmpLast_punch_timezone = _cursor.getString(_cursorIndexOfLastPunchTimezone);
        }
        final String _tmpLast_punch_status;
        if (_cursor.isNull(_cursorIndexOfLastPunchStatus)) {
          _tmpLast_punch_status = null;
        } else {
          _tmpLast_punch_status = _cursor.getString(_cursorIndexOfLastPunchStatus);
        }
        // The time and duration columns come back as Longs, so the full 64-bit values written by
        // bindLong are kept.
        final Long _tmpLast_punch_time;
        if (_cursor.isNull(_cursorIndexOfLastPunchTime)) {
          _tmpLast_punch_time = null;
        } else {
          _tmpLast_punch_time = _cursor.getLong(_cursorIndexOfLastPunchTime);
        }
        final Long _tmpWork_duration;
        if (_cursor.isNull(_cursorIndexOfWorkDuration)) {
          _tmpWork_duration = null;
        } else {
          _tmpWork_duration = _cursor.getLong(_cursorIndexOfWorkDuration);
        }
        final Long _tmpWork_start_time;
        if (_cursor.isNull(_cursorIndexOfWorkStartTime)) {
          _tmpWork_start_time = null;
        } else {
          _tmpWork_start_time = _cursor.getLong(_cursorIndexOfWorkStartTime);
        }
        final Long _tmpLast_work_duration;
        if (_cursor.isNull(_cursorIndexOfLastWorkDuration)) {
          _tmpLast_work_duration = null;
        } else {
          _tmpLast_work_duration = _cursor.getLong(_cursorIndexOfLastWorkDuration);
        }
        final Long _tmpLast_work_start_time;
        if (_cursor.isNull(_cursorIndexOfLastWorkStartTime)) {
          _tmpLast_work_start_time = null;
        } else {
          _tmpLast_work_start_time = _cursor.getLong(_cursorIndexOfLastWorkStartTime);
        }
        final Long _tmpLast_punch_elapsed_time;
        if (_cursor.isNull(_cursorIndexOfLastPunchElapsedTime)) {
          _tmpLast_punch_elapsed_time = null;
        } else {
          _tmpLast_punch_elapsed_time = _cursor.getLong(_cursorIndexOfLastPunchElapsedTime);
        }
        final String _tmpPunch_faceid_image_data;
        if (_cursor.isNull(_cursorIndexOfPunchFaceidImageData)) {
          _tmpPunch_faceid_image_data = null;
        } else {
          _tmpPunch_faceid_image_data = _cursor.getString(_cursorIndexOfPunchFaceidImageData);
        }
        final String _tmpProfile_image;
        if (_cursor.isNull(_cursorIndexOfProfileImage)) {
          _tmpProfile_image = null;
        } else {
          _tmpProfile_image = _cursor.getString(_cursorIndexOfProfileImage);
        }
        final String _tmpProfile_image_data;
        if (_cursor.isNull(_cursorIndexOfProfileImageData)) {
          _tmpProfile_image_data = null;
        } else {
          _tmpProfile_image_data = _cursor.getString(_cursorIndexOfProfileImageData);
        }
        final String _tmpLast_work_custom_fields;
        if (_cursor.isNull(_cursorIndexOfLastWorkCustomFields)) {
          _tmpLast_work_custom_fields = null;
        } else {
          _tmpLast_work_custom_fields = _cursor.getString(_cursorIndexOfLastWorkCustomFields);
        }
        final String _tmpLast_custom_fields_value;
        if (_cursor.isNull(_cursorIndexOfLastCustomFieldsValue)) {
          _tmpLast_custom_fields_value = null;
        } else {
          _tmpLast_custom_fields_value = _cursor.getString(_cursorIndexOfLastCustomFieldsValue);
        }
        // scheduled_restriction is decoded with the same NULL, 0 and nonzero rule as the other
        // Boolean columns.
        final Boolean _tmpScheduled_restriction;
        final Integer _tmp_3;
        if (_cursor.isNull(_cursorIndexOfScheduledRestriction)) {
          _tmp_3 = null;
        } else {
          _tmp_3 = _cursor.getInt(_cursorIndexOfScheduledRestriction);
        }
        if (_tmp_3 == null) {
          _tmpScheduled_restriction = null;
        } else {
          _tmpScheduled_restriction = _tmp_3 != 0;
        }
        final String _tmpNext_shifts;
        if (_cursor.isNull(_cursorIndexOfNextShifts)) {
          _tmpNext_shifts = null;
        } else {
          _tmpNext_shifts = _cursor.getString(_cursorIndexOfNextShifts);
        }
        final String _tmpLast_shifts;
        if (_cursor.isNull(_cursorIndexOfLastShifts)) {
          _tmpLast_shifts = null;
        } else {
          _tmpLast_shifts = _cursor.getString(_cursorIndexOfLastShifts);
        }
        final String _tmpNearest_shifts;
        if (_cursor.isNull(_cursorIndexOfNearestShifts)) {
          _tmpNearest_shifts = null;
        } else {
          _tmpNearest_shifts = _cursor.getString(_cursorIndexOfNearestShifts);
        }
        // early_clock_in_threshold is read as a Long, matching its bindLong write.
        final Long _tmpEarly_clock_in_threshold;
        if (_cursor.isNull(_cursorIndexOfEarlyClockInThreshold)) {
          _tmpEarly_clock_in_threshold = null;
        } else {
          _tmpEarly_clock_in_threshold = _cursor.getLong(_cursorIndexOfEarlyClockInThreshold);
        }
        final String _tmpCustom_fields_setting_str;
        if (_cursor.isNull(_cursorIndexOfCustomFieldsSettingStr)) {
          _tmpCustom_fields_setting_str = null;
        } else {
          _tmpCustom_fields_setting_str = _cursor.getString(_cursorIndexOfCustomFieldsSettingStr);
        }
        final String _tmpEnforce_break_configs;
        if (_cursor.isNull(_cursorIndexOfEnforceBreakConfigs)) {
          _tmpEnforce_break_configs = null;
        } else {
          _tmpEnforce_break_configs = _cursor.getString(_cursorIndexOfEnforceBreakConfigs);
        }
        final String _tmpEmployee_debug_data;
        if (_cursor.isNull(_cursorIndexOfEmployeeDebugData)) {
          _tmpEmployee_debug_data = null;
        } else {
          _tmpEmployee_debug_data = _cursor.getString(_cursorIndexOfEmployeeDebugData);
        }
        // is_continuous_tracking_enabled is decoded with the same NULL, 0 and nonzero rule.
        final Boolean _tmpIs_continuous_tracking_enabled;
        final Integer _tmp_4;
        if (_cursor.isNull(_cursorIndexOfIsContinuousTrackingEnabled)) {
          _tmp_4 = null;
        } else {
          _tmp_4 = _cursor.getInt(_cursorIndexOfIsContinuousTrackingEnabled);
        }
        if (_tmp_4 == null) {
          _tmpIs_continuous_tracking_enabled = null;
        } else {
          _tmpIs_continuous_tracking_enabled = _tmp_4 != 0;
        }
        final String _tmpLast_punch_uuid;
        if (_cursor.isNull(_cursorIndexOfLastPunchUuid)) {
          _tmpLast_punch_uuid = null;
        } else {
          _tmpLast_punch_uuid = _cursor.getString(_cursorIndexOfLastPunchUuid);
        }
        // The constructor arguments follow the column order of the INSERT text. Swapping two
        // arguments of the same type, such as fname and lname, would still compile but would
        // silently exchange the data.
        _item = new Employee(_tmpCompany_employee_id,_tmpCompany_id,_tmpFname,_tmpLname,_tmpPhoto_required_from_mobile,_tmpLocation_required_from_mobile,_tmpJob_name,_tmpJob_capture,_tmpBreak_name,_tmpBreak_capture,_tmpFaceid_image,_tmpFaceid_image_data,_tmpMax_work_segment,_tmpMax_break_segment,_tmpLast_break,_tmpLast_break_id,_tmpLast_job_name,_tmpLast_job_id,_tmpLast_job_path,_tmpLast_punch_address,_tmpLast_punch_latitude,_tmpLast_punch_longitude,_tmpLast_punch_timezone,_tmpLast_punch_status,_tmpLast_punch_time,_tmpWork_duration,_tmpWork_start_time,_tmpLast_work_duration,_tmpLast_work_start_time,_tmpLast_punch_elapsed_time,_tmpPunch_faceid_image_data,_tmpProfile_image,_tmpProfile_image_data,_tmpLast_work_custom_fields,_tmpLast_custom_fields_value,_tmpScheduled_restriction,_tmpNext_shifts,_tmpLast_shifts,_tmpNearest_shifts,_tmpEarly_clock_in_threshold,_tmpCustom_fields_setting_str,_tmpEnforce_break_configs,_tmpEmployee_debug_data,_tmpIs_continuous_tracking_enabled,_tmpLast_punch_uuid);
        _result.add(_item);
      }
      return _result;
    } finally {
      // Closes the cursor even if a column lookup or a read throws, so the cursor's resources are
      // not held open.
      _cursor.close();
      // Returns the pooled query object after the cursor is closed. Skipping this would keep it
      // out of the pool.
      _statement.release();
    }
  }

  @Override
  public Employee fetchEmployeeById(final String employeeId) {
    // The table name and the column qualifier differ in case from `Employee`, but SQLite
    // identifiers are case-insensitive, so both refer to the same table. LIMIT 1 makes the result
    // at most one row, even if several rows share the id.
    final String _sql = "SELECT * FROM employee WHERE Employee.company_employee_id = ? LIMIT 1";
    // Acquired with room for exactly one bind argument, the id.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null id is bound as NULL. Since `= NULL` is never true in SQL, the lookup then finds
    // nothing and the method returns null, even if a row with a NULL key exists.
    if (employeeId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, employeeId);
    }
    // As in getAll, the query runs before the try block, so a failed query leaves nothing to
    // close.
    final Cursor _cursor = __db.query(_statement);
    try {
      // Column positions are resolved by name in the same way as in getAll, and the lookup throws
      // if a column is missing.
      final int _cursorIndexOfCompanyEmployeeId = _cursor.getColumnIndexOrThrow("company_employee_id");
      final int _cursorIndexOfCompanyId = _cursor.getColumnIndexOrThrow("company_id");
      final int _cursorIndexOfFname = _cursor.getColumnIndexOrThrow("fname");
      final int _cursorIndexOfLname = _cursor.getColumnIndexOrThrow("lname");
      final int _cursorIndexOfPhotoRequiredFromMobile = _cursor.getColumnIndexOrThrow("photo_required_from_mobile");
      final int _cursorIndexOfLocationRequiredFromMobile = _cursor.getColumnIndexOrThrow("location_required_from_mobile");
      final int _cursorIndexOfJobName = _cursor.getColumnIndexOrThrow("job_list");
      final int _cursorIndexOfJobCapture = _cursor.getColumnIndexOrThrow("job_capture");
      final int _cursorIndexOfBreakName = _cursor.getColumnIndexOrThrow("break_list");
      final int _cursorIndexOfBreakCapture = _cursor.getColumnIndexOrThrow("break_capture");
      final int _cursorIndexOfFaceidImage = _cursor.getColumnIndexOrThrow("faceid_image");
      final int _cursorIndexOfFaceidImageData = _cursor.getColumnIndexOrThrow("faceid_image_data");
      final int _cursorIndexOfMaxWorkSegment = _cursor.getColumnIndexOrThrow("max_work_segment");
      final int _cursorIndexOfMaxBreakSegment = _cursor.getColumnIndexOrThrow("max_break_segment");
      final int _cursorIndexOfLastBreak = _cursor.getColumnIndexOrThrow("last_break");
      final int _cursorIndexOfLastBreakId = _cursor.getColumnIndexOrThrow("last_break_id");
      final int _cursorIndexOfLastJobName = _cursor.getColumnIndexOrThrow("last_job_name");
      final int _cursorIndexOfLastJobId = _cursor.getColumnIndexOrThrow("last_job_id");
      final int _cursorIndexOfLastJobPath = _cursor.getColumnIndexOrThrow("last_job_path");
      final int _cursorIndexOfLastPunchAddress = _cursor.getColumnIndexOrThrow("last_punch_address");
      final int _cursorIndexOfLastPunchLatitude = _cursor.getColumnIndexOrThrow("last_punch_latitude");
      final int _cursorIndexOfLastPunchLongitude = _cursor.getColumnIndexOrThrow("last_punch_longitude");
      final int _cursorIndexOfLastPunchTimezone = _cursor.getColumnIndexOrThrow("last_punch_timezone");
      final int _cursorIndexOfLastPunchStatus = _cursor.getColumnIndexOrThrow("last_punch_status");
      final int _cursorIndexOfLastPunchTime = _cursor.getColumnIndexOrThrow("last_punch_time");
      final int _cursorIndexOfWorkDuration = _cursor.getColumnIndexOrThrow("work_duration");
      final int _cursorIndexOfWorkStartTime = _cursor.getColumnIndexOrThrow("work_start_time");
      final int _cursorIndexOfLastWorkDuration = _cursor.getColumnIndexOrThrow("last_work_duration");
      final int _cursorIndexOfLastWorkStartTime = _cursor.getColumnIndexOrThrow("last_work_start_time");
      final int _cursorIndexOfLastPunchElapsedTime = _cursor.getColumnIndexOrThrow("last_punch_elapsed_time");
      final int _cursorIndexOfPunchFaceidImageData = _cursor.getColumnIndexOrThrow("punch_faceid_image_data");
      final int _cursorIndexOfProfileImage = _cursor.getColumnIndexOrThrow("profile_image");
      final int _cursorIndexOfProfileImageData = _cursor.getColumnIndexOrThrow("profile_image_data");
      final int _cursorIndexOfLastWorkCustomFields = _cursor.getColumnIndexOrThrow("last_work_custom_fields");
      final int _cursorIndexOfLastCustomFieldsValue = _cursor.getColumnIndexOrThrow("last_custom_fields_value");
      final int _cursorIndexOfScheduledRestriction = _cursor.getColumnIndexOrThrow("scheduled_restriction");
      final int _cursorIndexOfNextShifts = _cursor.getColumnIndexOrThrow("next_shifts");
      final int _cursorIndexOfLastShifts = _cursor.getColumnIndexOrThrow("last_shifts");
      final int _cursorIndexOfNearestShifts = _cursor.getColumnIndexOrThrow("nearest_shifts");
      final int _cursorIndexOfEarlyClockInThreshold = _cursor.getColumnIndexOrThrow("early_clock_in_threshold");
      final int _cursorIndexOfCustomFieldsSettingStr = _cursor.getColumnIndexOrThrow("custom_fields_setting_str");
      final int _cursorIndexOfEnforceBreakConfigs = _cursor.getColumnIndexOrThrow("enforce_break_configs");
      final int _cursorIndexOfEmployeeDebugData = _cursor.getColumnIndexOrThrow("employee_debug_data");
      final int _cursorIndexOfIsContinuousTrackingEnabled = _cursor.getColumnIndexOrThrow("is_continuous_tracking_enabled");
      final int _cursorIndexOfLastPunchUuid = _cursor.getColumnIndexOrThrow("last_punch_uuid");
      final Employee _result;
      // moveToFirst returns false when the query matched no row, which sends control to the branch
      // that returns null.
      if (_cursor.moveToFirst()) {
        final String _tmpCompany_employee_id;
        if (_cursor.isNull(_cursorIndexOfCompanyEmployeeId)) {
          _tmpCompany_employee_id = null;
        } else {
          _tmpCompany_employee_id = _cursor.getString(_cursorIndexOfCompanyEmployeeId);
        }
        final Integer _tmpCompany_id;
        if (_cursor.isNull(_cursorIndexOfCompanyId)) {
          _tmpCompany_id = null;
        } else {
          // company_id is read as a 32-bit int, as in getAll.
          _tmpCompany_id = _cursor.getInt(_cursorIndexOfCompanyId);
        }
        final String _tmpFname;
        if (_cursor.isNull(_cursorIndexOfFname)) {
          _tmpFname = null;
        } else {
          _tmpFname = _cursor.getString(_cursorIndexOfFname);
        }
        final String _tmpLname;
        if (_cursor.isNull(_cursorIndexOfLname)) {
          _tmpLname = null;
        } else {
          _tmpLname = _cursor.getString(_cursorIndexOfLname);
        }
        // Decoded as in getAll: NULL gives null, 0 gives false, and any other value gives true.
        final Boolean _tmpPhoto_required_from_mobile;
        final Integer _tmp;
        if (_cursor.isNull(_cursorIndexOfPhotoRequiredFromMobile)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getInt(_cursorIndexOfPhotoRequiredFromMobile);
        }
        if (_tmp == null) {
          _tmpPhoto_required_from_mobile = null;
        } else {
          _tmpPhoto_required_from_mobile = _tmp != 0;
        }
        final Boolean _tmpLocation_required_from_mobile;
        final Integer _tmp_1;
        if (_cursor.isNull(_cursorIndexOfLocationRequiredFromMobile)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getInt(_cursorIndexOfLocationRequiredFromMobile);
        }
        if (_tmp_1 == null) {
          _tmpLocation_required_from_mobile = null;
        } else {
          _tmpLocation_required_from_mobile = _tmp_1 != 0;
        }
        final String _tmpJob_name;
        if (_cursor.isNull(_cursorIndexOfJobName)) {
          _tmpJob_name = null;
        } else {
          _tmpJob_name = _cursor.getString(_cursorIndexOfJobName);
        }
        // job_capture again stays a raw Integer with no Boolean decoding.
        final Integer _tmpJob_capture;
        if (_cursor.isNull(_cursorIndexOfJobCapture)) {
          _tmpJob_capture = null;
        } else {
          _tmpJob_capture = _cursor.getInt(_cursorIndexOfJobCapture);
        }
        final String _tmpBreak_name;
        if (_cursor.isNull(_cursorIndexOfBreakName)) {
          _tmpBreak_name = null;
        } else {
          _tmpBreak_name = _cursor.getString(_cursorIndexOfBreakName);
        }
        final Boolean _tmpBreak_capture;
        final Integer _tmp_2;
        if (_cursor.isNull(_cursorIndexOfBreakCapture)) {
          _tmp_2 = null;
        } else {
          _tmp_2 = _cursor.getInt(_cursorIndexOfBreakCapture);
        }
        if (_tmp_2 == null) {
          _tmpBreak_capture = null;
        } else {
          _tmpBreak_capture = _tmp_2 != 0;
        }
        final String _tmpFaceid_image;
        if (_cursor.isNull(_cursorIndexOfFaceidImage)) {
          _tmpFaceid_image = null;
        } else {
          _tmpFaceid_image = _cursor.getString(_cursorIndexOfFaceidImage);
        }
        final String _tmpFaceid_image_data;
        if (_cursor.isNull(_cursorIndexOfFaceidImageData)) {
          _tmpFaceid_image_data = null;
        } else {
          _tmpFaceid_image_data = _cursor.getString(_cursorIndexOfFaceidImageData);
        }
        final Double _tmpMax_work_segment;
        if (_cursor.isNull(_cursorIndexOfMaxWorkSegment)) {
          _tmpMax_work_segment = null;
        } else {
          _tmpMax_work_segment = _cursor.getDouble(_cursorIndexOfMaxWorkSegment);
        }
        final Double _tmpMax_break_segment;
        if (_cursor.isNull(_cursorIndexOfMaxBreakSegment)) {
          _tmpMax_break_segment = null;
        } else {
          _tmpMax_break_segment = _cursor.getDouble(_cursorIndexOfMaxBreakSegment);
        }
        final String _tmpLast_break;
        if (_cursor.isNull(_cursorIndexOfLastBreak)) {
          _tmpLast_break = null;
        } else {
          _tmpLast_break = _cursor.getString(_cursorIndexOfLastBreak);
        }
        final String _tmpLast_break_id;
        if (_cursor.isNull(_cursorIndexOfLastBreakId)) {
          _tmpLast_break_id = null;
        } else {
          _tmpLast_break_id = _cursor.getString(_cursorIndexOfLastBreakId);
        }
        final String _tmpLast_job_name;
        if (_cursor.isNull(_cursorIndexOfLastJobName)) {
          _tmpLast_job_name = null;
        } else {
          _tmpLast_job_name = _cursor.getString(_cursorIndexOfLastJobName);
        }
        final String _tmpLast_job_id;
        if (_cursor.isNull(_cursorIndexOfLastJobId)) {
          _tmpLast_job_id = null;
        } else {
          _tmpLast_job_id = _cursor.getString(_cursorIndexOfLastJobId);
        }
        final String _tmpLast_job_path;
        if (_cursor.isNull(_cursorIndexOfLastJobPath)) {
          _tmpLast_job_path = null;
        } else {
          _tmpLast_job_path = _cursor.getString(_cursorIndexOfLastJobPath);
        }
        final String _tmpLast_punch_address;
        if (_cursor.isNull(_cursorIndexOfLastPunchAddress)) {
          _tmpLast_punch_address = null;
        } else {
          _tmpLast_punch_address = _cursor.getString(_cursorIndexOfLastPunchAddress);
        }
        final Double _tmpLast_punch_latitude;
        if (_cursor.isNull(_cursorIndexOfLastPunchLatitude)) {
          _tmpLast_punch_latitude = null;
        } else {
          _tmpLast_punch_latitude = _cursor.getDouble(_cursorIndexOfLastPunchLatitude);
        }
        final Double _tmpLast_punch_longitude;
        if (_cursor.isNull(_cursorIndexOfLastPunchLongitude)) {
          _tmpLast_punch_longitude = null;
        } else {
          _tmpLast_punch_longitude = _cursor.getDouble(_cursorIndexOfLastPunchLongitude);
        }
        final String _tmpLast_punch_timezone;
        if (_cursor.isNull(_cursorIndexOfLastPunchTimezone)) {
          _tmpLast_punch_timezone = null;
        } else {
          _tmpLast_punch_timezone = _cursor.getString(_cursorIndexOfLastPunchTimezone);
        }
        final String _tmpLast_punch_status;
        if (_cursor.isNull(_cursorIndexOfLastPunchStatus)) {
          _tmpLast_punch_status = null;
        } else {
          _tmpLast_punch_status = _cursor.getString(_cursorIndexOfLastPunchStatus);
        }
        // The Long time fields are read with getLong, and each is null-checked first so a NULL
        // cell stays null instead of becoming 0.
        final Long _tmpLast_punch_time;
        if (_cursor.isNull(_cursorIndexOfLastPunchTime)) {
          _tmpLast_punch_time = null;
        } else {
          _tmpLast_punch_time = _cursor.getLong(_cursorIndexOfLastPunchTime);
        }
        final Long _tmpWork_duration;
        if (_cursor.isNull(_cursorIndexOfWorkDuration)) {
          _tmpWork_duration = null;
        } else {
          _tmpWork_duration = _cursor.getLong(_cursorIndexOfWorkDuration);
        }
        final Long _tmpWork_start_time;
        if (_cursor.isNull(_cursorIndexOfWorkStartTime)) {
          _tmpWork_start_time = null;
        } else {
          _tmpWork_start_time = _cursor.getLong(_cursorIndexOfWorkStartTime);
        }
        final Long _tmpLast_work_duration;
        if (_cursor.isNull(_cursorIndexOfLastWorkDuration)) {
          _tmpLast_work_duration = null;
        } else {
          _tmpLast_work_duration = _cursor.getLong(_cursorIndexOfLastWorkDuration);
        }
        final Long _tmpLast_work_start_time;
        if (_cursor.isNull(_cursorIndexOfLastWorkStartTime)) {
          _tmpLast_work_start_time = null;
        } else {
          _tmpLast_work_start_time = _cursor.getLong(_cursorIndexOfLastWorkStartTime);
        }
        final Long _tmpLast_punch_elapsed_time;
        if (_cursor.isNull(_cursorIndexOfLastPunchElapsedTime)) {
          _tmpLast_punch_elapsed_time = null;
        } else {
          _tmpLast_punch_elapsed_time = _cursor.getLong(_cursorIndexOfLastPunchElapsedTime);
        }
        final String _tmpPunch_faceid_image_data;
        if (_cursor.isNull(_cursorIndexOfPunchFaceidImageData)) {
          _tmpPunch_faceid_image_data = null;
        } else {
          _tmpPunch_faceid_image_data = _cursor.getString(_cursorIndexOfPunchFaceidImageData);
        }
        final String _tmpProfile_image;
        if (_cursor.isNull(_cursorIndexOfProfileImage)) {
          _tmpProfile_image = null;
        } else {
          _tmpProfile_image = _cursor.getString(_cursorIndexOfProfileImage);
        }
        final String _tmpProfile_image_data;
        if (_cursor.isNull(_cursorIndexOfProfileImageData)) {
          _tmpProfile_image_data = null;
        } else {
          _tmpProfile_image_data = _cursor.getString(_cursorIndexOfProfileImageData);
        }
        final String _tmpLast_work_custom_fields;
        if (_cursor.isNull(_cursorIndexOfLastWorkCustomFields)) {
          _tmpLast_work_custom_fields = null;
        } else {
          _tmpLast_work_custom_fields = _cursor.getString(_cursorIndexOfLastWorkCustomFields);
        }
        final String _tmpLast_custom_fields_value;
        if (_cursor.isNull(_cursorIndexOfLastCustomFieldsValue)) {
          _tmpLast_custom_fields_value = null;
        } else {
          _tmpLast_custom_fields_value = _cursor.getString(_cursorIndexOfLastCustomFieldsValue);
        }
        // scheduled_restriction uses the same three-state decoding.
        final Boolean _tmpScheduled_restriction;
        final Integer _tmp_3;
        if (_cursor.isNull(_cursorIndexOfScheduledRestriction)) {
          _tmp_3 = null;
        } else {
          _tmp_3 = _cursor.getInt(_cursorIndexOfScheduledRestriction);
        }
        if (_tmp_3 == null) {
          _tmpScheduled_restriction = null;
        } else {
          _tmpScheduled_restriction = _tmp_3 != 0;
        }
        final String _tmpNext_shifts;
        if (_cursor.isNull(_cursorIndexOfNextShifts)) {
          _tmpNext_shifts = null;
        } else {
          _tmpNext_shifts = _cursor.getString(_cursorIndexOfNextShifts);
        }
        final String _tmpLast_shifts;
        if (_cursor.isNull(_cursorIndexOfLastShifts)) {
          _tmpLast_shifts = null;
        } else {
          _tmpLast_shifts = _cursor.getString(_cursorIndexOfLastShifts);
        }
        final String _tmpNearest_shifts;
        if (_cursor.isNull(_cursorIndexOfNearestShifts)) {
          _tmpNearest_shifts = null;
        } else {
          _tmpNearest_shifts = _cursor.getString(_cursorIndexOfNearestShifts);
        }
        final Long _tmpEarly_clock_in_threshold;
        if (_cursor.isNull(_cursorIndexOfEarlyClockInThreshold)) {
          _tmpEarly_clock_in_threshold = null;
        } else {
          _tmpEarly_clock_in_threshold = _cursor.getLong(_cursorIndexOfEarlyClockInThreshold);
        }
        final String _tmpCustom_fields_setting_str;
        if (_cursor.isNull(_cursorIndexOfCustomFieldsSettingStr)) {
          _tmpCustom_fields_setting_str = null;
        } else {
          _tmpCustom_fields_setting_str = _cursor.getString(_cursorIndexOfCustomFieldsSettingStr);
        }
        final String _tmpEnforce_break_configs;
        if (_cursor.isNull(_cursorIndexOfEnforceBreakConfigs)) {
          _tmpEnforce_break_configs = null;
        } else {
          _tmpEnforce_break_configs = _cursor.getString(_cursorIndexOfEnforceBreakConfigs);
        }
        final String _tmpEmployee_debug_data;
        if (_cursor.isNull(_cursorIndexOfEmployeeDebugData)) {
          _tmpEmployee_debug_data = null;
        } else {
          _tmpEmployee_debug_data = _cursor.getString(_cursorIndexOfEmployeeDebugData);
        }
        // is_continuous_tracking_enabled uses the same three-state decoding.
        final Boolean _tmpIs_continuous_tracking_enabled;
        final Integer _tmp_4;
        if (_cursor.isNull(_cursorIndexOfIsContinuousTrackingEnabled)) {
          _tmp_4 = null;
        } else {
          _tmp_4 = _cursor.getInt(_cursorIndexOfIsContinuousTrackingEnabled);
        }
        if (_tmp_4 == null) {
          _tmpIs_continuous_tracking_enabled = null;
        } else {
          _tmpIs_continuous_tracking_enabled = _tmp_4 != 0;
        }
        final String _tmpLast_punch_uuid;
        if (_cursor.isNull(_cursorIndexOfLastPunchUuid)) {
          _tmpLast_punch_uuid = null;
        } else {
          _tmpLast_punch_uuid = _cursor.getString(_cursorIndexOfLastPunchUuid);
        }
        // The same 45-argument constructor order as in getAll. Both read paths must change
        // together when a column is added or moved.
        _result = new Employee(_tmpCompany_employee_id,_tmpCompany_id,_tmpFname,_tmpLname,_tmpPhoto_required_from_mobile,_tmpLocation_required_from_mobile,_tmpJob_name,_tmpJob_capture,_tmpBreak_name,_tmpBreak_capture,_tmpFaceid_image,_tmpFaceid_image_data,_tmpMax_work_segment,_tmpMax_break_segment,_tmpLast_break,_tmpLast_break_id,_tmpLast_job_name,_tmpLast_job_id,_tmpLast_job_path,_tmpLast_punch_address,_tmpLast_punch_latitude,_tmpLast_punch_longitude,_tmpLast_punch_timezone,_tmpLast_punch_status,_tmpLast_punch_time,_tmpWork_duration,_tmpWork_start_time,_tmpLast_work_duration,_tmpLast_work_start_time,_tmpLast_punch_elapsed_time,_tmpPunch_faceid_image_data,_tmpProfile_image,_tmpProfile_image_data,_tmpLast_work_custom_fields,_tmpLast_custom_fields_value,_tmpScheduled_restriction,_tmpNext_shifts,_tmpLast_shifts,_tmpNearest_shifts,_tmpEarly_clock_in_threshold,_tmpCustom_fields_setting_str,_tmpEnforce_break_configs,_tmpEmployee_debug_data,_tmpIs_continuous_tracking_enabled,_tmpLast_punch_uuid);
      } else {
        // No row matched, either because the id is absent or because the id was null, so the
        // caller receives null rather than an empty Employee.
        _result = null;
      }
      return _result;
    } finally {
      // Always closes the cursor and releases the statement, whether a row was found, none was
      // found, or a read threw.
      _cursor.close();
      _statement.release();
    }
  }
}
