/*
 * Checks, under Robolectric, that the app's local Room database keeps login, punch and location
 * data across a simulated restart, and that older or plain database files are upgraded or
 * converted. Each test reaches the database through db() and reads it inside Backend's io helper.
 * It uses restart() to drop the open database and the in-memory employee before reading again.
 * Tests that talk to a server start a Backend first and stop it in finally, and server() points
 * ServerApi at a chosen URL. The order login, write, restart, assert is what shows the data came
 * from the file and not from memory.
 */
package com.norvinia.time_and_attendance

import android.database.sqlite.SQLiteDatabase
import android.location.Location
import com.norvinia.time_and_attendance.Backend.io
import com.norvinia.time_and_attendance.activity.NavigationActivity
import com.norvinia.time_and_attendance.application.MyApplication
import com.norvinia.time_and_attendance.data.database.AppDataBase
import com.norvinia.time_and_attendance.data.employee.GhModelEmployee
import com.norvinia.time_and_attendance.data.punch.PunchManager
import com.norvinia.time_and_attendance.data.session.UserSession
import com.norvinia.time_and_attendance.events.EventBus
import com.norvinia.time_and_attendance.events.errors.SubmitPunchEvent
import com.norvinia.time_and_attendance.network.ServerApi
import com.norvinia.time_and_attendance.punchlocation.PunchLocationManager
import com.norvinia.time_attendance.layout.DatabaseEncryptor
import com.norvinia.time_attendance.layout.DatabaseEncryptor.DatabaseFileState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/** The local database GetHired.db as the app uses it: login and punch data, restarts, older and plain files. */
@RunWith(RobolectricTestRunner::class)
class DatabaseTest {

    /**
     * A getter, so each use reads MyApplication.instance afresh instead of capturing it when the
     * test object is built.
     */
    private val app get() = MyApplication.instance
    /**
     * Asserted non-null, so a null from getDatabase fails the test here instead of at a later
     * call.
     */
    private fun db() = AppDataBase.getDatabase(app)!!

    /** A new start of the app: the open database and the process's in-memory objects are gone (static state outlives a test too). */
    @Before
    fun restart() {
        // The file itself must outlive this call, since the first test reads Alice back after
        // restart(); only the open database is dropped, and the next db() call opens the file
        // again.
        Backend.freshDatabase()
        // GhModelEmployee keeps the logged-in employee in static fields; clearing them makes the
        // launcher load the employee again, which the first and fourth tests check.
        GhModelEmployee.cleanEmployee()
    }

    /** The session row that login stores (nothing in the app reads it back: the launcher restores the session from preferences). */
    private fun sessionName() = io {
        // Raw SQL through the open helper, reading the first fname for employee 1001, or null
        // until login has written the row; waitUntil polls on that null.
        db().openHelper.readableDatabase.query("SELECT fname FROM usersession WHERE company_employee_id = '1001'").use { if (it.moveToNext()) it.getString(0) else null }
    }

    /**
     * Punches for employee 1001 that the DAO still reports unsynced; used to wait for the offline
     * punch and to check that none remain after sync.
     */
    private fun unsynced() = io { db().punchDao().getUnsyncedPunches("1001") }

    private fun server(url: String) {
        // commit() writes the preference synchronously, so it is stored before initServices runs
        // on the next line.
        app.getSharedPreferences("LoginInfo", 0).edit().putString("server_url", url).commit()
        // Called after the write, so the rebuilt clients are made with the new server_url.
        ServerApi.initServices()
    }

    @Test
    fun loginDataSurvivesARestartAndTheLauncherSkipsTheForm() {
        // The backend must be up before login; stopping it in finally keeps a failed assertion
        // from leaving it running into the next test.
        val backend = Backend.start()
        try {
            Backend.login("alice", "alice123")
            // The session row is written after login returns, so the test polls for it before
            // simulating the restart.
            Backend.waitUntil("the session row") { sessionName() != null }
            restart()
            // Read after restart(), so the value can only have come from the file on disk.
            assertEquals("Alice", sessionName())
            val launcher = Robolectric.buildActivity(com.zenrador.hcm.MainActivity::class.java).setup().get()
            // The launcher has not chosen its next screen when setup() returns, so the test polls
            // until an activity has been started before reading which one.
            Backend.waitUntil("the next screen") { shadowOf(launcher).peekNextStartedActivity() != null }
            assertEquals(NavigationActivity::class.java.name, shadowOf(launcher).nextStartedActivity.component!!.className)
            // The session, the static employee object and the stored employee row must all name
            // employee 1001 after the launcher restored the login.
            assertEquals("1001", UserSession.companyEmployeeId)
            assertEquals("1001", GhModelEmployee.company_employee_id)
            assertEquals("1001", io { db().employeeDao().fetchEmployeeById("1001") }!!.company_employee_id)
        } finally {
            backend.stop()
        }
    }

    @Test
    fun punchStoredOfflineIsMarkedSyncedBySyncAndKeptOverARestart() {
        val backend = Backend.start()
        try {
            Backend.login("alice", "alice123")
            server("http://127.0.0.1:1") // no server answers: the punch stays unsynced
            // The assertions after the restart expect the stored punch to carry this clock_in
            // type.
            PunchManager.setCurrentPunchType("clock_in")
            EventBus.post(SubmitPunchEvent())
            Backend.waitUntil("the unsynced punch") {
                // Both must hold: the submit has finished, and exactly one punch is left unsynced
                // after the upload to the dead address failed.
                !PunchManager.isPunchInProgress() && unsynced().size == 1
            }
            // Points the API at the running backend so syncPunches can upload the stored punch.
            server("http://127.0.0.1:" + backend.port())
            // blockingAwait waits for the sync Completable and rethrows its error, so a failed
            // upload fails the test on this line.
            PunchManager.syncPunches().blockingAwait()
            // The test waits until the repository's punch LiveData holds an empty list, so that
            // work after the sync is done before restart() drops the database.
            Backend.waitUntil("the reloaded punch lists") { PunchManager.getRepoPunchesLiveData().value?.isEmpty() == true }
            restart()
            // single() fails on zero or several rows, so a sync that lost or duplicated the punch
            // is caught here.
            val punch = io { db().punchDao().getPunchesByEmployee("1001") }.single()
            assertEquals(true, punch.syncBln)
            // The id the backend gave the uploaded punch must be written back into ghId.
            assertEquals(backend.punches().single()["server_id"], punch.ghId)
            assertEquals("clock_in", punch.punchType)
            // The employee row's last status must match the punch type after the restart.
            assertEquals("clock_in", io { db().employeeDao().fetchEmployeeById("1001") }!!.last_punch_status)
            assertTrue(unsynced().isEmpty())
        } finally {
            backend.stop()
        }
    }

    @Test
    fun trackedLocationIsStoredThenDeletedOnceSynced() {
        val backend = Backend.start()
        try {
            Backend.login("alice", "alice123")
            // The fix is saved for the logged-in employee 1001; its latitude 45.5 is later read
            // back from the backend as the text 45.5.
            PunchLocationManager.saveLocation(Location("gps").apply { latitude = 45.5; longitude = -73.6; accuracy = 12f })
            Backend.waitUntil("the stored location") { io { db().locationDao().findByEmployeeId("1001") }.size == 1 }
            // After the sync completes, the stored row for 1001 must be gone and the backend must
            // hold exactly one location.
            PunchLocationManager.syncLocations().blockingAwait()
            assertTrue(io { db().locationDao().findByEmployeeId("1001") }.isEmpty())
            assertEquals("45.5", backend.locations().single()["latitude"])
        } finally {
            backend.stop()
        }
    }

    @Test
    fun version13FileIsMigratedAtStartWithItsRows() {
        // No backend is started here: the launcher must reach NavigationActivity from the old file
        // and the saved preferences alone.
        Backend.device()
        // The employee columns of a version 13 file; replaceFirst turns only the first name into
        // the key, giving 'company_employee_id TEXT PRIMARY KEY NOT NULL,company_id,...' with the
        // other columns untyped.
        val employeeColumns = "company_employee_id,company_id,fname,lname,photo_required_from_mobile,location_required_from_mobile,job_list,job_capture,break_list,break_capture,faceid_image,faceid_image_data,max_work_segment,max_break_segment,last_break,last_break_id,last_job_name,last_job_id,last_job_path,last_punch_address,last_punch_latitude,last_punch_longitude,last_punch_timezone,last_punch_status,last_punch_time,work_duration,work_start_time,last_work_duration,last_work_start_time,last_punch_elapsed_time,punch_faceid_image_data,profile_image,profile_image_data,last_work_custom_fields,scheduled_restriction,next_shifts,last_shifts,nearest_shifts,early_clock_in_threshold,custom_fields_setting_str"
        SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("GetHired.db").apply { parentFile!!.mkdirs() }, null).apply {
            execSQL("CREATE TABLE employee(${employeeColumns.replaceFirst(",", " TEXT PRIMARY KEY NOT NULL,")})")
            // This punch table has no address column; after migration the column exists and reads
            // null for the old row, as asserted below.
            execSQL("CREATE TABLE punch(uuid TEXT PRIMARY KEY NOT NULL,company_employee_id TEXT,break_id TEXT,gh_id TEXT,image TEXT,job_id TEXT,latitude REAL,longitude REAL,timezone TEXT,punch_time INTEGER,punch_type TEXT,punchElaspedTime INTEGER,sync_bln INTEGER,job_name TEXT,job_path TEXT,break_name TEXT,customFields TEXT)")
            execSQL("INSERT INTO employee(company_employee_id,fname,last_punch_status,last_punch_time) VALUES('1001','Alice','clock_in',1700000000)")
            execSQL("INSERT INTO punch(uuid,company_employee_id,punch_type,punch_time,sync_bln) VALUES('p-13','1001','clock_in',1700000000,0)")
            // Room compares user_version with its schema version, so 13 here makes it migrate the
            // file on the next open instead of treating it as current.
            version = 13
            close()
        }
        // The saved-login flags the launcher checks, so it skips the form, opens the migrated
        // database and loads employee 1001 from it.
        app.getSharedPreferences("LoginInfo", 0).edit().putBoolean("is_login", true).putString("company_employee_id", "1001").commit()

        val launcher = Robolectric.buildActivity(com.zenrador.hcm.MainActivity::class.java).setup().get()
        Backend.waitUntil("the next screen") { shadowOf(launcher).peekNextStartedActivity() != null }
        assertEquals(NavigationActivity::class.java.name, shadowOf(launcher).nextStartedActivity.component!!.className)
        assertEquals("Alice", GhModelEmployee.fname)
        val punch = io { db().punchDao().getPunchesByEmployee("1001") }.single()
        assertEquals("p-13", punch.uuid)
        assertNull(punch.address)
        // After migration the file carries the schema version the app expects, 30 here, as the
        // assertion checks.
        assertEquals(30, io { db().openHelper.readableDatabase.version })
    }

    @Test
    fun plainFileIsConvertedWithItsRowsAndVersion() {
        // A separate file, so the conversion never touches GetHired.db.
        val file = app.getDatabasePath("plain.db").apply { parentFile!!.mkdirs() }
        // getFileState is checked on a missing file, on a plain SQLite file and on non-SQLite
        // bytes: the three states it is expected to tell apart.
        assertEquals(DatabaseFileState.DOES_NOT_EXIST, DatabaseEncryptor.getFileState(file))
        SQLiteDatabase.openOrCreateDatabase(file, null).apply {
            execSQL("CREATE TABLE punch(uuid TEXT PRIMARY KEY NOT NULL, punch_time INTEGER, image BLOB)")
            execSQL("CREATE INDEX punch_time_index ON punch(punch_time)")
            // Row b holds NULLs, so the conversion is shown to keep a null time and image instead
            // of turning them into other values.
            execSQL("INSERT INTO punch VALUES('a', 1, x'0102'), ('b', NULL, NULL)")
            // A version other than the default, which the converted file must still report.
            version = 7
            close()
        }
        assertEquals(DatabaseFileState.UNENCRYPTED, DatabaseEncryptor.getFileState(file))
        // 64 equal bytes are not a SQLite file, and the test expects getFileState to report such a
        // file as ENCRYPTED.
        assertEquals(DatabaseFileState.ENCRYPTED, DatabaseEncryptor.getFileState(File(file.parent, "random.db").apply { writeBytes(ByteArray(64) { 7 }) }))
        // The conversion works on the given path; the checks below reopen that same path
        // read-only.
        DatabaseEncryptor.encryptDatabase(app, file, "key".toByteArray())
        SQLiteDatabase.openDatabase(file.path, null, SQLiteDatabase.OPEN_READONLY).use { converted ->
            assertEquals(7, converted.version)
            converted.rawQuery("SELECT uuid, punch_time, hex(image) FROM punch ORDER BY uuid", null).use {
                // hex(image) turns the blob into text, so row a must read a|1|0102 with uuid, time
                // and bytes intact.
                assertTrue(it.moveToNext()); assertEquals("a|1|0102", "${it.getString(0)}|${it.getLong(1)}|${it.getString(2)}")
                assertTrue(it.moveToNext()); assertTrue(it.isNull(1))
            }
            // The index must be carried over along with the table and its rows.
            converted.rawQuery("SELECT name FROM sqlite_master WHERE type = 'index' AND name = 'punch_time_index'", null).use { assertEquals(1, it.count) }
        }
    }
}
