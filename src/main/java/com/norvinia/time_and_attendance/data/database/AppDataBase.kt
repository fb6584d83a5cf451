/*
 * Provides one shared, SQLCipher-encrypted Room database for the app's user session, location,
 * punch and employee data, and holds the schema migrations that carry older files forward.
 * getDatabase builds the instance once under a lock. It loads the SQLCipher libraries, converts a
 * plain database file found on disk, then opens the file through Room with an open helper keyed by
 * bytes from KeyStore. When the file is older, Room runs the registered migrations in version
 * order: versions 13, 16, 18 and 19 each jump straight to 20, and from 20 on each registered step
 * moves one version. Each registered migration also passes its own starting version to
 * AppUtils.saveMigrationVersion.
 */
package com.norvinia.time_and_attendance.data.database

import android.content.Context
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import com.norvinia.time_and_attendance.application.MyApplication
import com.norvinia.time_and_attendance.crypto.KeyStore
import com.norvinia.time_and_attendance.data.employee.EmployeeDao
import com.norvinia.time_and_attendance.data.location.LocationDao
import com.norvinia.time_and_attendance.data.punch.PunchDao
import com.norvinia.time_and_attendance.data.session.UserSessionDao
import com.norvinia.time_and_attendance.util.AppUtils
import com.norvinia.time_attendance.layout.DatabaseEncryptor
import net.sqlcipher.database.SQLiteDatabase
import net.sqlcipher.database.SupportFactory

/**
 * Room.databaseBuilder supplies the concrete subclass that implements these abstract DAO
 * accessors, so callers use them only on the object returned by getDatabase.
 */
abstract class AppDataBase : RoomDatabase() {
    abstract fun userSessionDao(): UserSessionDao
    abstract fun locationDao(): LocationDao
    abstract fun punchDao(): PunchDao
    abstract fun employeeDao(): EmployeeDao

    /**
     * The named companion holds the single shared instance, the migration objects and getDatabase,
     * so Kotlin callers write AppDataBase.getDatabase(context) without naming DatabaseProvider.
     */
    companion object DatabaseProvider {

        @Volatile
        private var instance: AppDataBase? = null



        /**
         * A version 13 file has only this migration starting at its version, so Room applies it to
         * reach 20 and then continues with 20→21 and each later step.
         */
        private val MIGRATION_13_20 = object : Migration(13, 20) {
            // The usersession statement uses IF NOT EXISTS, so an existing usersession table keeps
            // its present columns unchanged; only a file without that table gets the full column
            // list ending in mask_phone.
            override fun migrate(database: SupportSQLiteDatabase) {

                // --- usersession: create if missing ---
                database.execSQL("CREATE TABLE IF NOT EXISTS usersession(entity_id TEXT PRIMARY KEY NOT NULL,entity_type TEXT,fname TEXT,lname TEXT,gh_access_token TEXT,gh_authorization TEXT,gh_signature TEXT,company_employee_id TEXT,deviceBearerToken TEXT,gh_employer_id INTEGER,company_name TEXT,user_access TEXT,able_to_view_dashboard INTEGER,able_to_do_punch INTEGER,able_to_view_schedule INTEGER,able_to_view_sheet INTEGER,able_to_view_timeoff INTEGER,able_to_view_benefit INTEGER,able_to_manage_schedule INTEGER,able_to_manage_timesheet INTEGER,able_to_manage_timeoff INTEGER,able_to_view_chat INTEGER,unread_message_count INTEGER,uuid TEXT,mask_phone TEXT)")

                // --- employee: rebuild table ---
                database.execSQL("CREATE TABLE IF NOT EXISTS employee_new(company_employee_id TEXT PRIMARY KEY NOT NULL,company_id INTEGER,fname TEXT,lname TEXT,photo_required_from_mobile INTEGER,location_required_from_mobile INTEGER,job_list TEXT,job_capture INTEGER,break_list TEXT,break_capture INTEGER,faceid_image TEXT,faceid_image_data TEXT,max_work_segment REAL,max_break_segment REAL,last_break TEXT,last_break_id TEXT,last_job_name TEXT,last_job_id TEXT,last_job_path TEXT,last_punch_address TEXT,last_punch_latitude REAL,last_punch_longitude REAL,last_punch_timezone TEXT,last_punch_status TEXT,last_punch_time INTEGER,work_duration INTEGER,work_start_time INTEGER,last_work_duration INTEGER,last_work_start_time INTEGER,last_punch_elapsed_time INTEGER,punch_faceid_image_data TEXT,profile_image TEXT,profile_image_data TEXT,last_work_custom_fields TEXT,last_custom_fields_value TEXT,scheduled_restriction INTEGER,next_shifts TEXT,last_shifts TEXT,nearest_shifts TEXT,early_clock_in_threshold INTEGER,custom_fields_setting_str TEXT,enforce_break_configs TEXT)")
                // Copies every employee row by naming the columns on both sides.
                // last_custom_fields_value and enforce_break_configs are absent from both lists,
                // so every copied row holds NULL in those two columns. The SELECT requires the old
                // employee table to have every listed column, or the statement fails.
                database.execSQL("INSERT INTO employee_new(company_employee_id,company_id,fname,lname,photo_required_from_mobile,location_required_from_mobile,job_list,job_capture,break_list,break_capture,faceid_image,faceid_image_data,max_work_segment,max_break_segment,last_break,last_break_id,last_job_name,last_job_id,last_job_path,last_punch_address,last_punch_latitude,last_punch_longitude,last_punch_timezone,last_punch_status,last_punch_time,work_duration,work_start_time,last_work_duration,last_work_start_time,last_punch_elapsed_time,punch_faceid_image_data,profile_image,profile_image_data,last_work_custom_fields,scheduled_restriction,next_shifts,last_shifts,nearest_shifts,early_clock_in_threshold,custom_fields_setting_str) SELECT company_employee_id,company_id,fname,lname,photo_required_from_mobile,location_required_from_mobile,job_list,job_capture,break_list,break_capture,faceid_image,faceid_image_data,max_work_segment,max_break_segment,last_break,last_break_id,last_job_name,last_job_id,last_job_path,last_punch_address,last_punch_latitude,last_punch_longitude,last_punch_timezone,last_punch_status,last_punch_time,work_duration,work_start_time,last_work_duration,last_work_start_time,last_punch_elapsed_time,punch_faceid_image_data,profile_image,profile_image_data,last_work_custom_fields,scheduled_restriction,next_shifts,last_shifts,nearest_shifts,early_clock_in_threshold,custom_fields_setting_str FROM employee")
                // The old table is dropped only after its rows are copied, and this must come
                // before the rename because employee_new cannot take the name employee while that
                // table still exists.
                database.execSQL("DROP TABLE employee")
                // Room checks the tables against its expected schema once migrations finish, so
                // the column names, types and NOT NULL primary key of the rebuilt table must match
                // what it expects, or opening the database throws.
                database.execSQL("ALTER TABLE employee_new RENAME TO employee")
                // Passes 13, the starting version, not the target 20; every registered migration
                // below follows the same pattern of saving its own start version.
                AppUtils.saveMigrationVersion(13)
            }
        }

        /**
         * For version 16 files, this migration assumes that usersession exists and lacks exactly
         * the three columns it adds, unlike 13→20, which may create the table.
         */
        private val MIGRATION_16_20 = object : Migration(16, 20) {
            // SQLite's ADD COLUMN fails with a duplicate column error when the column is already
            // present, so the three statements below require a usersession table that has none of
            // unread_message_count, uuid and mask_phone; existing rows get NULL in them.
            override fun migrate(database: SupportSQLiteDatabase) {
                // --- usersession: missing columns ---
                database.execSQL("ALTER TABLE usersession  ADD COLUMN unread_message_count INTEGER")
                database.execSQL("ALTER TABLE usersession  ADD COLUMN uuid TEXT")
                database.execSQL("ALTER TABLE usersession  ADD COLUMN mask_phone TEXT")

                // employee: rebuild table
                database.execSQL("CREATE TABLE IF NOT EXISTS employee_new(company_employee_id TEXT PRIMARY KEY NOT NULL,company_id INTEGER,fname TEXT,lname TEXT,photo_required_from_mobile INTEGER,location_required_from_mobile INTEGER,job_list TEXT,job_capture INTEGER,break_list TEXT,break_capture INTEGER,faceid_image TEXT,faceid_image_data TEXT,max_work_segment REAL,max_break_segment REAL,last_break TEXT,last_break_id TEXT,last_job_name TEXT,last_job_id TEXT,last_job_path TEXT,last_punch_address TEXT,last_punch_latitude REAL,last_punch_longitude REAL,last_punch_timezone TEXT,last_punch_status TEXT,last_punch_time INTEGER,work_duration INTEGER,work_start_time INTEGER,last_work_duration INTEGER,last_work_start_time INTEGER,last_punch_elapsed_time INTEGER,punch_faceid_image_data TEXT,profile_image TEXT,profile_image_data TEXT,last_work_custom_fields TEXT,last_custom_fields_value TEXT,scheduled_restriction INTEGER,next_shifts TEXT,last_shifts TEXT,nearest_shifts TEXT,early_clock_in_threshold INTEGER,custom_fields_setting_str TEXT,enforce_break_configs TEXT)")
                // Uses the same copy list as the 13→20 rebuild, so last_custom_fields_value and
                // enforce_break_configs also start as NULL for version 16 data.
                database.execSQL("INSERT INTO employee_new(company_employee_id,company_id,fname,lname,photo_required_from_mobile,location_required_from_mobile,job_list,job_capture,break_list,break_capture,faceid_image,faceid_image_data,max_work_segment,max_break_segment,last_break,last_break_id,last_job_name,last_job_id,last_job_path,last_punch_address,last_punch_latitude,last_punch_longitude,last_punch_timezone,last_punch_status,last_punch_time,work_duration,work_start_time,last_work_duration,last_work_start_time,last_punch_elapsed_time,punch_faceid_image_data,profile_image,profile_image_data,last_work_custom_fields,scheduled_restriction,next_shifts,last_shifts,nearest_shifts,early_clock_in_threshold,custom_fields_setting_str) SELECT company_employee_id,company_id,fname,lname,photo_required_from_mobile,location_required_from_mobile,job_list,job_capture,break_list,break_capture,faceid_image,faceid_image_data,max_work_segment,max_break_segment,last_break,last_break_id,last_job_name,last_job_id,last_job_path,last_punch_address,last_punch_latitude,last_punch_longitude,last_punch_timezone,last_punch_status,last_punch_time,work_duration,work_start_time,last_work_duration,last_work_start_time,last_punch_elapsed_time,punch_faceid_image_data,profile_image,profile_image_data,last_work_custom_fields,scheduled_restriction,next_shifts,last_shifts,nearest_shifts,early_clock_in_threshold,custom_fields_setting_str FROM employee")
                database.execSQL("DROP TABLE employee")
                database.execSQL("ALTER TABLE employee_new RENAME TO employee")
                // Records 16, the starting version, as the other migrations do.
                AppUtils.saveMigrationVersion(16)
            }
        }

        /**
         * For version 18 files, usersession already has unread_message_count, so only uuid and
         * mask_phone are added before the employee rebuild.
         */
        private val MIGRATION_18_20 = object : Migration(18, 20) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // --- usersession: missing columns ---
                database.execSQL("ALTER TABLE usersession  ADD COLUMN uuid TEXT")
                database.execSQL("ALTER TABLE usersession  ADD COLUMN mask_phone TEXT")

                // employee: rebuild table
                database.execSQL("CREATE TABLE IF NOT EXISTS employee_new(company_employee_id TEXT PRIMARY KEY NOT NULL,company_id INTEGER,fname TEXT,lname TEXT,photo_required_from_mobile INTEGER,location_required_from_mobile INTEGER,job_list TEXT,job_capture INTEGER,break_list TEXT,break_capture INTEGER,faceid_image TEXT,faceid_image_data TEXT,max_work_segment REAL,max_break_segment REAL,last_break TEXT,last_break_id TEXT,last_job_name TEXT,last_job_id TEXT,last_job_path TEXT,last_punch_address TEXT,last_punch_latitude REAL,last_punch_longitude REAL,last_punch_timezone TEXT,last_punch_status TEXT,last_punch_time INTEGER,work_duration INTEGER,work_start_time INTEGER,last_work_duration INTEGER,last_work_start_time INTEGER,last_punch_elapsed_time INTEGER,punch_faceid_image_data TEXT,profile_image TEXT,profile_image_data TEXT,last_work_custom_fields TEXT,last_custom_fields_value TEXT,scheduled_restriction INTEGER,next_shifts TEXT,last_shifts TEXT,nearest_shifts TEXT,early_clock_in_threshold INTEGER,custom_fields_setting_str TEXT,enforce_break_configs TEXT)")
                // Unlike the 13 and 16 rebuilds, this copy includes enforce_break_configs, so the
                // version 18 employee table must already have that column; only
                // last_custom_fields_value starts as NULL here.
                database.execSQL("INSERT INTO employee_new(company_employee_id,company_id,fname,lname,photo_required_from_mobile,location_required_from_mobile,job_list,job_capture,break_list,break_capture,faceid_image,faceid_image_data,max_work_segment,max_break_segment,last_break,last_break_id,last_job_name,last_job_id,last_job_path,last_punch_address,last_punch_latitude,last_punch_longitude,last_punch_timezone,last_punch_status,last_punch_time,work_duration,work_start_time,last_work_duration,last_work_start_time,last_punch_elapsed_time,punch_faceid_image_data,profile_image,profile_image_data,last_work_custom_fields,scheduled_restriction,next_shifts,last_shifts,nearest_shifts,early_clock_in_threshold,custom_fields_setting_str,enforce_break_configs) SELECT company_employee_id,company_id,fname,lname,photo_required_from_mobile,location_required_from_mobile,job_list,job_capture,break_list,break_capture,faceid_image,faceid_image_data,max_work_segment,max_break_segment,last_break,last_break_id,last_job_name,last_job_id,last_job_path,last_punch_address,last_punch_latitude,last_punch_longitude,last_punch_timezone,last_punch_status,last_punch_time,work_duration,work_start_time,last_work_duration,last_work_start_time,last_punch_elapsed_time,punch_faceid_image_data,profile_image,profile_image_data,last_work_custom_fields,scheduled_restriction,next_shifts,last_shifts,nearest_shifts,early_clock_in_threshold,custom_fields_setting_str,enforce_break_configs FROM employee")
                database.execSQL("DROP TABLE employee")
                database.execSQL("ALTER TABLE employee_new RENAME TO employee")

                AppUtils.saveMigrationVersion(18)
            }
        }


        /**
         * Adds only the two usersession columns; the employee table is left as it is, with no
         * rebuild, so its existing columns must already satisfy the later steps and Room's schema
         * check.
         */
        private val MIGRATION_19_20 = object : Migration(19, 20) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // --- usersession: missing columns ---
                database.execSQL("ALTER TABLE usersession  ADD COLUMN uuid TEXT")
                database.execSQL("ALTER TABLE usersession  ADD COLUMN mask_phone TEXT")

                AppUtils.saveMigrationVersion(19)
            }
        }

        /**
         * Room chains the single steps from here on. For example, a file at 18 runs
         * MIGRATION_18_20, then 20→21, 21→22 and so on through 29→30: eleven migrations in order,
         * each saving its own start version.
         */
        private val MIGRATION_20_21 = object : Migration(20, 21) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // add address to punch table
                database.execSQL("ALTER TABLE punch  ADD COLUMN address TEXT")
                // Saves 20 even though the file is now at 21.
                AppUtils.saveMigrationVersion(20)
            }
        }

        /**
         * Adds one nullable INTEGER column to usersession; existing session rows read NULL for it
         * until rewritten.
         */
        private val MIGRATION_21_22 = object : Migration(21, 22) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // add ableToManageCrisis
                database.execSQL("ALTER TABLE usersession  ADD COLUMN able_to_manage_crisis INTEGER")
                AppUtils.saveMigrationVersion(21)
            }
        }

        /**
         * Like 21→22, this adds a single nullable usersession column, and existing rows hold NULL.
         */
        private val MIGRATION_22_23 = object : Migration(22, 23) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // add ableToDebug
                database.execSQL("ALTER TABLE usersession  ADD COLUMN able_to_debug INTEGER")
                AppUtils.saveMigrationVersion(22)
            }
        }

        /**
         * Touches two tables in one migration. employee_debug_data is added to the employee table
         * in the shape left by whichever rebuild ran earlier.
         */
        private val MIGRATION_23_24 = object : Migration(23, 24) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // add session and employee debug data
                database.execSQL("ALTER TABLE usersession  ADD COLUMN session_debug_data TEXT")
                // Requires employee to exist; by this step every path above has either rebuilt it
                // or, from 19, left it in place.
                database.execSQL("ALTER TABLE employee  ADD COLUMN employee_debug_data TEXT")
                AppUtils.saveMigrationVersion(23)
            }
        }

        /**
         * Adds two TEXT columns to usersession; existing rows hold NULL in both.
         */
        private val MIGRATION_24_25 = object : Migration(24, 25) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // add faceid and profile image to usersession
                database.execSQL("ALTER TABLE usersession  ADD COLUMN faceid_image TEXT")
                database.execSQL("ALTER TABLE usersession  ADD COLUMN profile_image TEXT")
                AppUtils.saveMigrationVersion(24)
            }
        }

        /**
         * Adds one nullable TEXT column to usersession, and the saved version is 25.
         */
        private val MIGRATION_25_26 = object : Migration(25, 26) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // add help center link to usersession
                database.execSQL("ALTER TABLE usersession  ADD COLUMN help_center_link TEXT")
                AppUtils.saveMigrationVersion(25)
            }
        }


        /**
         * Adds a column to employee and creates the location table. The location table must exist
         * before 27→28 and 29→30, which add columns to it.
         */
        private val MIGRATION_26_27 = object : Migration(26, 27) {
            override fun migrate(database: SupportSQLiteDatabase) {

                // Existing employee rows get NULL here, not 0, so code reading this INTEGER as a
                // flag receives NULL for rows written before this step.
                database.execSQL("ALTER TABLE employee  ADD COLUMN is_continuous_tracking_enabled INTEGER")


                // Because of IF NOT EXISTS, a location table that is already present is kept with
                // its current columns instead of being replaced.
                database.execSQL("CREATE TABLE IF NOT EXISTS location(uuid TEXT PRIMARY KEY NOT NULL,company_employee_id TEXT,company_id INTEGER,latitude REAL,longitude REAL,time_stamp INTEGER,timezone TEXT,device TEXT,accuracy REAL,sync_bln INTEGER)")

                AppUtils.saveMigrationVersion(26)
            }
        }

        /**
         * Depends on 26→27 having created location; ADD COLUMN on a missing table throws and
         * aborts the open.
         */
        private val MIGRATION_27_28 = object : Migration(27, 28) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL("ALTER TABLE location  ADD COLUMN punch_uuid TEXT")

                database.execSQL("ALTER TABLE location  ADD COLUMN punch_type TEXT")

                // Adds last_punch_uuid to employee, alongside the punch_uuid and punch_type
                // columns added to location above; all three start as NULL.
                database.execSQL("ALTER TABLE employee  ADD COLUMN last_punch_uuid TEXT")

                AppUtils.saveMigrationVersion(27)
            }
        }

        /**
         * Adds a nullable INTEGER column to punch, the table that 20→21 extended with address.
         */
        private val MIGRATION_28_29 = object : Migration(28, 29) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL("ALTER TABLE punch  ADD COLUMN has_custom_field_file INTEGER")

                AppUtils.saveMigrationVersion(28)
            }
        }

        /**
         * The last registered step. A file reaching 30 has passed through every single-version
         * migration from 20, or it started at a later version.
         */
        private val MIGRATION_29_30 = object : Migration(29, 30) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL("ALTER TABLE location  ADD COLUMN original_punch_uuid TEXT")

                database.execSQL("ALTER TABLE location  ADD COLUMN original_punch_type TEXT")

                AppUtils.saveMigrationVersion(29)
            }
        }

        // Not registered with the database builder.
        private val MIGRATION_240_250 = object : Migration(240, 250) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL("CREATE TABLE IF NOT EXISTS employee_new(company_employee_id TEXT PRIMARY KEY NOT NULL,company_id INTEGER,fname TEXT,lname TEXT,photo_required_from_mobile INTEGER,location_required_from_mobile INTEGER,job_list TEXT,job_capture INTEGER,break_list TEXT,break_capture INTEGER,faceid_image TEXT,faceid_image_data TEXT,max_work_segment REAL,max_break_segment REAL,last_break TEXT,last_break_id TEXT,last_job_name TEXT,last_job_id TEXT,last_job_path TEXT,last_punch_address TEXT,last_punch_latitude REAL,last_punch_longitude REAL,last_punch_timezone TEXT,last_punch_status TEXT,last_punch_time INTEGER,work_duration INTEGER,work_start_time INTEGER,last_work_duration INTEGER,last_work_start_time INTEGER,last_punch_elapsed_time INTEGER,punch_faceid_image_data TEXT,profile_image TEXT,profile_image_data TEXT,last_work_custom_fields TEXT,last_custom_fields_value TEXT,scheduled_restriction INTEGER,next_shifts TEXT,last_shifts TEXT,nearest_shifts TEXT,early_clock_in_threshold INTEGER,custom_fields_setting_str TEXT,enforce_break_configs TEXT)")

                database.execSQL("INSERT INTO employee_new(company_employee_id,company_id,fname,lname,photo_required_from_mobile,location_required_from_mobile,job_list,job_capture,break_list,break_capture,faceid_image,faceid_image_data,max_work_segment,max_break_segment,last_break,last_break_id,last_job_name,last_job_id,last_job_path,last_punch_address,last_punch_latitude,last_punch_longitude,last_punch_timezone,last_punch_status,last_punch_time,work_duration,work_start_time,last_work_duration,last_work_start_time,last_punch_elapsed_time,punch_faceid_image_data,profile_image,profile_image_data,last_work_custom_fields,last_custom_fields_value,scheduled_restriction,next_shifts,last_shifts,nearest_shifts,early_clock_in_threshold,custom_fields_setting_str,enforce_break_configs) SELECT company_employee_id,company_id,fname,lname,photo_required_from_mobile,location_required_from_mobile,job_list,job_capture,break_list,break_capture,faceid_image,faceid_image_data,max_work_segment,max_break_segment,last_break,last_break_id,last_job_name,last_job_id,last_job_path,last_punch_address,last_punch_latitude,last_punch_longitude,last_punch_timezone,last_punch_status,last_punch_time,work_duration,work_start_time,last_work_duration,last_work_start_time,last_punch_elapsed_time,punch_faceid_image_data,profile_image,profile_image_data,last_work_custom_fields,last_custom_fields_value,scheduled_restriction,next_shifts,last_shifts,nearest_shifts,early_clock_in_threshold,custom_fields_setting_str,enforce_break_configs FROM employee")

                database.execSQL("DROP TABLE employee")

                database.execSQL("ALTER TABLE employee_new RENAME TO employee")

            }
        }



        /**
         * Returns the shared database, building it on the first call. The context argument only
         * feeds the Room builder's applicationContext; library loading and the file check use
         * MyApplication.instance. If any step throws, the exception reaches the caller and
         * instance stays null, so the next call tries the whole sequence again.
         */
        fun getDatabase(context: Context): AppDataBase? {
            // Fast path: once instance is set, callers return without taking the lock.
            if (instance == null) {
                synchronized(AppDataBase::class.java) {
                    // Locks on the Java class (a KClass is a new object on each call without kotlin-reflect); a caller
                    // that waited gets the instance built meanwhile, not a second file conversion and database
                    if (instance != null) return instance
                    // SupportFactory hands these bytes to SQLCipher as the passphrase when Room
                    // opens the file, so KeyStore.getKeyBytes must yield the same bytes on every
                    // launch for an existing encrypted file to stay readable.
                    val passphrase = KeyStore.getKeyBytes()
                    val factory = SupportFactory(passphrase)

                    // MyApplication.instance must already be set. Reading it earlier throws an
                    // UninitializedPropertyAccessException.
                    val ctx = MyApplication.instance
                    // Loads the SQLCipher native libraries before any SQLCipher work: the
                    // file-state check, the encryption step and Room's open all come after this
                    // call.
                    SQLiteDatabase.loadLibs(ctx)
                    // Must match the literal passed to Room.databaseBuilder below; if the two
                    // differ, the encryption step checks one file while Room opens another.
                    val name = "GetHired.db"
                    val dbFile = ctx.getDatabasePath(name)
                    // A plain database left on disk is encrypted before Room opens it
                    if (DatabaseEncryptor.getFileState(dbFile) == DatabaseEncryptor.DatabaseFileState.UNENCRYPTED)
                        // Only the UNENCRYPTED state triggers conversion; any other state returned
                        // by getFileState leaves the file untouched. The key comes from the same
                        // KeyStore call used for the factory, so conversion and opening both use
                        // whatever bytes KeyStore returns.
                        DatabaseEncryptor.encryptDatabase(MyApplication.instance, ctx.getDatabasePath(name),KeyStore.getKeyBytes())

                    // Room picks, at open time, the registered migrations that lead from the
                    // file's version to its schema version, preferring the one that jumps
                    // furthest. openHelperFactory routes every open through SQLCipher. With
                    // fallbackToDestructiveMigration, a file whose version has no path, such as
                    // 14, 15, 17 or anything below 13, has all its tables dropped and recreated
                    // empty instead of throwing, so its data is lost.
                    instance = Room.databaseBuilder(
                        context.applicationContext,
                        AppDataBase::class.java,
                        "GetHired.db",
                    )
                        .addMigrations(MIGRATION_13_20)
                        .addMigrations(MIGRATION_16_20)
                        .addMigrations(MIGRATION_18_20)
                        .addMigrations(MIGRATION_19_20)
                        .addMigrations(MIGRATION_20_21)
                        .addMigrations(MIGRATION_21_22)
                        .addMigrations(MIGRATION_22_23)
                        .addMigrations(MIGRATION_23_24)
                        .addMigrations(MIGRATION_24_25)
                        .addMigrations(MIGRATION_25_26)
                        .addMigrations(MIGRATION_26_27)
                        .addMigrations(MIGRATION_27_28)
                        .addMigrations(MIGRATION_28_29)
                        .addMigrations(MIGRATION_29_30)
                        .openHelperFactory(factory)
                        .fallbackToDestructiveMigration()
                        .build()
                }
            }
            // Read outside the lock; after a normal build this is the instance just stored, but
            // the return type stays nullable for callers.
            return instance
        }
    }
}
