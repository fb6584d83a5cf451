package com.norvinia.time_and_attendance

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.provider.MediaStore
import android.view.View
import android.widget.EditText
import android.widget.Spinner
import com.norvinia.time_and_attendance.activity.CameraActivity
import com.norvinia.time_and_attendance.activity.NavigationActivity
import com.norvinia.time_and_attendance.application.MyApplication
import com.norvinia.time_and_attendance.views.PunchActionView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** J20-J24: the punch's job, break, custom fields, group options and photo, opened from the clock in/out screen. */
@RunWith(RobolectricTestRunner::class)
class PunchDetailsTest {

    /** J21 + J23 + J24 + J20: alice's clock-in card opens her custom fields; the job tree, a select, a text and a group option, then the camera's picture, all reach the backend with the punch. */
    @Test
    fun clockInCarriesJobCustomFieldsAndPhoto() {
        org.robolectric.shadows.ShadowLog.stream = System.out
        io.reactivex.plugins.RxJavaPlugins.setErrorHandler { it.printStackTrace(System.out) }
        val backend = Backend.start()
        try {
            val nav = punchScreen()
            Backend.tap(nav.findViewById<PunchActionView>(R.id.default_option_1_work).findViewById(R.id.show_list_button))
            Backend.tap(row(nav, "Job"))
            Backend.tap(row(nav, "Dock 1"))
            Backend.waitUntil("the custom fields again") { screen(nav) == "PunchCustomFieldsListFragment" }
            nav.findViewById<Spinner>(R.id.custom_field_list_row_input).setSelection(1)
            val notes = ArrayList<View>().also { nav.currentFragment()!!.requireView().findViewsWithText(it, "Notes (Optional)", View.FIND_VIEWS_WITH_TEXT) }
            ((notes[0].parent as View).findViewById<EditText>(R.id.custom_field_list_row_input)).setText("Door 3")
            Backend.tap(row(nav, "Department"))
            Backend.tap(row(nav, "East"))
            Backend.waitUntil("the custom fields again") { screen(nav) == "PunchCustomFieldsListFragment" }
            nav.onBackPressedDispatcher.onBackPressed()
            Backend.waitUntil("the punch screen") { screen(nav) == "ClockInOutFragment" }
            Backend.tap(nav.findViewById<PunchActionView>(R.id.default_option_1_work).findViewById(R.id.action_button))
            takePhoto(nav)
            Backend.waitUntil("the punch at the backend") { backend.punches().isNotEmpty() }
            val punch = backend.punches()[0]
            println("PUNCH " + punch)
            assertEquals("clock_in", punch["punch_type"])
            assertEquals("1121", punch["job_id"])
            assertEquals(mapOf("31" to "Truck 7", "32" to "Door 3", "33" to "3311"), com.google.gson.Gson().fromJson(punch["custom_field"], Map::class.java))
            assertTrue(punch["image"]!!.length > 100)
        } finally {
            backend.stop()
        }
    }

    /** The punch card starts CameraActivity for a result; the device's camera app answers it with a thumbnail bitmap. */
    private fun takePhoto(nav: NavigationActivity) {
        val started = shadowOf(nav).nextStartedActivityForResult
        val camera = Robolectric.buildActivity(CameraActivity::class.java, started.intent).setup().get()
        val capture = shadowOf(camera).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.action)
        val picture = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFF3366CC.toInt()) }
        shadowOf(camera).receiveResult(capture.intent, Activity.RESULT_OK, Intent().putExtra("data", picture))
        Backend.waitUntil("the camera screen's result") { camera.isFinishing }
        shadowOf(nav).receiveResult(started.intent, shadowOf(camera).resultCode, shadowOf(camera).resultIntent)
    }

    /** Logs alice in and opens the clock in/out screen from the drawer. */
    private fun punchScreen(): NavigationActivity {
        Backend.locationService()
        shadowOf(MyApplication.instance).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA)
        val nav = Robolectric.buildActivity(NavigationActivity::class.java, Backend.login("alice", "alice123")).setup().get()
        nav.navigateTo(R.id.clockinout)
        Backend.waitUntil("the punch screen") { nav.findViewById<View>(R.id.default_option_1_work) != null }
        return nav
    }

    private fun screen(nav: NavigationActivity) = nav.currentFragment()?.javaClass?.simpleName

    /** The clickable row of the shown screen whose text is [text]. */
    private fun row(nav: NavigationActivity, text: String): View {
        val found = ArrayList<View>()
        Backend.waitUntil("a row $text") {
            nav.currentFragment()?.view?.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT)
            found.any { it.isShown }
        }
        var view = found.first { it.isShown }
        while (!view.hasOnClickListeners()) view = view.parent as View
        return view
    }
}
