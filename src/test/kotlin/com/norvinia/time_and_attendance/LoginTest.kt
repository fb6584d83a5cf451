package com.norvinia.time_and_attendance

import com.norvinia.time_and_attendance.activity.NavigationActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LoginTest {

    @Test
    fun credentialLoginOpensNavigation() {
        val backend = Backend.start()
        try {
            assertEquals(NavigationActivity::class.java.name, Backend.login("alice", "alice123").component!!.className)
        } finally {
            backend.stop()
        }
    }
}
