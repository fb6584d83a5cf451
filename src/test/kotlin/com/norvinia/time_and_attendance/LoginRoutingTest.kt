/*
 * Checks where the launcher sends a user who has a saved login. Each test logs in against a
 * Backend to store the login, then changes the stored employee, preferences or session as needed.
 * launch() then starts the launcher and returns the class of the activity it opened. Database work
 * runs on plain threads that are joined at once, so Room calls stay off the main thread while the
 * test still waits for them. One test stops the backend partway through on purpose, to see the
 * launcher fall back to the login form.
 */
package com.norvinia.time_and_attendance

import android.app.Activity
import com.norvinia.time_and_attendance.activity.LoginActivity
import com.norvinia.time_and_attendance.activity.NavigationActivity
import com.norvinia.time_and_attendance.application.MyApplication
import com.norvinia.time_and_attendance.data.database.AppDataBase
import com.norvinia.time_and_attendance.data.session.UserSession
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import kotlin.concurrent.thread

/** With a saved login, the launcher opens NavigationActivity from the stored employee or the backend's data. */
@RunWith(RobolectricTestRunner::class)
class LoginRoutingTest {

    @Test
    fun savedLoginWithStoredEmployeeOpensNavigation() {
        val backend = Backend.start()
        try {
            Backend.login("alice", "alice123")
            assertEquals(NavigationActivity::class.java.name, launch())
        } finally {
            backend.stop()
        }
    }

    @Test
    fun savedLoginWithoutStoredEmployeeLoadsItFromTheBackend() {
        val backend = Backend.start()
        try {
            Backend.login("alice", "alice123")
            deleteStoredEmployee()
            // The count before launch, so the assertion below shows the launcher made exactly one
            // more heartbeat request to fetch the missing employee.
            val before = backend.heartbeats().size
            assertEquals(NavigationActivity::class.java.name, launch())
            assertEquals(before + 1, backend.heartbeats().size)
            // The employee fetched from the backend must also have been written back to the
            // database.
            assertTrue(employeeStored())
        } finally {
            backend.stop()
        }
    }

    /** The backend refusing the employee's data, or down: the login form. */
    @Test
    fun savedLoginWithFailingBackendOpensLogin() {
        val backend = Backend.start()
        Backend.login("alice", "alice123")
        deleteStoredEmployee()
        val prefs = MyApplication.instance.getSharedPreferences("LoginInfo", 0)
        prefs.edit().putString("company_employee_id", "1002").commit() // an employee alice may not see
        // The backend refuses the data for 1002, and the launcher falls back to the login form
        // instead of NavigationActivity.
        assertEquals(LoginActivity::class.java.name, launch())
        prefs.edit().putString("company_employee_id", "1001").commit()
        // Stopped here and not in finally: the second launch uses the correct employee id against
        // a backend that is down.
        backend.stop()
        assertEquals(LoginActivity::class.java.name, launch())
    }

    /** A saved login restored in a new process keeps the account's MFA setting. */
    @Test
    fun savedLoginKeepsTheMfaSetting() {
        val backend = Backend.start()
        try {
            Backend.mfaLogin(backend, "bruno", "bruno123")
            // a new process starts with the session's defaults
            UserSession::class.java.getDeclaredField("mfaEnabled").apply { isAccessible = true }.setBoolean(null, false)
            // The launcher must restore mfaEnabled from storage, since reflection just reset it to
            // false.
            assertEquals(NavigationActivity::class.java.name, launch())
            assertTrue(UserSession.mfaEnabled)
        } finally {
            backend.stop()
        }
    }

    /** A login saved by a version up to 146 is dropped: the session is cleared and the login form opens. */
    @Test
    fun savedLoginFromAnOldVersionOpensLogin() {
        val backend = Backend.start()
        try {
            Backend.login("alice", "alice123")
            val prefs = MyApplication.instance.getSharedPreferences("LoginInfo", 0)
            prefs.edit().putInt("version_code", 146).commit()
            assertEquals(LoginActivity::class.java.name, launch())
            // is_login must read false after the launch, showing the saved session was cleared and
            // not only skipped.
            assertEquals(false, prefs.getBoolean("is_login", false))
        } finally {
            backend.stop()
        }
    }

    /** Starts the launcher and returns the class name of the screen it opens. */
    private fun launch(): String {
        // Each call builds a new launcher, so each has its own record of started activities.
        val launcher: Activity = Robolectric.buildActivity(com.zenrador.hcm.MainActivity::class.java).setup().get()
        Backend.waitUntil("the next screen") { shadowOf(launcher).peekNextStartedActivity() != null }
        // nextStartedActivity removes the intent it returns, while peekNextStartedActivity above
        // only looked at it.
        return shadowOf(launcher).nextStartedActivity.component!!.className
    }

    private fun dao() = AppDataBase.getDatabase(MyApplication.instance)!!.employeeDao()

    /**
     * clearAllTables wipes every table, not only the employee's; it runs on a new thread, joined
     * at once, because Room refuses this call on the main thread.
     */
    private fun deleteStoredEmployee() = thread { AppDataBase.getDatabase(MyApplication.instance)!!.clearAllTables() }.join()

    private fun employeeStored(): Boolean {
        var found = false
        // found is written on the worker thread and read after join(), which makes the write
        // visible to this thread.
        thread { found = dao().fetchEmployeeById("1001") != null }.join()
        return found
    }
}
