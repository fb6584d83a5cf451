/*
 * Robolectric tests of the punch flow on the clock in/out screen, checked against the stub
 * backend, the local database and the screen's child fragment. @Before gives each test a fresh
 * database, a cleared in-memory employee, a running backend, a location service and location and
 * storage permissions; @After stops the backend. open logs in, goes to the screen and feeds a
 * location fix through the service's callback. The pickers are bypassed by setting PunchManager's
 * LiveData and the employee's custom-field map directly. punch then taps a card, answers the
 * camera request and waits on a condition supplied by the caller.
 */
package com.norvinia.time_and_attendance

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.location.LocationResult
import com.norvinia.time_and_attendance.activity.CameraActivity
import com.norvinia.time_and_attendance.activity.LoginActivity
import com.norvinia.time_and_attendance.activity.NavigationActivity
import com.norvinia.time_and_attendance.application.MyApplication
import com.norvinia.time_and_attendance.data.database.AppDataBase
import com.norvinia.time_and_attendance.data.employee.CustomFieldValue
import com.norvinia.time_and_attendance.data.employee.GhModelEmployee
import com.norvinia.time_and_attendance.data.punch.PunchManager
import com.norvinia.time_and_attendance.data.session.UserSession
import com.norvinia.time_and_attendance.fragment.ClockInOutFragment
import com.norvinia.time_and_attendance.fragment.clockout.ClockOutFragment
import com.norvinia.time_and_attendance.fragment.clockout.OnBreakFragment
import com.norvinia.time_and_attendance.fragment.clockout.PunchFragment
import com.norvinia.time_and_attendance.fragment.clockout.WorkViewFragment
import com.norvinia.time_and_attendance.util.AppUtils
import com.norvinia.time_attendance.location.GhLocationUpdatesService
import com.norvinia.time_attendance.timer.PunchTimerManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSystemClock
import stubbackend.StubBackend
import java.time.Duration

/** Alice (job, break, custom fields, location and photo required) punches from the clock in/out screen. */
@RunWith(RobolectricTestRunner::class)
class PunchTest {
    private lateinit var backend: StubBackend
    private lateinit var service: GhLocationUpdatesService
    private lateinit var nav: NavigationActivity

    @Before
    fun startTheApp() {
        // a fresh start of the app: the open database and the employee in memory outlive a test
        Backend.freshDatabase()
        // Clears the employee state kept in memory, which otherwise carries one test's punch
        // status into the next.
        GhModelEmployee.cleanEmployee()
        backend = Backend.start()
        // Kept so open can push a fix through its updatesCallback.
        service = Backend.locationService()
        shadowOf(MyApplication.instance).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE)
    }

    /** The screen after a login, then the clock in/out screen from its dashboard button, with a location fix. */
    private fun open(next: Intent = Backend.login("alice", "alice123")) {
        nav = Robolectric.buildActivity(NavigationActivity::class.java, next).setup().get()
        Backend.tap(nav.findViewById(R.id.clockinout_button))
        // the fused provider's fix, as the bound location service receives it
        val fix = Location("fused").apply { latitude = 45.5017; longitude = -73.5673; accuracy = 8f; time = System.currentTimeMillis() }
        // updatesCallback must already be set by the time open runs, or the !! throws.
        service.updatesCallback!!.onLocationResult(LocationResult.create(listOf(fix)))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @After
    fun stop() {
        // Resets a flag held outside any activity, which the automatic clock-out test may leave
        // set for the next test.
        AppUtils.setMaxTimeExceeded(false)
        backend.stop()
    }

    /**
     * Takes the activity's first fragment, then its first child, which must be ClockInOutFragment;
     * any other screen throws ClassCastException.
     */
    private fun screen() = nav.supportFragmentManager.fragments[0].childFragmentManager.fragments[0] as ClockInOutFragment
    /**
     * The child's class shows the punch state: ClockOutFragment before clock-in, WorkViewFragment
     * while working, OnBreakFragment on a break.
     */
    private fun child() = screen().childFragmentManager.findFragmentById(R.id.clockinout_view) as PunchFragment
    private fun view(id: Int) = child().requireView().findViewById<View>(id)
    private fun text(id: Int) = (view(id) as TextView).text.toString()

    /** What the pickers and the custom-field list set: the job for a punch type, a field value. */
    private fun pickJob(id: String, clockIn: Boolean = false) =
        (if (clockIn) PunchManager.getCurrentJobLiveData() else PunchManager.getJobLiveData()).setValue(GhModelEmployee.jobsMap[id])
    private fun fill(type: String, id: String, value: String) {
        // The map for the punch type must already exist, or !! throws; an entry under the same id
        // replaces the earlier value.
        GhModelEmployee.currentCustomFieldValuesMap[type]!![id] = CustomFieldValue(id, "", "", "", value, 2, false, mutableListOf())
    }

    private fun tapCard(card: Int) {
        // Idling after the tap lets a refusal dialog or the camera request appear before the test
        // looks for it.
        Backend.tap(view(card).findViewById(R.id.action_button))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Taps a card's button; the photo it asks for comes back from CameraActivity; the punch is saved. */
    private fun punch(card: Int, saved: () -> Boolean) {
        // A user's punches are seconds apart. The app keeps a refresh's punch only when it is newer, in whole seconds,
        // than the stored one, so two punches within one second would let the refresh that follows the first one win.
        Thread.sleep(1100)
        tapCard(card)
        // Answers the card's camera request with RESULT_OK and an empty intent, without building
        // CameraActivity.
        val camera = shadowOf(nav).nextStartedActivityForResult
        shadowOf(nav).receiveResult(camera.intent, Activity.RESULT_OK, Intent())
        Backend.waitUntil("the punch") { saved() }
        // 200 ms of main-looper time lets the screen swap its child fragment after the punch is
        // saved.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
    }

    private fun clockIn() {
        pickJob("111", clockIn = true)
        fill("clock_in", "31", "Truck 4")
        // The first punch of a test, so the backend holds exactly one.
        punch(R.id.default_option_1_work) { backend.punches().size == 1 }
    }

    @Test
    fun clockInTransferBreakResumeAndClockOutReachTheBackendAndChangeTheView() {
        open()
        assertTrue(child() is ClockOutFragment)
        clockIn()
        assertTrue(child() is WorkViewFragment)
        assertEquals("Job: Warehouse > Receiving", text(R.id.punch_status_type))
        // The punch notification dialog shows after a successful clock-in.
        assertTrue(screen().punchNotificationDialog.dialog!!.isShowing)
        Backend.waitUntil("the address") { text(R.id.address_label) == "180 Rue du Port, Montreal, QC" }
        Backend.waitUntil("no unsynced banner once sent") { !view(R.id.punch_sync_layout).isShown }
        // the status card's timer runs
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2))
        Backend.waitUntil("the timer") { text(R.id.punch_time_view).startsWith("0h:02m") }

        // A different job while clocked in makes the next punch a transfer.
        pickJob("1122")
        punch(R.id.default_option_1_work) { backend.punches().size == 2 }
        assertEquals("Job: Warehouse > Shipping > Dock 2", text(R.id.punch_status_type))

        PunchManager.getBreakLiveData().value = GhModelEmployee.getBreaks().first { it.break_id == "22" }
        punch(R.id.default_option_2_work) { backend.punches().size == 3 }
        assertTrue(child() is OnBreakFragment)
        assertEquals("Break: Coffee", text(R.id.punch_status_type))

        // A job chosen while on a break makes the next punch resume_work.
        pickJob("1121")
        punch(R.id.default_option_1_work) { backend.punches().size == 4 }
        assertTrue(child() is WorkViewFragment)

        fill("clock_out", "35", "12")
        punch(R.id.default_option_3_work) { backend.punches().size == 5 }
        assertTrue(child() is ClockOutFragment)
        // Each punch is rendered as "type job break custom_field"; absent values arrive as empty
        // strings, e.g. the break punch reads "break  22 {}" with an empty job.
        assertEquals(listOf("clock_in 111  {\"31\":\"Truck 4\"}", "transfer 1122  {}", "break  22 {}", "resume_work 1121  {}", "clock_out   {\"35\":\"12\"}"),
            backend.punches().map { "${it["punch_type"]} ${it["job_id"]} ${it["break_id"]} ${it["custom_field"]}" })
        // The first punch carries the latitude of the fix fed by open.
        assertEquals("45.5017", backend.punches()[0]["latitude"])
    }

    @Test
    fun punchWithoutJobRequiredFieldOrLocationIsRefused() {
        open()
        val refusals = mutableListOf<String>()
        // Each attempt taps the clock-in card and records the message of the dialog it raises.
        fun refused() {
            tapCard(R.id.default_option_1_work)
            refusals.add(ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString())
        }
        // The refusals come in a fixed order: job first, then the required field, then location,
        // each checked once the one before it is met.
        refused()
        pickJob("111", clockIn = true)
        refused()
        fill("clock_in", "31", "Truck 4")
        // Location services turned off on the device refuse the punch even with permission
        // granted.
        shadowOf(nav.getSystemService(LocationManager::class.java)).setLocationEnabled(false)
        refused()
        assertEquals(listOf("Please select job", "Please fill in custom fields",
            nav.getString(R.string.location_access_required)), refusals)
        assertTrue(generateSequence { shadowOf(nav).nextStartedActivity }.none { it.component!!.className == CameraActivity::class.java.name })
        assertEquals(0, backend.punches().size)
    }

    @Test
    fun offlinePunchIsKeptUnsyncedAndTheBannerSaysSo() {
        open()
        // With the backend down and no active network, the punch can only be stored locally;
        // @After calls stop again.
        backend.stop()
        shadowOf(nav.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        pickJob("111", clockIn = true)
        fill("clock_in", "31", "Truck 4")
        val dao = AppDataBase.getDatabase(MyApplication.instance)!!.punchDao()
        // The DAO query runs through Backend.io on each poll.
        val unsynced = { Backend.io { dao.getUnsyncedPunches("1001") } }
        // The wait also needs PunchManager to report no punch in progress, so the UI has finished
        // with the punch.
        punch(R.id.default_option_1_work) { unsynced().size == 1 && !PunchManager.isPunchInProgress() }
        assertTrue(child() is WorkViewFragment)
        assertTrue(view(R.id.punch_offline_layout).isShown)
        // The notification message ends with the unsynced count, here one.
        Backend.waitUntil("the unsynced count") { text(R.id.punch_notification_message).endsWith("1 unsynced punch") }
    }

    @Test
    fun enforcedBreakHidesTheOptionsUntilItsTimeIsUp() {
        open()
        clockIn()
        // Break 21 is the enforced break, so after it the option cards stay hidden until its time
        // is up.
        PunchManager.getBreakLiveData().value = GhModelEmployee.getBreaks().first { it.break_id == "21" }
        punch(R.id.default_option_2_work) { backend.punches().size == 2 }
        assertTrue(view(R.id.break_enforced_notification_layout).isShown)
        assertTrue(!view(R.id.options_layout).isShown)
        // Moving the system clock past the break's length makes a later check show the options
        // again.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(31))
        Backend.waitUntil("break time up") { view(R.id.options_layout).isShown }
        assertTrue(!view(R.id.break_enforced_notification_layout).isShown)
    }

    @Test
    fun maximumWorkTimeClocksTheEmployeeOut() {
        open()
        clockIn()
        // Twelve hours past the clock-in passes the maximum work time, so the timer must clock the
        // employee out.
        ShadowSystemClock.advanceBy(Duration.ofHours(12))
        // the timer's MessageError reaches the screen's handler 100 ms later
        Backend.waitUntil("the automatic clock-out") { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); child() is ClockOutFragment }
        // The automatic clock-out changes the in-memory status and shows the exceeded-time banner.
        assertEquals("clock_out", GhModelEmployee.last_punch_status)
        assertTrue(view(R.id.exceeded_time_layout).isShown)
    }

    /** An employee with no punch status yet (a new one) clocks in; the punch is sent. */
    @Test
    fun firstPunchOfANewEmployeeIsSent() {
        open()
        // A null status is what a new employee has; clockIn must still send exactly one clock_in,
        // which single() checks.
        GhModelEmployee.last_punch_status = null
        clockIn()
        assertEquals("clock_in", backend.punches().single()["punch_type"])
    }

    /** The status tick counts from the current segment: a punch stored before a reboot (ahead of the new boot's clock)
     *  shows 0 and clocks nobody out; a new segment shorter than the last one still refreshes the tracking notification. */
    @Test
    fun statusTickCountsFromTheCurrentSegment() {
        // The running timer is stopped, so only the ticks run by hand below change the segments.
        PunchTimerManager.stopStatusTimer()
        val now = { SystemClock.elapsedRealtime() / 1000 }
        // Ten hours of clock time let a punch be placed two hours back without going below zero.
        ShadowSystemClock.advanceBy(Duration.ofHours(10))
        GhModelEmployee.last_punch_status = "clock_in"
        GhModelEmployee.max_work_segment = 8.0
        // The stored punch lies an hour ahead of the current clock, as after a reboot; the tick
        // must show zero segments and leave the status unchanged.
        GhModelEmployee.last_punch_elapsed_time = now() + 3600
        PunchTimerManager.StatusTickTask().run()
        assertEquals(listOf(0, 0, 0), PunchTimerManager.getSegmentList())
        assertEquals("clock_in", GhModelEmployee.last_punch_status)

        // Continuous tracking with no active session is the state the tracking notification is
        // checked in; sessionActive is a static and is restored at the end.
        GhModelEmployee.is_continuous_tracking_enabled = true
        UserSession.sessionActive = false
        val notifications = shadowOf(MyApplication.instance.getSystemService(NotificationManager::class.java))
        // A punch two hours back makes a two-hour segment for the next tick.
        GhModelEmployee.last_punch_elapsed_time = now() - 2 * 3600
        PunchTimerManager.StatusTickTask().run()
        // clocked in again: one minute into the new segment
        MyApplication.instance.getSystemService(NotificationManager::class.java).cancelAll()
        GhModelEmployee.last_punch_elapsed_time = now()
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1))
        PunchTimerManager.StatusTickTask().run()
        // The notification is looked up by the id from the tracking_notification_id resource.
        assertNotNull(notifications.getNotification(R.string.tracking_notification_id))
        UserSession.sessionActive = true
    }

    /** Carla's login with her Harbor Logistics company chosen from the list (1003: no photo, job or break to capture). */
    private fun carlaAtHarbor(): Intent {
        // Logs in through LoginActivity itself so that the company list path is taken.
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<EditText>(R.id.email_edittext_login).setText("carla")
        login.findViewById<EditText>(R.id.password_edittext_login).setText("carla123")
        Backend.tap(login.findViewById(R.id.login_button_login))
        // The list must hold both companies before a row can be chosen.
        Backend.waitUntil("the company list") { login.findViewById<RecyclerView>(R.id.company_list)?.adapter?.itemCount == 2 }
        // Measuring and laying the list out at 1000 by 1000 makes its rows exist as children that
        // can be searched.
        val list = login.findViewById<RecyclerView>(R.id.company_list).apply { measure(0, 0); layout(0, 0, 1000, 1000) }
        Backend.tap((0 until list.childCount).map { list.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.company_name).text == "Harbor Logistics" })
        // Waits until the login starts the next activity, then pops its intent for open.
        Backend.waitUntil("NavigationActivity") { shadowOf(login).peekNextStartedActivity() != null }
        return shadowOf(login).nextStartedActivity
    }

    @Test
    fun withoutPhotoTheButtonItselfSendsThePunch() {
        open(carlaAtHarbor())
        // No camera request is answered: with no photo required, the tap alone must send the
        // punch.
        tapCard(R.id.default_option_1_work)
        Backend.waitUntil("the punch") { backend.punches().size == 1 }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        assertTrue(child() is WorkViewFragment)
        // The punch belongs to employee 1003, the one chosen through the company list.
        assertEquals("clock_in 1003", backend.punches()[0].let { "${it["punch_type"]} ${it["company_employee_id"]}" })
        assertTrue(generateSequence { shadowOf(nav).nextStartedActivity }.none { it.component!!.className == CameraActivity::class.java.name })
    }
}
