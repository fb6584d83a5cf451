package com.norvinia.time_and_attendance.data.database;

import androidx.j.f;
import androidx.j.h;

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
 * Database holding the Employee, Punch, UserSession and Location tables. When the file is opened
 * it creates, drops and checks their layout. It hands out one DAO of each kind, built on first
 * use.
 */
public final class AppDataBase_Impl extends AppDataBase {
  /**
   * volatile makes a DAO written inside the lock fully visible to threads that read it on the
   * unlocked fast path. Without it, the double-checked creation below could hand out a partly
   * built object.
   */
  private volatile EmployeeDao _employeeDao;

  private volatile PunchDao _punchDao;

  private volatile UserSessionDao _userSessionDao;

  private volatile LocationDao _locationDao;

  @Override
  public final androidx.k.a.c_2 b(androidx.j.a_2 config) {
    // The first string passed to h after this callback is the same value the create step writes
    // into room_master_table. If one changes, the other must change with it.
    final h _openCallback = new h(config, new h.a_2(30) {
      @Override
      public final void b(androidx.k.a.b_2 _db) {
        // IF NOT EXISTS leaves an existing Employee table untouched. An older layout already on
        // disk survives this step and is only caught by the check in d.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Employee` (`company_employee_id` TEXT NOT NULL, `company_id` INTEGER, `fname` TEXT, `lname` TEXT, `photo_required_from_mobile` INTEGER, `location_required_from_mobile` INTEGER, `job_list` TEXT, `job_capture` INTEGER, `break_list` TEXT, `break_capture` INTEGER, `faceid_image` TEXT, `faceid_image_data` TEXT, `max_work_segment` REAL, `max_break_segment` REAL, `last_break` TEXT, `last_break_id` TEXT, `last_job_name` TEXT, `last_job_id` TEXT, `last_job_path` TEXT, `last_punch_address` TEXT, `last_punch_latitude` REAL, `last_punch_longitude` REAL, `last_punch_timezone` TEXT, `last_punch_status` TEXT, `last_punch_time` INTEGER, `work_duration` INTEGER, `work_start_time` INTEGER, `last_work_duration` INTEGER, `last_work_start_time` INTEGER, `last_punch_elapsed_time` INTEGER, `punch_faceid_image_data` TEXT, `profile_image` TEXT, `profile_image_data` TEXT, `last_work_custom_fields` TEXT, `last_custom_fields_value` TEXT, `scheduled_restriction` INTEGER, `next_shifts` TEXT, `last_shifts` TEXT, `nearest_shifts` TEXT, `early_clock_in_threshold` INTEGER, `custom_fields_setting_str` TEXT, `enforce_break_configs` TEXT, `employee_debug_data` TEXT, `is_continuous_tracking_enabled` INTEGER, `last_punch_uuid` TEXT, PRIMARY KEY(`company_employee_id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Punch` (`uuid` TEXT NOT NULL, `company_employee_id` TEXT, `break_id` TEXT, `gh_id` TEXT, `image` TEXT, `job_id` TEXT, `latitude` REAL, `longitude` REAL, `timezone` TEXT, `punch_time` INTEGER, `punch_type` TEXT, `punchElaspedTime` INTEGER, `sync_bln` INTEGER, `job_name` TEXT, `job_path` TEXT, `break_name` TEXT, `customFields` TEXT, `address` TEXT, `has_custom_field_file` INTEGER, PRIMARY KEY(`uuid`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `UserSession` (`entity_id` TEXT NOT NULL, `entity_type` TEXT, `fname` TEXT, `lname` TEXT, `gh_access_token` TEXT, `gh_authorization` TEXT, `gh_signature` TEXT, `company_employee_id` TEXT, `deviceBearerToken` TEXT, `gh_employer_id` INTEGER, `company_name` TEXT, `user_access` TEXT, `able_to_view_dashboard` INTEGER, `able_to_do_punch` INTEGER, `able_to_view_schedule` INTEGER, `able_to_view_sheet` INTEGER, `able_to_view_timeoff` INTEGER, `able_to_view_benefit` INTEGER, `able_to_manage_schedule` INTEGER, `able_to_manage_timesheet` INTEGER, `able_to_manage_timeoff` INTEGER, `able_to_view_chat` INTEGER, `unread_message_count` INTEGER, `uuid` TEXT, `mask_phone` TEXT, `able_to_manage_crisis` INTEGER, `able_to_debug` INTEGER, `session_debug_data` TEXT, `faceid_image` TEXT, `profile_image` TEXT, `help_center_link` TEXT, PRIMARY KEY(`entity_id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Location` (`uuid` TEXT NOT NULL, `company_employee_id` TEXT, `company_id` INTEGER, `latitude` REAL, `longitude` REAL, `time_stamp` INTEGER, `timezone` TEXT, `device` TEXT, `accuracy` REAL, `sync_bln` INTEGER, `punch_uuid` TEXT, `punch_type` TEXT, `original_punch_uuid` TEXT, `original_punch_type` TEXT, PRIMARY KEY(`uuid`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE keeps a single row under id 42, so running this step again overwrites
        // the stored hash instead of failing on the primary key. The hash must equal the first
        // string passed to h after this callback.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"78919c6ed5a851947b91bfe7e3aeb248\")");
      }

      @Override
      public final void a(androidx.k.a.b_2 _db) {
        // Drops all four data tables together with their rows. room_master_table is kept, so its
        // stored hash stays until b rewrites it.
        _db.execSQL("DROP TABLE IF EXISTS `Employee`");
        _db.execSQL("DROP TABLE IF EXISTS `Punch`");
        _db.execSQL("DROP TABLE IF EXISTS `UserSession`");
        _db.execSQL("DROP TABLE IF EXISTS `Location`");
      }

      @Override
      public final void a() {
        // Registered callbacks are only fetched here; none does work on create.
        if (AppDataBase_Impl.this.e != null) {
          for (int _i = 0, _size = AppDataBase_Impl.this.e.size(); _i < _size; _i++) {
            AppDataBase_Impl.this.e.get(_i);
          }
        }
      }

      @Override
      public final void c(androidx.k.a.b_2 _db) {
        // The handle is stored before a(_db) and the callbacks run, so anything they reach through
        // this.a already sees the open database.
        AppDataBase_Impl.this.a = _db;
        AppDataBase_Impl.this.a(_db);
        if (AppDataBase_Impl.this.e != null) {
          // Every entry in e must be an f.b_2. Any other type fails the cast with
          // ClassCastException and skips the callbacks after it.
          for (int _i = 0, _size = AppDataBase_Impl.this.e.size(); _i < _size; _i++) {
            ((f.b_2) AppDataBase_Impl.this.e.get(_i)).a(_db);
          }
        }
      }

      // Checks each table as it exists on disk against the layout this class expects, in the order
      // Employee, Punch, UserSession, Location. The first mismatch throws IllegalStateException,
      // so the tables after it are not checked.
      @Override
      public final void d(androidx.k.a.b_2 _db) {
        // Sized to the 45 columns listed below, which match the 45 in the Employee CREATE
        // statement. Any column added to or removed from that statement needs the same change
        // here, with the same name and type.
        final HashMap<String, androidx.j.b.b_2.a_2> _columnsEmployee = new HashMap<String, androidx.j.b.b_2.a_2>(45);
        // Only the key column gets true and 1, matching its NOT NULL and PRIMARY KEY. Every other
        // column gets false and 0.
        _columnsEmployee.put("company_employee_id", new androidx.j.b.b_2.a_2("company_employee_id", "TEXT", true, 1));
        _columnsEmployee.put("company_id", new androidx.j.b.b_2.a_2("company_id", "INTEGER", false, 0));
        _columnsEmployee.put("fname", new androidx.j.b.b_2.a_2("fname", "TEXT", false, 0));
        _columnsEmployee.put("lname", new androidx.j.b.b_2.a_2("lname", "TEXT", false, 0));
        _columnsEmployee.put("photo_required_from_mobile", new androidx.j.b.b_2.a_2("photo_required_from_mobile", "INTEGER", false, 0));
        _columnsEmployee.put("location_required_from_mobile", new androidx.j.b.b_2.a_2("location_required_from_mobile", "INTEGER", false, 0));
        _columnsEmployee.put("job_list", new androidx.j.b.b_2.a_2("job_list", "TEXT", false, 0));
        _columnsEmployee.put("job_capture", new androidx.j.b.b_2.a_2("job_capture", "INTEGER", false, 0));
        _columnsEmployee.put("break_list", new androidx.j.b.b_2.a_2("break_list", "TEXT", false, 0));
        _columnsEmployee.put("break_capture", new androidx.j.b.b_2.a_2("break_capture", "INTEGER", false, 0));
        _columnsEmployee.put("faceid_image", new androidx.j.b.b_2.a_2("faceid_image", "TEXT", false, 0));
        _columnsEmployee.put("faceid_image_data", new androidx.j.b.b_2.a_2("faceid_image_data", "TEXT", false, 0));
        _columnsEmployee.put("max_work_segment", new androidx.j.b.b_2.a_2("max_work_segment", "REAL", false, 0));
        _columnsEmployee.put("max_break_segment", new androidx.j.b.b_2.a_2("max_break_segment", "REAL", false, 0));
        _columnsEmployee.put("last_break", new androidx.j.b.b_2.a_2("last_break", "TEXT", false, 0));
        _columnsEmployee.put("last_break_id", new androidx.j.b.b_2.a_2("last_break_id", "TEXT", false, 0));
        _columnsEmployee.put("last_job_name", new androidx.j.b.b_2.a_2("last_job_name", "TEXT", false, 0));
        _columnsEmployee.put("last_job_id", new androidx.j.b.b_2.a_2("last_job_id", "TEXT", false, 0));
        _columnsEmployee.put("last_job_path", new androidx.j.b.b_2.a_2("last_job_path", "TEXT", false, 0));
        _columnsEmployee.put("last_punch_address", new androidx.j.b.b_2.a_2("last_punch_address", "TEXT", false, 0));
        _columnsEmployee.put("last_punch_latitude", new androidx.j.b.b_2.a_2("last_punch_latitude", "REAL", false, 0));
        _columnsEmployee.put("last_punch_longitude", new androidx.j.b.b_2.a_2("last_punch_longitude", "REAL", false, 0));
        _columnsEmployee.put("last_punch_timezone", new androidx.j.b.b_2.a_2("last_punch_timezone", "TEXT", false, 0));
        _columnsEmployee.put("last_punch_status", new androidx.j.b.b_2.a_2("last_punch_status", "TEXT", false, 0));
        _columnsEmployee.put("last_punch_time", new androidx.j.b.b_2.a_2("last_punch_time", "INTEGER", false, 0));
        _columnsEmployee.put("work_duration", new androidx.j.b.b_2.a_2("work_duration", "INTEGER", false, 0));
        _columnsEmployee.put("work_start_time", new androidx.j.b.b_2.a_2("work_start_time", "INTEGER", false, 0));
        _columnsEmployee.put("last_work_duration", new androidx.j.b.b_2.a_2("last_work_duration", "INTEGER", false, 0));
        _columnsEmployee.put("last_work_start_time", new androidx.j.b.b_2.a_2("last_work_start_time", "INTEGER", false, 0));
        _columnsEmployee.put("last_punch_elapsed_time", new androidx.j.b.b_2.a_2("last_punch_elapsed_time", "INTEGER", false, 0));
        _columnsEmployee.put("punch_faceid_image_data", new androidx.j.b.b_2.a_2("punch_faceid_image_data", "TEXT", false, 0));
        _columnsEmployee.put("profile_image", new androidx.j.b.b_2.a_2("profile_image", "TEXT", false, 0));
        _columnsEmployee.put("profile_image_data", new androidx.j.b.b_2.a_2("profile_image_data", "TEXT", false, 0));
        _columnsEmployee.put("last_work_custom_fields", new androidx.j.b.b_2.a_2("last_work_custom_fields", "TEXT", false, 0));
        _columnsEmployee.put("last_custom_fields_value", new androidx.j.b.b_2.a_2("last_custom_fields_value", "TEXT", false, 0));
        _columnsEmployee.put("scheduled_restriction", new androidx.j.b.b_2.a_2("scheduled_restriction", "INTEGER", false, 0));
        _columnsEmployee.put("next_shifts", new androidx.j.b.b_2.a_2("next_shifts", "TEXT", false, 0));
        _columnsEmployee.put("last_shifts", new androidx.j.b.b_2.a_2("last_shifts", "TEXT", false, 0));
        _columnsEmployee.put("nearest_shifts", new androidx.j.b.b_2.a_2("nearest_shifts", "TEXT", false, 0));
        _columnsEmployee.put("early_clock_in_threshold", new androidx.j.b.b_2.a_2("early_clock_in_threshold", "INTEGER", false, 0));
        _columnsEmployee.put("custom_fields_setting_str", new androidx.j.b.b_2.a_2("custom_fields_setting_str", "TEXT", false, 0));
        _columnsEmployee.put("enforce_break_configs", new androidx.j.b.b_2.a_2("enforce_break_configs", "TEXT", false, 0));
        _columnsEmployee.put("employee_debug_data", new androidx.j.b.b_2.a_2("employee_debug_data", "TEXT", false, 0));
        _columnsEmployee.put("is_continuous_tracking_enabled", new androidx.j.b.b_2.a_2("is_continuous_tracking_enabled", "INTEGER", false, 0));
        _columnsEmployee.put("last_punch_uuid", new androidx.j.b.b_2.a_2("last_punch_uuid", "TEXT", false, 0));
        // Employee declares no foreign keys or indices, so both expected sets are empty. An index
        // added to the CREATE statement would have to appear here as well.
        final HashSet<androidx.j.b.b_2.b_3> _foreignKeysEmployee = new HashSet<androidx.j.b.b_2.b_3>(0);
        final HashSet<androidx.j.b.b_2.d_2> _indicesEmployee = new HashSet<androidx.j.b.b_2.d_2>(0);
        final androidx.j.b.b_2 _infoEmployee = new androidx.j.b.b_2("Employee", _columnsEmployee, _foreignKeysEmployee, _indicesEmployee);
        // Reads the table as it actually exists in _db, so a file left by an earlier layout is
        // what gets compared.
        final androidx.j.b.b_2 _existingEmployee = androidx.j.b.b_2.a(_db, "Employee");
        if (!_infoEmployee.equals(_existingEmployee)) {
          // The message carries both the expected and the found description, so a mismatch can be
          // diagnosed from the log alone.
          throw new IllegalStateException("Migration didn't properly handle Employee(com.norvinia.time_and_attendance.data.employee.Employee).\n"
                  + " Expected:\n" + _infoEmployee + "\n"
                  + " Found:\n" + _existingEmployee);
        }
        // 19 entries, one for each column of the Punch CREATE statement.
        final HashMap<String, androidx.j.b.b_2.a_2> _columnsPunch = new HashMap<String, androidx.j.b.b_2.a_2>(19);
        _columnsPunch.put("uuid", new androidx.j.b.b_2.a_2("uuid", "TEXT", true, 1));
        _columnsPunch.put("company_employee_id", new androidx.j.b.b_2.a_2("company_employee_id", "TEXT", false, 0));
        _columnsPunch.put("break_id", new androidx.j.b.b_2.a_2("break_id", "TEXT", false, 0));
        _columnsPunch.put("gh_id", new androidx.j.b.b_2.a_2("gh_id", "TEXT", false, 0));
        _columnsPunch.put("image", new androidx.j.b.b_2.a_2("image", "TEXT", false, 0));
        _columnsPunch.put("job_id", new androidx.j.b.b_2.a_2("job_id", "TEXT", false, 0));
        _columnsPunch.put("latitude", new androidx.j.b.b_2.a_2("latitude", "REAL", false, 0));
        _columnsPunch.put("longitude", new androidx.j.b.b_2.a_2("longitude", "REAL", false, 0));
        _columnsPunch.put("timezone", new androidx.j.b.b_2.a_2("timezone", "TEXT", false, 0));
        _columnsPunch.put("punch_time", new androidx.j.b.b_2.a_2("punch_time", "INTEGER", false, 0));
        _columnsPunch.put("punch_type", new androidx.j.b.b_2.a_2("punch_type", "TEXT", false, 0));
        // This key is spelled exactly as the Punch CREATE statement spells it. The two must stay
        // identical.
        _columnsPunch.put("punchElaspedTime", new androidx.j.b.b_2.a_2("punchElaspedTime", "INTEGER", false, 0));
        _columnsPunch.put("sync_bln", new androidx.j.b.b_2.a_2("sync_bln", "INTEGER", false, 0));
        _columnsPunch.put("job_name", new androidx.j.b.b_2.a_2("job_name", "TEXT", false, 0));
        _columnsPunch.put("job_path", new androidx.j.b.b_2.a_2("job_path", "TEXT", false, 0));
        _columnsPunch.put("break_name", new androidx.j.b.b_2.a_2("break_name", "TEXT", false, 0));
        _columnsPunch.put("customFields", new androidx.j.b.b_2.a_2("customFields", "TEXT", false, 0));
        _columnsPunch.put("address", new androidx.j.b.b_2.a_2("address", "TEXT", false, 0));
        _columnsPunch.put("has_custom_field_file", new androidx.j.b.b_2.a_2("has_custom_field_file", "INTEGER", false, 0));
        final HashSet<androidx.j.b.b_2.b_3> _foreignKeysPunch = new HashSet<androidx.j.b.b_2.b_3>(0);
        final HashSet<androidx.j.b.b_2.d_2> _indicesPunch = new HashSet<androidx.j.b.b_2.d_2>(0);
        final androidx.j.b.b_2 _infoPunch = new androidx.j.b.b_2("Punch", _columnsPunch, _foreignKeysPunch, _indicesPunch);
        final androidx.j.b.b_2 _existingPunch = androidx.j.b.b_2.a(_db, "Punch");
        if (!_infoPunch.equals(_existingPunch)) {
          throw new IllegalStateException("Migration didn't properly handle Punch(com.norvinia.time_and_attendance.data.punch.Punch).\n"
                  + " Expected:\n" + _infoPunch + "\n"
                  + " Found:\n" + _existingPunch);
        }
        // 31 entries, one for each column of the UserSession CREATE statement.
        final HashMap<String, androidx.j.b.b_2.a_2> _columnsUserSession = new HashMap<String, androidx.j.b.b_2.a_2>(31);
        _columnsUserSession.put("entity_id", new androidx.j.b.b_2.a_2("entity_id", "TEXT", true, 1));
        _columnsUserSession.put("entity_type", new androidx.j.b.b_2.a_2("entity_type", "TEXT", false, 0));
        _columnsUserSession.put("fname", new androidx.j.b.b_2.a_2("fname", "TEXT", false, 0));
        _columnsUserSession.put("lname", new androidx.j.b.b_2.a_2("lname", "TEXT", false, 0));
        _columnsUserSession.put("gh_access_token", new androidx.j.b.b_2.a_2("gh_access_token", "TEXT", false, 0));
        _columnsUserSession.put("gh_authorization", new androidx.j.b.b_2.a_2("gh_authorization", "TEXT", false, 0));
        _columnsUserSession.put("gh_signature", new androidx.j.b.b_2.a_2("gh_signature", "TEXT", false, 0));
        _columnsUserSession.put("company_employee_id", new androidx.j.b.b_2.a_2("company_employee_id", "TEXT", false, 0));
        _columnsUserSession.put("deviceBearerToken", new androidx.j.b.b_2.a_2("deviceBearerToken", "TEXT", false, 0));
        _columnsUserSession.put("gh_employer_id", new androidx.j.b.b_2.a_2("gh_employer_id", "INTEGER", false, 0));
        _columnsUserSession.put("company_name", new androidx.j.b.b_2.a_2("company_name", "TEXT", false, 0));
        _columnsUserSession.put("user_access", new androidx.j.b.b_2.a_2("user_access", "TEXT", false, 0));
        _columnsUserSession.put("able_to_view_dashboard", new androidx.j.b.b_2.a_2("able_to_view_dashboard", "INTEGER", false, 0));
        _columnsUserSession.put("able_to_do_punch", new androidx.j.b.b_2.a_2("able_to_do_punch", "INTEGER", false, 0));
        _columnsUserSession.put("able_to_view_schedule", new androidx.j.b.b_2.a_2("able_to_view_schedule", "INTEGER", false, 0));
        _columnsUserSession.put("able_to_view_sheet", new androidx.j.b.b_2.a_2("able_to_view_sheet", "INTEGER", false, 0));
        _columnsUserSession.put("able_to_view_timeoff", new androidx.j.b.b_2.a_2("able_to_view_timeoff", "INTEGER", false, 0));
        _columnsUserSession.put("able_to_view_benefit", new androidx.j.b.b_2.a_2("able_to_view_benefit", "INTEGER", false, 0));
        _columnsUserSession.put("able_to_manage_schedule", new androidx.j.b.b_2.a_2("able_to_manage_schedule", "INTEGER", false, 0));
        _columnsUserSession.put("able_to_manage_timesheet", new androidx.j.b.b_2.a_2("able_to_manage_timesheet", "INTEGER", false, 0));
        _columnsUserSession.put("able_to_manage_timeoff", new androidx.j.b.b_2.a_2("able_to_manage_timeoff", "INTEGER", false, 0));
        _columnsUserSession.put("able_to_view_chat", new androidx.j.b.b_2.a_2("able_to_view_chat", "INTEGER", false, 0));
        _columnsUserSession.put("unread_message_count", new androidx.j.b.b_2.a_2("unread_message_count", "INTEGER", false, 0));
        _columnsUserSession.put("uuid", new androidx.j.b.b_2.a_2("uuid", "TEXT", false, 0));
        _columnsUserSession.put("mask_phone", new androidx.j.b.b_2.a_2("mask_phone", "TEXT", false, 0));
        _columnsUserSession.put("able_to_manage_crisis", new androidx.j.b.b_2.a_2("able_to_manage_crisis", "INTEGER", false, 0));
        _columnsUserSession.put("able_to_debug", new androidx.j.b.b_2.a_2("able_to_debug", "INTEGER", false, 0));
        _columnsUserSession.put("session_debug_data", new androidx.j.b.b_2.a_2("session_debug_data", "TEXT", false, 0));
        _columnsUserSession.put("faceid_image", new androidx.j.b.b_2.a_2("faceid_image", "TEXT", false, 0));
        _columnsUserSession.put("profile_image", new androidx.j.b.b_2.a_2("profile_image", "TEXT", false, 0));
        _columnsUserSession.put("help_center_link", new androidx.j.b.b_2.a_2("help_center_link", "TEXT", false, 0));
        final HashSet<androidx.j.b.b_2.b_3> _foreignKeysUserSession = new HashSet<androidx.j.b.b_2.b_3>(0);
        final HashSet<androidx.j.b.b_2.d_2> _indicesUserSession = new HashSet<androidx.j.b.b_2.d_2>(0);
        final androidx.j.b.b_2 _infoUserSession = new androidx.j.b.b_2("UserSession", _columnsUserSession, _foreignKeysUserSession, _indicesUserSession);
        final androidx.j.b.b_2 _existingUserSession = androidx.j.b.b_2.a(_db, "UserSession");
        if (!_infoUserSession.equals(_existingUserSession)) {
          throw new IllegalStateException("Migration didn't properly handle UserSession(com.norvinia.time_and_attendance.data.app.UserSession).\n"
                  + " Expected:\n" + _infoUserSession + "\n"
                  + " Found:\n" + _existingUserSession);
        }
        // 14 entries, one for each column of the Location CREATE statement.
        final HashMap<String, androidx.j.b.b_2.a_2> _columnsLocation = new HashMap<String, androidx.j.b.b_2.a_2>(14);
        _columnsLocation.put("uuid", new androidx.j.b.b_2.a_2("uuid", "TEXT", true, 1));
        _columnsLocation.put("company_employee_id", new androidx.j.b.b_2.a_2("company_employee_id", "TEXT", false, 0));
        _columnsLocation.put("company_id", new androidx.j.b.b_2.a_2("company_id", "INTEGER", false, 0));
        _columnsLocation.put("latitude", new androidx.j.b.b_2.a_2("latitude", "REAL", false, 0));
        _columnsLocation.put("longitude", new androidx.j.b.b_2.a_2("longitude", "REAL", false, 0));
        _columnsLocation.put("time_stamp", new androidx.j.b.b_2.a_2("time_stamp", "INTEGER", false, 0));
        _columnsLocation.put("timezone", new androidx.j.b.b_2.a_2("timezone", "TEXT", false, 0));
        _columnsLocation.put("device", new androidx.j.b.b_2.a_2("device", "TEXT", false, 0));
        _columnsLocation.put("accuracy", new androidx.j.b.b_2.a_2("accuracy", "REAL", false, 0));
        _columnsLocation.put("sync_bln", new androidx.j.b.b_2.a_2("sync_bln", "INTEGER", false, 0));
        _columnsLocation.put("punch_uuid", new androidx.j.b.b_2.a_2("punch_uuid", "TEXT", false, 0));
        _columnsLocation.put("punch_type", new androidx.j.b.b_2.a_2("punch_type", "TEXT", false, 0));
        _columnsLocation.put("original_punch_uuid", new androidx.j.b.b_2.a_2("original_punch_uuid", "TEXT", false, 0));
        _columnsLocation.put("original_punch_type", new androidx.j.b.b_2.a_2("original_punch_type", "TEXT", false, 0));
        final HashSet<androidx.j.b.b_2.b_3> _foreignKeysLocation = new HashSet<androidx.j.b.b_2.b_3>(0);
        final HashSet<androidx.j.b.b_2.d_2> _indicesLocation = new HashSet<androidx.j.b.b_2.d_2>(0);
        final androidx.j.b.b_2 _infoLocation = new androidx.j.b.b_2("Location", _columnsLocation, _foreignKeysLocation, _indicesLocation);
        final androidx.j.b.b_2 _existingLocation = androidx.j.b.b_2.a(_db, "Location");
        if (!_infoLocation.equals(_existingLocation)) {
          throw new IllegalStateException("Migration didn't properly handle Location(com.norvinia.time_and_attendance.data.location.Location).\n"
                  + " Expected:\n" + _infoLocation + "\n"
                  + " Found:\n" + _existingLocation);
        }
      }
    }, "78919c6ed5a851947b91bfe7e3aeb248", "283c389bd924f4fc43a0832c19708cef");
    // The builder starts from config.b and then takes config.c and the callback above. The helper
    // is made from the finished configuration by the factory in config.a.
    final androidx.k.a.c_2.b_2.a_2 _sqliteConfigBuilder = androidx.k.a.c_2.b_2.a(config.b);
        _sqliteConfigBuilder.b = config.c;
        _sqliteConfigBuilder.c = _openCallback;
        final androidx.k.a.c_2.b_2 _sqliteConfig = _sqliteConfigBuilder.a();
    final androidx.k.a.c_2 _helper = config.a.create(_sqliteConfig);
    return _helper;
  }

  @Override
  public final androidx.j.d_2 a() {
    // Names the same four tables the create step makes, spelled the same way.
    return new androidx.j.d_2(this, "Employee","Punch","UserSession","Location");
  }

  /**
   * Returns one shared EmployeeDao per database, built on the first call. The unlocked read avoids
   * the lock once the DAO exists. The second null check inside the lock stops two racing threads
   * from each building one.
   */
  @Override
  public final EmployeeDao employeeDao() {
    if (_employeeDao != null) {
      return _employeeDao;
    } else {
      synchronized(this) {
        if(_employeeDao == null) {
          _employeeDao = new EmployeeDao_Impl(this);
        }
        return _employeeDao;
      }
    }
  }

  /**
   * Same double-checked creation as employeeDao, giving one shared PunchDao per database.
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
   * Same double-checked creation as employeeDao, giving one shared UserSessionDao per database.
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
   * Same double-checked creation as employeeDao, giving one shared LocationDao per database.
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
