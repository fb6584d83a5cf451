package com.norvinia.time_and_attendance

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.location.Location
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.google.android.gms.location.LocationResult
import com.norvinia.time_and_attendance.activity.NavigationActivity
import com.norvinia.time_and_attendance.application.MyApplication
import com.norvinia.time_and_attendance.data.employee.CustomFieldValue
import com.norvinia.time_and_attendance.data.employee.GhModelEmployee
import com.norvinia.time_and_attendance.data.punch.PunchManager
import com.norvinia.time_and_attendance.views.PunchActionView
import com.norvinia.time_attendance.location.GhLocationUpdatesService
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PunchTest {

    @Test
    fun explore() {
        org.robolectric.shadows.ShadowLog.stream = System.out
        io.reactivex.plugins.RxJavaPlugins.setErrorHandler { it.printStackTrace(System.out) }
        val backend = Backend.start()
        try {
            val service = Backend.locationService()
            shadowOf(MyApplication.instance).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
            val nav = Robolectric.buildActivity(NavigationActivity::class.java, Backend.login("alice", "alice123")).setup().get()
            shadowOf(Looper.getMainLooper()).idle()
            Backend.tap(nav.findViewById(R.id.clockinout_button))
            shadowOf(Looper.getMainLooper()).idle()
            fix(service)
            dump(nav, "clocked out")
            PunchManager.getCurrentJobLiveData().value = GhModelEmployee.jobsMap["111"]
            GhModelEmployee.currentCustomFieldValuesMap["clock_in"]!!["31"] = CustomFieldValue("31", "select", "Vehicle", "", "Truck 4", 2, false, mutableListOf())
            punch(nav, R.id.default_option_1_work)
            println("STARTED " + shadowOf(nav).peekNextStartedActivityForResult()?.intent)
            val started = shadowOf(nav).nextStartedActivityForResult
            shadowOf(nav).receiveResult(started.intent, Activity.RESULT_OK, Intent())
            Backend.waitUntil("clock in") { backend.punches().size == 1 }
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3))
            println("PUNCHES " + backend.punches())
            dump(nav, "clocked in")
        } finally {
            backend.stop()
        }
    }

    private fun punch(nav: NavigationActivity, card: Int) {
        val view = nav.supportFragmentManager.fragments[0].childFragmentManager.fragments[0].childFragmentManager.fragments[0].requireView()
        Backend.tap(view.findViewById<PunchActionView>(card).findViewById(R.id.action_button))
        shadowOf(Looper.getMainLooper()).idle()
        val d = org.robolectric.shadows.ShadowDialog.getLatestDialog()
        println("DIALOG " + d + " " + d?.findViewById<TextView>(android.R.id.message)?.text)
    }

    private fun fix(service: GhLocationUpdatesService) {
        val location = Location("fused").apply { latitude = 45.5017; longitude = -73.5673; accuracy = 8f; time = System.currentTimeMillis() }
        service.updatesCallback!!.onLocationResult(LocationResult.create(listOf(location)))
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun dump(nav: NavigationActivity, title: String) {
        println("=== $title")
        fragments(nav.supportFragmentManager.fragments, "")
        texts(nav.window.decorView, "")
    }

    private fun fragments(list: List<Fragment>, indent: String) {
        for (f in list) {
            println(indent + "Fragment: " + f.javaClass.name + " visible=" + f.isVisible)
            fragments(f.childFragmentManager.fragments, "$indent  ")
        }
    }

    private fun texts(view: View, indent: String) {
        if (view.visibility != View.VISIBLE) return
        if (view is TextView) {
            val text = view.text?.toString().orEmpty().ifEmpty { view.hint?.let { "[$it]" } ?: "" }
            if (text.isNotBlank()) println(indent + view.javaClass.simpleName + " " + (try { view.resources.getResourceEntryName(view.id) } catch (e: Exception) { "" }) + ": " + text)
        }
        if (view is ViewGroup) for (i in 0 until view.childCount) texts(view.getChildAt(i), indent)
    }
}
