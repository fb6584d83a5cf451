/*
 * Checks the first screen a fresh install reaches. The launcher is built and the main looper
 * drained so its deferred start runs, and the started intent must name LoginActivity. That same
 * intent then builds the login screen, whose email field, password field and login button must all
 * exist.
 */
package com.norvinia.time_and_attendance

import android.content.Intent
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import com.norvinia.time_and_attendance.activity.LoginActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The launcher with no saved login ends on LoginActivity showing the login form. */
@RunWith(RobolectricTestRunner::class)
class StartTest {

    @Test
    fun launcherWithoutSavedLoginOpensTheLoginForm() {
        val launcher = Robolectric.buildActivity(com.zenrador.hcm.MainActivity::class.java).setup().get()
        // Without idling, a start posted to the main looper would not yet be recorded as started.
        shadowOf(Looper.getMainLooper()).idle()
        val next: Intent = shadowOf(launcher).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, next.component!!.className)

        val login = Robolectric.buildActivity(LoginActivity::class.java, next).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        assertNotNull(login.findViewById<EditText>(R.id.email_edittext_login))
        assertNotNull(login.findViewById<EditText>(R.id.password_edittext_login))
        assertNotNull(login.findViewById<Button>(R.id.login_button_login))
    }
}
