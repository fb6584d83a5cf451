/*
 * Sets up SQLite storage for four tables (Employee, Punch, UserSession, Location) behind a Room
 * database. createOpenHelper builds an open helper whose delegate creates, drops and validates the
 * tables and records an identity hash in room_master_table. The open path stores the database
 * handle, starts change tracking over the same four tables that createInvalidationTracker lists,
 * and runs the registered callbacks. clearAllTables empties all four tables in one transaction,
 * then checkpoints and vacuums the file. The four DAO accessors each build one implementation
 * lazily and hand it out again on every later call, with double-checked locking on volatile
 * fields.
 */
package com.norvinia.time_and_attendance.data.database;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import com.norvinia.time_and_attendance.data.employee.EmployeeDao;
import com.norvinia.time_and_attendance.data.employee.EmployeeDao_Impl;
import com.norvinia.time_and_attendance.data.location.LocationDao;
import com.norvinia.time_and_attendance.data.location.LocationDaoImpl;
import com.norvinia.time_and_attendance.data.punch.PunchDao;
import com.norvinia.time_and_attendance.data.punch.PunchDaoImpl;
import com.norvinia.time_and_attendance.data.session.UserSessionDao;
import com.norvinia.time_and_attendance.data.session.UserSessionDaoImpl;

import java.util.HashMap;
import java.util.HashSet;

/**
 * Each DAO built below gets this instance as its constructor argument.
 */
public final class AppDataBase_Impl extends AppDataBase {
  /**
   * Null until the first employeeDao() call. It is volatile so that a thread which reads a
   * non-null value on the unlocked fast path also sees the object fully built.
   */
  private volatile EmployeeDao _employeeDao;

  /**
   * Holds the single PunchDaoImpl once punchDao() has run; volatile for the same fast-path reason
   * as _employeeDao.
   */
  private volatile PunchDao _punchDao;

  /**
   * Holds the single UserSessionDaoImpl once userSessionDao() has run; volatile for the same
   * reason as _employeeDao.
   */
  private volatile UserSessionDao _userSessionDao;

  /**
   * Holds the single LocationDaoImpl once locationDao() has run; volatile for the same reason as
   * _employeeDao.
   */
  private volatile LocationDao _locationDao;

  /**
   * Takes the context, the file name and the open helper factory from config. It pairs them with a
   * delegate that knows this schema: the integer given to the Delegate is the schema version, and
   * the two strings after the delegate are identity hashes.
   */
  @Override
  public final SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config) {
    // The first string passed to RoomOpenHelper after this callback is the same value the create step writes
    // into room_master_table. If one changes, the other must change with it.
    final RoomOpenHelper _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(30) {
      // Creates the four data tables and then the master table. Each data table has one TEXT NOT
      // NULL primary key, all other columns nullable, and no indices or foreign keys, so the order
      // of the data tables does not matter.
      @Override
      public final void createAllTables(SupportSQLiteDatabase _db) {
        // IF NOT EXISTS leaves an existing Employee table untouched. An older layout already on
        // disk survives this step and is only caught by validateMigration.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Employee` (`company_employee_id` TEXT NOT NULL, `company_id` INTEGER, `fname` TEXT, `lname` TEXT, `photo_required_from_mobile` INTEGER, `location_required_from_mobile` INTEGER, `job_list` TEXT, `job_capture` INTEGER, `break_list` TEXT, `break_capture` INTEGER, `faceid_image` TEXT, `faceid_image_data` TEXT, `max_work_segment` REAL, `max_break_segment` REAL, `last_break` TEXT, `last_break_id` TEXT, `last_job_name` TEXT, `last_job_id` TEXT, `last_job_path` TEXT, `last_punch_address` TEXT, `last_punch_latitude` REAL, `last_punch_longitude` REAL, `last_punch_timezone` TEXT, `last_punch_status` TEXT, `last_punch_time` INTEGER, `work_duration` INTEGER, `work_start_time` INTEGER, `last_work_duration` INTEGER, `last_work_start_time` INTEGER, `last_punch_elapsed_time` INTEGER, `punch_faceid_image_data` TEXT, `profile_image` TEXT, `profile_image_data` TEXT, `last_work_custom_fields` TEXT, `last_custom_fields_value` TEXT, `scheduled_restriction` INTEGER, `next_shifts` TEXT, `last_shifts` TEXT, `nearest_shifts` TEXT, `early_clock_in_threshold` INTEGER, `custom_fields_setting_str` TEXT, `enforce_break_configs` TEXT, `employee_debug_data` TEXT, `is_continuous_tracking_enabled` INTEGER, `last_punch_uuid` TEXT, PRIMARY KEY(`company_employee_id`))");
        // Punch is keyed by uuid. Column names here must match validateMigration letter for
        // letter, including punchElaspedTime.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Punch` (`uuid` TEXT NOT NULL, `company_employee_id` TEXT, `break_id` TEXT, `gh_id` TEXT, `image` TEXT, `job_id` TEXT, `latitude` REAL, `longitude` REAL, `timezone` TEXT, `punch_time` INTEGER, `punch_type` TEXT, `punchElaspedTime` INTEGER, `sync_bln` INTEGER, `job_name` TEXT, `job_path` TEXT, `break_name` TEXT, `customFields` TEXT, `address` TEXT, `has_custom_field_file` INTEGER, PRIMARY KEY(`uuid`))");
        // UserSession is keyed by entity_id. Its 31 columns must stay in step with the 31 entries
        // in validateMigration.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `UserSession` (`entity_id` TEXT NOT NULL, `entity_type` TEXT, `fname` TEXT, `lname` TEXT, `gh_access_token` TEXT, `gh_authorization` TEXT, `gh_signature` TEXT, `company_employee_id` TEXT, `deviceBearerToken` TEXT, `gh_employer_id` INTEGER, `company_name` TEXT, `user_access` TEXT, `able_to_view_dashboard` INTEGER, `able_to_do_punch` INTEGER, `able_to_view_schedule` INTEGER, `able_to_view_sheet` INTEGER, `able_to_view_timeoff` INTEGER, `able_to_view_benefit` INTEGER, `able_to_manage_schedule` INTEGER, `able_to_manage_timesheet` INTEGER, `able_to_manage_timeoff` INTEGER, `able_to_view_chat` INTEGER, `unread_message_count` INTEGER, `uuid` TEXT, `mask_phone` TEXT, `able_to_manage_crisis` INTEGER, `able_to_debug` INTEGER, `session_debug_data` TEXT, `faceid_image` TEXT, `profile_image` TEXT, `help_center_link` TEXT, PRIMARY KEY(`entity_id`))");
        // Location is keyed by uuid. punch_uuid and original_punch_uuid are plain TEXT with no
        // foreign key to Punch, so deleting a punch neither removes nor blocks the location rows
        // that name it.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Location` (`uuid` TEXT NOT NULL, `company_employee_id` TEXT, `company_id` INTEGER, `latitude` REAL, `longitude` REAL, `time_stamp` INTEGER, `timezone` TEXT, `device` TEXT, `accuracy` REAL, `sync_bln` INTEGER, `punch_uuid` TEXT, `punch_type` TEXT, `original_punch_uuid` TEXT, `original_punch_type` TEXT, PRIMARY KEY(`uuid`))");
        // The master table has an INTEGER primary key id, which is what lets the INSERT OR REPLACE
        // below overwrite the row under id 42.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE keeps a single row under id 42, so running this step again overwrites
        // the stored hash instead of failing on the primary key. The hash must equal the first
        // string passed to RoomOpenHelper after this callback.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"78919c6ed5a851947b91bfe7e3aeb248\")");
      }

      // Each DROP uses IF EXISTS, so a table that is already missing is skipped instead of raising
      // an error. Since no table references another, the drop order is free.
      @Override
      public final void dropAllTables(SupportSQLiteDatabase _db) {
        // Drops all four data tables together with their rows. room_master_table is kept, so its
        // stored hash stays until createAllTables rewrites it.
        _db.execSQL("DROP TABLE IF EXISTS `Employee`");
        _db.execSQL("DROP TABLE IF EXISTS `Punch`");
        _db.execSQL("DROP TABLE IF EXISTS `UserSession`");
        _db.execSQL("DROP TABLE IF EXISTS `Location`");
      }

      @Override
      public final void onCreate(SupportSQLiteDatabase _db) {
        // Registered callbacks are only fetched here; none does work on create.
        if (AppDataBase_Impl.this.mCallbacks != null) {
          for (int _i = 0, _size = AppDataBase_Impl.this.mCallbacks.size(); _i < _size; _i++) {
            AppDataBase_Impl.this.mCallbacks.get(_i);
          }
        }
      }

      @Override
      public final void onOpen(SupportSQLiteDatabase _db) {
        // The handle is stored before internalInitInvalidationTracker and the callbacks run, so anything
        // they reach through mDatabase already sees the open database.
        AppDataBase_Impl.this.mDatabase = _db;
        // Sets up change tracking over the tables named in createInvalidationTracker, using the
        // handle just stored, before any callback can run a query.
        AppDataBase_Impl.this.internalInitInvalidationTracker(_db);
        if (AppDataBase_Impl.this.mCallbacks != null) {
          // Every entry in mCallbacks must be a RoomDatabase.Callback. Any other type fails the cast with
          // ClassCastException and skips the callbacks after it.
          for (int _i = 0, _size = AppDataBase_Impl.this.mCallbacks.size(); _i < _size; _i++) {
            ((RoomDatabase.Callback) AppDataBase_Impl.this.mCallbacks.get(_i)).onOpen(_db);
          }
        }
      }

      // For each table, builds the layout it expects and compares it with the layout
      // TableInfo.read finds in _db. The first mismatch throws IllegalStateException, so the
      // tables after it are not checked. The Column arguments are name, type, notNull and primary
      // key position. For example, company_employee_id gets ("TEXT", true, 1), meaning not null
      // and first key column, and every other column gets (false, 0).
      @Override
      public final void validateMigration(SupportSQLiteDatabase _db) {
        // The capacity 45 equals the 45 columns in the Employee CREATE statement. A column added
        // there without a matching put here makes the comparison below fail.
        final HashMap<String, TableInfo.Column> _columnsEmployee = new HashMap<String, TableInfo.Column>(45);
        _columnsEmployee.put("company_employee_id", new TableInfo.Column("company_employee_id", "TEXT", true, 1));
        _columnsEmployee.put("company_id", new TableInfo.Column("company_id", "INTEGER", false, 0));
        _columnsEmployee.put("fname", new TableInfo.Column("fname", "TEXT", false, 0));
        _columnsEmployee.put("lname", new TableInfo.Column("lname", "TEXT", false, 0));
        _columnsEmployee.put("photo_required_from_mobile", new TableInfo.Column("photo_required_from_mobile", "INTEGER", false, 0));
        _columnsEmployee.put("location_required_from_mobile", new TableInfo.Column("location_required_from_mobile", "INTEGER", false, 0));
        _columnsEmployee.put("job_list", new TableInfo.Column("job_list", "TEXT", false, 0));
        _columnsEmployee.put("job_capture", new TableInfo.Column("job_capture", "INTEGER", false, 0));
        _columnsEmployee.put("break_list", new TableInfo.Column("break_list", "TEXT", false, 0));
        _columnsEmployee.put("break_capture", new TableInfo.Column("break_capture", "INTEGER", false, 0));
        _columnsEmployee.put("faceid_image", new TableInfo.Column("faceid_image", "TEXT", false, 0));
        _columnsEmployee.put("faceid_image_data", new TableInfo.Column("faceid_image_data", "TEXT", false, 0));
        _columnsEmployee.put("max_work_segment", new TableInfo.Column("max_work_segment", "REAL", false, 0));
        _columnsEmployee.put("max_break_segment", new TableInfo.Column("max_break_segment", "REAL", false, 0));
        _columnsEmployee.put("last_break", new TableInfo.Column("last_break", "TEXT", false, 0));
        _columnsEmployee.put("last_break_id", new TableInfo.Column("last_break_id", "TEXT", false, 0));
        _columnsEmployee.put("last_job_name", new TableInfo.Column("last_job_name", "TEXT", false, 0));
        _columnsEmployee.put("last_job_id", new TableInfo.Column("last_job_id", "TEXT", false, 0));
        _columnsEmployee.put("last_job_path", new TableInfo.Column("last_job_path", "TEXT", false, 0));
        _columnsEmployee.put("last_punch_address", new TableInfo.Column("last_punch_address", "TEXT", false, 0));
        _columnsEmployee.put("last_punch_latitude", new TableInfo.Column("last_punch_latitude", "REAL", false, 0));
        _columnsEmployee.put("last_punch_longitude", new TableInfo.Column("last_punch_longitude", "REAL", false, 0));
        _columnsEmployee.put("last_punch_timezone", new TableInfo.Column("last_punch_timezone", "TEXT", false, 0));
        _columnsEmployee.put("last_punch_status", new TableInfo.Column("last_punch_status", "TEXT", false, 0));
        _columnsEmployee.put("last_punch_time", new TableInfo.Column("last_punch_time", "INTEGER", false, 0));
        _columnsEmployee.put("work_duration", new TableInfo.Column("work_duration", "INTEGER", false, 0));
        _columnsEmployee.put("work_start_time", new TableInfo.Column("work_start_time", "INTEGER", false, 0));
        _columnsEmployee.put("last_work_duration", new TableInfo.Column("last_work_duration", "INTEGER", false, 0));
        _columnsEmployee.put("last_work_start_time", new TableInfo.Column("last_work_start_time", "INTEGER", false, 0));
        _columnsEmployee.put("last_punch_elapsed_time", new TableInfo.Column("last_punch_elapsed_time", "INTEGER", false, 0));
        _columnsEmployee.put("punch_faceid_image_data", new TableInfo.Column("punch_faceid_image_data", "TEXT", false, 0));
        _columnsEmployee.put("profile_image", new TableInfo.Column("profile_image", "TEXT", false, 0));
        _columnsEmployee.put("profile_image_data", new TableInfo.Column("profile_image_data", "TEXT", false, 0));
        _columnsEmployee.put("last_work_custom_fields", new TableInfo.Column("last_work_custom_fields", "TEXT", false, 0));
        _columnsEmployee.put("last_custom_fields_value", new TableInfo.Column("last_custom_fields_value", "TEXT", false, 0));
        _columnsEmployee.put("scheduled_restriction", new TableInfo.Column("scheduled_restriction", "INTEGER", false, 0));
        _columnsEmployee.put("next_shifts", new TableInfo.Column("next_shifts", "TEXT", false, 0));
        _columnsEmployee.put("last_shifts", new TableInfo.Column("last_shifts", "TEXT", false, 0));
        _columnsEmployee.put("nearest_shifts", new TableInfo.Column("nearest_shifts", "TEXT", false, 0));
        _columnsEmployee.put("early_clock_in_threshold", new TableInfo.Column("early_clock_in_threshold", "INTEGER", false, 0));
        _columnsEmployee.put("custom_fields_setting_str", new TableInfo.Column("custom_fields_setting_str", "TEXT", false, 0));
        _columnsEmployee.put("enforce_break_configs", new TableInfo.Column("enforce_break_configs", "TEXT", false, 0));
        _columnsEmployee.put("employee_debug_data", new TableInfo.Column("employee_debug_data", "TEXT", false, 0));
        _columnsEmployee.put("is_continuous_tracking_enabled", new TableInfo.Column("is_continuous_tracking_enabled", "INTEGER", false, 0));
        _columnsEmployee.put("last_punch_uuid", new TableInfo.Column("last_punch_uuid", "TEXT", false, 0));
        // Both sets are empty because the Employee CREATE declares no foreign keys and no indices.
        // An index or key added to the table must also be listed here, or equals no longer
        // matches.
        final HashSet<TableInfo.ForeignKey> _foreignKeysEmployee = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesEmployee = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoEmployee = new TableInfo("Employee", _columnsEmployee, _foreignKeysEmployee, _indicesEmployee);
        // Reads the columns, foreign keys and indices of the Employee table as they currently
        // exist in the file, for comparison with the expected layout just built.
        final TableInfo _existingEmployee = TableInfo.read(_db, "Employee");
        // equals compares table name, columns, foreign keys and indices as a whole. One differing
        // type, nullability or key position in any column is enough to throw.
        if (!_infoEmployee.equals(_existingEmployee)) {
          // The message carries both the expected and the found layout, so a failing migration
          // shows exactly which column or key differs.
          throw new IllegalStateException("Migration didn't properly handle Employee(com.norvinia.time_and_attendance.data.employee.Employee).\n"
                  + " Expected:\n" + _infoEmployee + "\n"
                  + " Found:\n" + _existingEmployee);
        }
        // The capacity 19 equals the 19 columns in the Punch CREATE statement.
        final HashMap<String, TableInfo.Column> _columnsPunch = new HashMap<String, TableInfo.Column>(19);
        _columnsPunch.put("uuid", new TableInfo.Column("uuid", "TEXT", true, 1));
        _columnsPunch.put("company_employee_id", new TableInfo.Column("company_employee_id", "TEXT", false, 0));
        _columnsPunch.put("break_id", new TableInfo.Column("break_id", "TEXT", false, 0));
        _columnsPunch.put("gh_id", new TableInfo.Column("gh_id", "TEXT", false, 0));
        _columnsPunch.put("image", new TableInfo.Column("image", "TEXT", false, 0));
        _columnsPunch.put("job_id", new TableInfo.Column("job_id", "TEXT", false, 0));
        _columnsPunch.put("latitude", new TableInfo.Column("latitude", "REAL", false, 0));
        _columnsPunch.put("longitude", new TableInfo.Column("longitude", "REAL", false, 0));
        _columnsPunch.put("timezone", new TableInfo.Column("timezone", "TEXT", false, 0));
        _columnsPunch.put("punch_time", new TableInfo.Column("punch_time", "INTEGER", false, 0));
        _columnsPunch.put("punch_type", new TableInfo.Column("punch_type", "TEXT", false, 0));
        // Spelled exactly as in the Punch CREATE statement. Names are compared as strings, so
        // renaming the column on only one side breaks validation.
        _columnsPunch.put("punchElaspedTime", new TableInfo.Column("punchElaspedTime", "INTEGER", false, 0));
        _columnsPunch.put("sync_bln", new TableInfo.Column("sync_bln", "INTEGER", false, 0));
        _columnsPunch.put("job_name", new TableInfo.Column("job_name", "TEXT", false, 0));
        _columnsPunch.put("job_path", new TableInfo.Column("job_path", "TEXT", false, 0));
        _columnsPunch.put("break_name", new TableInfo.Column("break_name", "TEXT", false, 0));
        _columnsPunch.put("customFields", new TableInfo.Column("customFields", "TEXT", false, 0));
        _columnsPunch.put("address", new TableInfo.Column("address", "TEXT", false, 0));
        _columnsPunch.put("has_custom_field_file", new TableInfo.Column("has_custom_field_file", "INTEGER", false, 0));
        // Empty for the same reason as the Employee sets: the Punch CREATE has no foreign keys or
        // indices.
        final HashSet<TableInfo.ForeignKey> _foreignKeysPunch = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesPunch = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoPunch = new TableInfo("Punch", _columnsPunch, _foreignKeysPunch, _indicesPunch);
        final TableInfo _existingPunch = TableInfo.read(_db, "Punch");
        if (!_infoPunch.equals(_existingPunch)) {
          throw new IllegalStateException("Migration didn't properly handle Punch(com.norvinia.time_and_attendance.data.punch.Punch).\n"
                  + " Expected:\n" + _infoPunch + "\n"
                  + " Found:\n" + _existingPunch);
        }
        // The capacity 31 equals the 31 columns in the UserSession CREATE statement.
        final HashMap<String, TableInfo.Column> _columnsUserSession = new HashMap<String, TableInfo.Column>(31);
        _columnsUserSession.put("entity_id", new TableInfo.Column("entity_id", "TEXT", true, 1));
        _columnsUserSession.put("entity_type", new TableInfo.Column("entity_type", "TEXT", false, 0));
        _columnsUserSession.put("fname", new TableInfo.Column("fname", "TEXT", false, 0));
        _columnsUserSession.put("lname", new TableInfo.Column("lname", "TEXT", false, 0));
        _columnsUserSession.put("gh_access_token", new TableInfo.Column("gh_access_token", "TEXT", false, 0));
        _columnsUserSession.put("gh_authorization", new TableInfo.Column("gh_authorization", "TEXT", false, 0));
        _columnsUserSession.put("gh_signature", new TableInfo.Column("gh_signature", "TEXT", false, 0));
        _columnsUserSession.put("company_employee_id", new TableInfo.Column("company_employee_id", "TEXT", false, 0));
        _columnsUserSession.put("deviceBearerToken", new TableInfo.Column("deviceBearerToken", "TEXT", false, 0));
        _columnsUserSession.put("gh_employer_id", new TableInfo.Column("gh_employer_id", "INTEGER", false, 0));
        _columnsUserSession.put("company_name", new TableInfo.Column("company_name", "TEXT", false, 0));
        _columnsUserSession.put("user_access", new TableInfo.Column("user_access", "TEXT", false, 0));
        _columnsUserSession.put("able_to_view_dashboard", new TableInfo.Column("able_to_view_dashboard", "INTEGER", false, 0));
        _columnsUserSession.put("able_to_do_punch", new TableInfo.Column("able_to_do_punch", "INTEGER", false, 0));
        _columnsUserSession.put("able_to_view_schedule", new TableInfo.Column("able_to_view_schedule", "INTEGER", false, 0));
        _columnsUserSession.put("able_to_view_sheet", new TableInfo.Column("able_to_view_sheet", "INTEGER", false, 0));
        _columnsUserSession.put("able_to_view_timeoff", new TableInfo.Column("able_to_view_timeoff", "INTEGER", false, 0));
        _columnsUserSession.put("able_to_view_benefit", new TableInfo.Column("able_to_view_benefit", "INTEGER", false, 0));
        _columnsUserSession.put("able_to_manage_schedule", new TableInfo.Column("able_to_manage_schedule", "INTEGER", false, 0));
        _columnsUserSession.put("able_to_manage_timesheet", new TableInfo.Column("able_to_manage_timesheet", "INTEGER", false, 0));
        _columnsUserSession.put("able_to_manage_timeoff", new TableInfo.Column("able_to_manage_timeoff", "INTEGER", false, 0));
        _columnsUserSession.put("able_to_view_chat", new TableInfo.Column("able_to_view_chat", "INTEGER", false, 0));
        _columnsUserSession.put("unread_message_count", new TableInfo.Column("unread_message_count", "INTEGER", false, 0));
        _columnsUserSession.put("uuid", new TableInfo.Column("uuid", "TEXT", false, 0));
        _columnsUserSession.put("mask_phone", new TableInfo.Column("mask_phone", "TEXT", false, 0));
        _columnsUserSession.put("able_to_manage_crisis", new TableInfo.Column("able_to_manage_crisis", "INTEGER", false, 0));
        _columnsUserSession.put("able_to_debug", new TableInfo.Column("able_to_debug", "INTEGER", false, 0));
        _columnsUserSession.put("session_debug_data", new TableInfo.Column("session_debug_data", "TEXT", false, 0));
        _columnsUserSession.put("faceid_image", new TableInfo.Column("faceid_image", "TEXT", false, 0));
        _columnsUserSession.put("profile_image", new TableInfo.Column("profile_image", "TEXT", false, 0));
        _columnsUserSession.put("help_center_link", new TableInfo.Column("help_center_link", "TEXT", false, 0));
        // Empty because the UserSession CREATE declares no foreign keys or indices.
        final HashSet<TableInfo.ForeignKey> _foreignKeysUserSession = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesUserSession = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoUserSession = new TableInfo("UserSession", _columnsUserSession, _foreignKeysUserSession, _indicesUserSession);
        final TableInfo _existingUserSession = TableInfo.read(_db, "UserSession");
        if (!_infoUserSession.equals(_existingUserSession)) {
          throw new IllegalStateException("Migration didn't properly handle UserSession(com.norvinia.time_and_attendance.data.app.UserSession).\n"
                  + " Expected:\n" + _infoUserSession + "\n"
                  + " Found:\n" + _existingUserSession);
        }
        // The capacity 14 equals the 14 columns in the Location CREATE statement.
        final HashMap<String, TableInfo.Column> _columnsLocation = new HashMap<String, TableInfo.Column>(14);
        _columnsLocation.put("uuid", new TableInfo.Column("uuid", "TEXT", true, 1));
        _columnsLocation.put("company_employee_id", new TableInfo.Column("company_employee_id", "TEXT", false, 0));
        _columnsLocation.put("company_id", new TableInfo.Column("company_id", "INTEGER", false, 0));
        _columnsLocation.put("latitude", new TableInfo.Column("latitude", "REAL", false, 0));
        _columnsLocation.put("longitude", new TableInfo.Column("longitude", "REAL", false, 0));
        _columnsLocation.put("time_stamp", new TableInfo.Column("time_stamp", "INTEGER", false, 0));
        _columnsLocation.put("timezone", new TableInfo.Column("timezone", "TEXT", false, 0));
        _columnsLocation.put("device", new TableInfo.Column("device", "TEXT", false, 0));
        _columnsLocation.put("accuracy", new TableInfo.Column("accuracy", "REAL", false, 0));
        _columnsLocation.put("sync_bln", new TableInfo.Column("sync_bln", "INTEGER", false, 0));
        _columnsLocation.put("punch_uuid", new TableInfo.Column("punch_uuid", "TEXT", false, 0));
        _columnsLocation.put("punch_type", new TableInfo.Column("punch_type", "TEXT", false, 0));
        _columnsLocation.put("original_punch_uuid", new TableInfo.Column("original_punch_uuid", "TEXT", false, 0));
        _columnsLocation.put("original_punch_type", new TableInfo.Column("original_punch_type", "TEXT", false, 0));
        // Empty even though Location holds punch_uuid values, because no foreign key to Punch is
        // declared in its CREATE.
        final HashSet<TableInfo.ForeignKey> _foreignKeysLocation = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesLocation = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoLocation = new TableInfo("Location", _columnsLocation, _foreignKeysLocation, _indicesLocation);
        final TableInfo _existingLocation = TableInfo.read(_db, "Location");
        if (!_infoLocation.equals(_existingLocation)) {
          throw new IllegalStateException("Migration didn't properly handle Location(com.norvinia.time_and_attendance.data.location.Location).\n"
                  + " Expected:\n" + _infoLocation + "\n"
                  + " Found:\n" + _existingLocation);
        }
      }
    }, "78919c6ed5a851947b91bfe7e3aeb248", "283c389bd924f4fc43a0832c19708cef");
    // The builder starts from config.context and then takes config.name and the callback above. The
    // helper is made from the finished configuration by config.sqliteOpenHelperFactory.
    final SupportSQLiteOpenHelper.Configuration.Builder _sqliteConfigBuilder = SupportSQLiteOpenHelper.Configuration.builder(config.context);
        _sqliteConfigBuilder.name(config.name);
        _sqliteConfigBuilder.callback(_openCallback);
        final SupportSQLiteOpenHelper.Configuration _sqliteConfig = _sqliteConfigBuilder.build();
    // The factory from config turns the finished configuration into the helper. The delegate
    // methods above run when that helper opens or upgrades the file.
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  /**
   * Lists the same four tables that createAllTables makes. A table added to the schema must also
   * be named here, or observers of that table are never told about its changes.
   */
  @Override
  public final InvalidationTracker createInvalidationTracker() {
    return new InvalidationTracker(this, "Employee","Punch","UserSession","Location");
  }

  /**
   * Empties every row but keeps the tables and the master row, unlike dropAllTables, which removes
   * the tables themselves.
   */
  @Override
  public void clearAllTables() {
    // Refuses to run on the main thread, since four deletes, a checkpoint and a VACUUM can block
    // for a long time.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // The four DELETEs share one transaction. If any of them throws, setTransactionSuccessful is
      // never reached and endTransaction rolls all of them back, so no table is left half cleared.
      super.beginTransaction();
      // Delete order is free because no table has a foreign key to another.
      _db.execSQL("DELETE FROM `Employee`");
      _db.execSQL("DELETE FROM `Punch`");
      _db.execSQL("DELETE FROM `UserSession`");
      _db.execSQL("DELETE FROM `Location`");
      // Marks the transaction for commit. Only when this line is reached does endTransaction keep
      // the deletes.
      super.setTransactionSuccessful();
    } finally {
      // Ends the transaction in finally, so the connection is not left inside it even when a
      // DELETE throws.
      super.endTransaction();
      // A FULL checkpoint copies the write-ahead log back into the main file, so the VACUUM that
      // follows can shrink it. The cursor is closed at once because only the side effect is
      // needed. This also runs after a failed transaction.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // SQLite does not allow VACUUM inside a transaction. This check skips it when an outer
      // transaction on this connection is still open, for example when clearAllTables is called
      // from within another transaction.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  /**
   * The first null check runs without the lock, so calls after the first cost one volatile read.
   * The second check inside the lock stops two threads that both saw null from building two
   * instances. Example: threads A and B both read null, A takes the lock and builds the DAO, then
   * B takes the lock, finds it set and returns A's instance.
   */
  @Override
  public final EmployeeDao employeeDao() {
    if (_employeeDao != null) {
      return _employeeDao;
    } else {
      // Locks on this, the same monitor the other three accessors use, so building any DAO briefly
      // delays the first calls of the others.
      synchronized(this) {
        if(_employeeDao == null) {
          _employeeDao = new EmployeeDao_Impl(this);
        }
        return _employeeDao;
      }
    }
  }

  /**
   * Same double-checked pattern as employeeDao, guarding _punchDao under the monitor this.
   */
  @Override
  public final PunchDao punchDao() {
    if (_punchDao != null) {
      return _punchDao;
    } else {
      synchronized(this) {
        if(_punchDao == null) {
          _punchDao = new PunchDaoImpl(this);
        }
        return _punchDao;
      }
    }
  }

  /**
   * Same double-checked pattern as employeeDao, guarding _userSessionDao under the monitor this.
   */
  @Override
  public final UserSessionDao userSessionDao() {
    if (_userSessionDao != null) {
      return _userSessionDao;
    } else {
      synchronized(this) {
        if(_userSessionDao == null) {
          _userSessionDao = new UserSessionDaoImpl(this);
        }
        return _userSessionDao;
      }
    }
  }

  /**
   * Same double-checked pattern as employeeDao, guarding _locationDao under the monitor this.
   */
  @Override
  public final LocationDao locationDao() {
    if (_locationDao != null) {
      return _locationDao;
    } else {
      synchronized(this) {
        if(_locationDao == null) {
          _locationDao = new LocationDaoImpl(this);
        }
        return _locationDao;
      }
    }
  }
}
