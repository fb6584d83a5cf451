/*
 * Exercises punches and tracked locations made or kept offline and their later sync against the
 * stub backend: through the punch info and location info screens, through the periodic WorkManager
 * workers, and through shift reminders. Each test starts a backend and builds a logged-in
 * navigation screen with a helper that leaves one unsynced row. It then taps or runs enqueued work
 * and polls the app database and the backend's request log. offline swaps both the active network
 * and the server URL, so the connectivity check and any actual request fail together.
 */
package com.norvinia.time_and_attendance

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.location.Location
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Looper
import android.util.Base64
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.arch.core.internal.SafeIterableMap
import androidx.lifecycle.LiveData
import androidx.recyclerview.widget.RecyclerView
import androidx.work.WorkInfo
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.model.WorkSpec
import com.google.gson.Gson
import com.norvinia.time_and_attendance.activity.LoginActivity
import com.norvinia.time_and_attendance.activity.NavigationActivity
import com.norvinia.time_and_attendance.application.MyApplication
import com.norvinia.time_and_attendance.data.database.AppDataBase
import com.norvinia.time_and_attendance.data.employee.GhModelEmployee
import com.norvinia.time_and_attendance.data.location.TrackedLocation
import com.norvinia.time_and_attendance.data.punch.Punch
import com.norvinia.time_and_attendance.data.punch.PunchManager
import com.norvinia.time_and_attendance.events.EventBus
import com.norvinia.time_and_attendance.events.errors.SubmitPunchEvent
import com.norvinia.time_and_attendance.fragment.LocationInfoFragment
import com.norvinia.time_and_attendance.fragment.PunchInfoFragment
import com.norvinia.time_and_attendance.network.ServerApi
import com.norvinia.time_and_attendance.network.SyncScheduler
import com.norvinia.time_and_attendance.punchlocation.PunchLocationManager
import com.norvinia.time_and_attendance.workers.ScheduledNotificationWorker
import com.norvinia.time_and_attendance.workers.SyncEmployeeInfoWorker
import com.norvinia.time_and_attendance.workers.SyncPunchInfoWorker
import com.norvinia.time_and_attendance.workers.SyncPunchLocationWorker
import com.norvinia.time_and_attendance.fragment.BaseDialogFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import com.norvinia.time_attendance.adapter.PunchAdapter
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import stubbackend.StubBackend
import java.io.ByteArrayOutputStream
import java.net.ServerSocket
import java.util.concurrent.CompletableFuture

/** Punch info, location info, the sync workers, reminder notifications. */
@RunWith(RobolectricTestRunner::class)
class SyncTest {

    /**
     * A getter, read on each use, since Robolectric creates a new application instance for every
     * test.
     */
    private val app get() = MyApplication.instance
    /**
     * The active network saved when going offline and put back when coming online; null until
     * offline(true) first runs.
     */
    private var network: NetworkInfo? = null
    /**
     * Kept so a test can drive this activity's lifecycle later, as the background-and-resume step
     * does.
     */
    private lateinit var screen: ActivityController<NavigationActivity>

    @Before
    fun freshProcess() {
        // static state a new app process starts without: the database handle and the workers' last run times
        Backend.freshDatabase()
        // All three are static fields that outlive a test's application, so they are zeroed
        // together before each test.
        SyncScheduler.lastSyncTime = 0; SyncScheduler.lastUpdateTime = 0; SyncScheduler.lastLocationTime = 0
    }

    /** Offline as the app meets it: no active network, and the server out of reach. */
    private fun offline(on: Boolean, backend: StubBackend) {
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Saved before it is cleared, so offline(false) restores the very same network object.
        if (on) network = cm.activeNetworkInfo
        shadowOf(cm).setActiveNetworkInfo(if (on) null else network)
        // Going offline binds a free port and closes it at once, so the URL points at a port this
        // test just released; coming back restores the backend's own port.
        val port = if (on) ServerSocket(0).use { it.localPort } else backend.port()
        // commit writes synchronously, so the new URL is stored before the services are rebuilt on
        // the next line.
        app.getSharedPreferences("LoginInfo", 0).edit().putString("server_url", "http://127.0.0.1:$port").commit()
        // Called after every URL change, in both directions.
        ServerApi.initServices()
    }

    /**
     * Runs the query on a pool thread and blocks for its result, keeping database access off the
     * test thread; a failing query surfaces from get as an ExecutionException.
     */
    private fun <T> db(query: (AppDataBase) -> T): T = CompletableFuture.supplyAsync { query(AppDataBase.getDatabase(app)!!) }.get()
    /**
     * The default id is the first user's, employee 1001, whom the punch tests log in.
     */
    private fun unsyncedPunches(id: String = "1001"): List<Punch> = db { it.punchDao().getUnsyncedPunches(id) }
    /**
     * All of employee 1003's rows are read; the tests treat an empty result as every location
     * synced.
     */
    private fun unsyncedLocations(): List<TrackedLocation> = db { it.locationDao().findByEmployeeId("1003") }

    /** Clock in through PunchManager's submit path (as the punch button does) and wait for the Punch row. */
    private fun clockIn(id: String) {
        // Set before posting, so the submit path handles this punch as a clock in.
        PunchManager.setCurrentPunchType("clock_in")
        EventBus.post(SubmitPunchEvent())
        // Waits for any punch row of the employee, not an unsynced one, so it returns whether or
        // not the send succeeded.
        Backend.waitUntil("the punch row") { db { it.punchDao().getPunchesByEmployee(id) }.isNotEmpty() }
    }

    /** Alice logged in with one punch made offline, back online: the navigation screen. */
    private fun aliceWithOfflinePunch(backend: StubBackend): NavigationActivity {
        // The login happens online, so the session and employee data come from the backend before
        // the network is cut.
        val nav = navigation(Backend.login("alice", "alice123"))
        offline(true, backend)
        clockIn("1001")
        // The offline attempt must end before the network is restored, or it could still reach the
        // server and the single unsynced row asserted below would not hold.
        Backend.waitUntil("the failed send") { !PunchManager.isPunchInProgress() }
        offline(false, backend)
        // The precondition every caller relies on: exactly one unsynced punch.
        assertEquals(1, unsyncedPunches().size)
        return nav
    }

    /** Carla in Harbor Logistics (continuous tracking), clocked in where the device placed her: one tracked Location row. */
    private fun carlaWithTrackedLocation(backend: StubBackend, punchOffline: Boolean = false): NavigationActivity {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<EditText>(R.id.email_edittext_login).setText("carla")
        login.findViewById<EditText>(R.id.password_edittext_login).setText("carla123")
        Backend.tap(login.findViewById(R.id.login_button_login))
        // This user is offered two companies; the wait ends once both rows are bound.
        Backend.waitUntil("the company list") { (login.findViewById<RecyclerView>(R.id.company_list)?.adapter?.itemCount ?: 0) == 2 }
        // Measured and laid out by hand, so the RecyclerView creates child views to search; unlaid
        // out, childCount stays 0.
        val list = login.findViewById<RecyclerView>(R.id.company_list).apply { measure(0, 0); layout(0, 0, 1000, 1000) }
        // Picks the row by its displayed company name, so the tap does not depend on the list
        // order.
        Backend.tap((0 until list.childCount).map { list.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.company_name).text.toString() == "Harbor Logistics" })
        // peek leaves the intent recorded, so the next line can still take it.
        Backend.waitUntil("the next screen") { shadowOf(login).peekNextStartedActivity() != null }
        val nav = navigation(shadowOf(login).nextStartedActivity)
        // a fix from the location service, as it broadcasts them to the app
        val fix = Location("fused").apply { latitude = 45.5017; longitude = -73.5673; accuracy = 12f; time = System.currentTimeMillis() }
        // The Location goes under the app's extra key on its local broadcast action, the way
        // readings reach the app.
        LocalBroadcastManager.getInstance(app).sendBroadcast(Intent("com.norvinia.time_attendance.broadcast").putExtra("com.norvinia.time_attendance.location", fix))
        // Waits until the app holds the reading, so the punch below is placed at these
        // coordinates, which location info shows later.
        Backend.waitUntil("the fix") { PunchLocationManager.getLastKnownLocation() != null }
        // With punchOffline the punch's send fails and stays unsynced; the tracked location row is
        // stored either way.
        if (punchOffline) offline(true, backend)
        clockIn("1003")
        // One clock-in with a known reading yields exactly one tracked location row.
        Backend.waitUntil("the tracked location") { unsyncedLocations().size == 1 }
        // Also waits for the send to end, so no request is in flight when the caller continues or
        // goes back online.
        Backend.waitUntil("the punch's send") { !PunchManager.isPunchInProgress() }
        if (punchOffline) offline(false, backend)
        return nav
    }

    /** The screen after login, with the location service bound as on a phone. */
    private fun navigation(intent: Intent): NavigationActivity {
        // Prepared before the activity is built, as on a phone where the service is available when
        // the screen opens.
        Backend.locationService()
        // The controller goes into screen so tests can later pause, stop and resume this same
        // activity.
        screen = Robolectric.buildActivity(NavigationActivity::class.java, intent).setup()
        return screen.get()
    }

    private fun openFromDrawer(nav: NavigationActivity, row: Int) {
        // Looks only in the admin menu, so callers must be users who are shown that menu.
        val item = nav.findViewById<View>(R.id.nav_admin_menu_layout).findViewById<View>(row)
        // A programmatic tap would also reach a hidden row, so visibility is asserted first.
        assertEquals(View.VISIBLE, item.visibility)
        Backend.tap(item)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Depth-first search for a shown view with the id; unlike findViewById, it passes over a
     * hidden view with that id and finds a visible one further on, or returns null.
     */
    private fun shown(view: View, id: Int): View? = when {
        view.id == id && view.isShown -> view
        view is android.view.ViewGroup -> (0 until view.childCount).asSequence().mapNotNull { shown(view.getChildAt(it), id) }.firstOrNull()
        else -> null
    }

    /** Runs the main looper a while: an answer that changes nothing leaves nothing to wait for. */
    private fun settle(ms: Long = 1000) {
        // Wall-clock based, because responses arrive on other threads; idling every 20 ms delivers
        // whatever they post, about 50 passes for the default 1000 ms.
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
    }

    private fun text(nav: NavigationActivity, id: Int) = nav.findViewById<TextView>(id).text.toString()

    /** How many observe [data]. */
    private fun observers(data: LiveData<*>) =
        (LiveData::class.java.getDeclaredField("mObservers").apply { isAccessible = true }.get(data) as SafeIterableMap<*, *>).size()

    private fun alertText(): String? {
        // Idles first, so a dialog posted by the tap is showing before it is looked up.
        shadowOf(Looper.getMainLooper()).idle()
        // Only the latest dialog counts; null when none was ever shown or the latest one is no
        // longer showing.
        val dialog: Dialog = ShadowDialog.getLatestDialog() ?: return null
        // Reads the standard message view that AlertDialog fills.
        return if (dialog.isShowing) dialog.findViewById<TextView>(android.R.id.message)?.text?.toString() else null
    }

    /**
     * Runs the request SyncScheduler (or the reminder) enqueued for [worker]. WorkManager 2.3.4 runs periodic and
     * delayed work only when the system's JobScheduler calls its job service, which Robolectric never does; startWork
     * is that service's call: WorkManager builds the worker with its WorkerParameters and runs it on its executor.
     */
    private fun runWork(worker: Class<*>): WorkInfo {
        val wm = WorkManagerImpl.getInstance(app)
        // Looked up by the worker's class name, which WorkManager adds to each request as a tag;
        // single fails unless exactly one such request is enqueued.
        val work = wm.getWorkInfosByTag(worker.name).get().single { it.state == WorkInfo.State.ENQUEUED }
        // Returns the WorkInfo taken before the run, so callers read the request's id and spec
        // rather than its new state.
        wm.startWork(work.id.toString())
        return work
    }

    /** The employee's data as the app reads the backend's answer (Gson: numbers as Double), to change and sync. */
    @Suppress("UNCHECKED_CAST")
    private fun employeeData(backend: StubBackend, id: String) = Gson().fromJson(backend.employeeData(id), Map::class.java) as MutableMap<String, Any?>

    /**
     * Reads the stored WorkSpec for intervalDuration and initialDelay, which WorkInfo does not
     * carry; queried off the test thread like db.
     */
    private fun spec(work: WorkInfo): WorkSpec =
        CompletableFuture.supplyAsync { WorkManagerImpl.getInstance(app).workDatabase.workSpecDao().getWorkSpec(work.id.toString()) }.get()

    /** Punch info: the list and counts, the sync button sends the unsynced punch, the counts update. */
    @Test
    fun punchInfoSyncSendsTheUnsyncedPunches() {
        val backend = Backend.start()
        try {
            val nav = aliceWithOfflinePunch(backend)
            // The uuid picks this punch out of the backend's log, which may hold other punches.
            val uuid = unsyncedPunches().single().uuid
            openFromDrawer(nav, R.id.punch_info_group_layout)
            assertTrue(nav.currentFragment() is PunchInfoFragment)
            // The counts load asynchronously, so they are polled instead of read once.
            Backend.waitUntil("the counts") { text(nav, R.id.punch_unsynced) == "1 unsynced" }
            assertEquals("1 punches", text(nav, R.id.punch_total))
            assertEquals("Unsynced", text(nav, R.id.sync_status))
            Backend.tap(nav.findViewById(R.id.sync_button_layout))
            Backend.waitUntil("the synced counts") { text(nav, R.id.punch_unsynced) == "0 unsynced" }
            assertEquals("1 synced", text(nav, R.id.punch_synced))
            // Exactly one submission carries this uuid, and it came through the single-punch form
            // endpoint, not the bulk upload.
            assertEquals(listOf("form"), backend.punches().filter { it["uuid"] == uuid }.map { it["via"] })
            assertTrue(unsyncedPunches().isEmpty())
            // a row that showed a punch's photo, bound again to a punch without one, shows no photo
            val list = nav.findViewById<RecyclerView>(R.id.punch_info_list)
            // A real punch from the screen's own adapter serves as the base for the two copies.
            val punch = (list.adapter as PunchAdapter).punchList[0]
            // An 8x8 PNG, encoded below as single-line Base64 for the image field.
            val photo = ByteArrayOutputStream().also { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
            // A separate adapter with two rows: the first with the photo, the second with an empty
            // image string.
            val rows = PunchAdapter(nav, mutableListOf(punch.copy(image = Base64.encodeToString(photo.toByteArray(), Base64.NO_WRAP)), punch.copy(image = "")))
            // One holder bound twice, the way RecyclerView reuses a row that scrolled away.
            val row = rows.createViewHolder(list, 0)
            rows.bindViewHolder(row, 0)
            assertNotNull(row.layout.findViewById<ImageView>(R.id.punch_image).drawable)
            rows.bindViewHolder(row, 1)
            assertNull(row.layout.findViewById<ImageView>(R.id.punch_image).drawable)
            // the activity's end clears its view models (as destroy does), which then stop observing the punch lists
            val watching = listOf(observers(PunchManager.getRecentPunchesLiveData()), observers(PunchManager.getRepoPunchesLiveData()))
            // Clearing the store calls onCleared on the activity's view models without destroying
            // the activity.
            nav.viewModelStore.clear()
            assertEquals(watching.map { it - 1 }, listOf(observers(PunchManager.getRecentPunchesLiveData()), observers(PunchManager.getRepoPunchesLiveData())))
        } finally {
            backend.stop()
        }
    }

    /** The punch screen's sync notice opens punch info with autoSyncPunches, which syncs on open. */
    @Test
    fun syncNoticeOpensPunchInfoAndSyncs() {
        val backend = Backend.start()
        try {
            val nav = aliceWithOfflinePunch(backend)
            val uuid = unsyncedPunches().single().uuid
            openFromDrawer(nav, R.id.clock_inout_layout)
            // The notice may appear after the screen does, so it is polled; shown only finds it
            // once it is actually visible.
            Backend.waitUntil("the sync notice") { shown(nav.window.decorView, R.id.punch_sync_layout) != null }
            Backend.tap(shown(nav.window.decorView, R.id.punch_sync_layout)!!)
            Backend.waitUntil("punch info") { nav.currentFragment() is PunchInfoFragment }
            // Sending and marking the row synced are awaited separately, since the row changes
            // after the response is handled.
            Backend.waitUntil("the punch sent") { backend.punches().any { it["uuid"] == uuid } }
            Backend.waitUntil("the synced row") { unsyncedPunches().isEmpty() }
        } finally {
            backend.stop()
        }
    }

    /** Punch info offline: the message, nothing sent; the server down for punches: the bulk upload instead; down for both: the punch stays unsynced. */
    @Test
    fun punchInfoOfflineAndBackendDown() {
        val backend = Backend.start()
        try {
            val nav = aliceWithOfflinePunch(backend)
            val uuid = unsyncedPunches().single().uuid
            openFromDrawer(nav, R.id.punch_info_group_layout)
            offline(true, backend)
            // Request count before the tap; the same count after it shows the offline check
            // stopped the sync before any request.
            val sent = backend.requests().size
            Backend.tap(nav.findViewById(R.id.sync_button_layout))
            assertEquals(app.getString(R.string.no_internet_connection), alertText())
            assertEquals(sent, backend.requests().size)
            // Dismissed, so the next alertText cannot read this dialog again.
            ShadowDialog.getLatestDialog().dismiss()

            offline(false, backend)
            // Only the single-punch endpoint fails; the sync then reaches the bulk upload
            // endpoint, logged as via upload.
            backend.down("/secure/time/employee/punch/")
            Backend.tap(nav.findViewById(R.id.sync_button_layout))
            Backend.waitUntil("the bulk upload") { backend.punches().any { it["uuid"] == uuid && it["via"] == "upload" } }
            // Even after the upload reached the backend, the local row stays unsynced, so the
            // third sync still has it to send.
            assertEquals(1, unsyncedPunches().size)

            backend.down("/time/punch/upload")
            // Counted first, so the wait below needs a new upload attempt rather than the earlier
            // one.
            val uploads = backend.requests().count { it["path"] == "/time/punch/upload" }
            Backend.tap(nav.findViewById(R.id.sync_button_layout))
            Backend.waitUntil("the upload tried") { backend.requests().count { it["path"] == "/time/punch/upload" } > uploads }
            // A failed upload changes nothing on screen, so there is no state to poll; settle
            // gives the response time to arrive and be handled before the row and count are
            // checked.
            settle()
            assertEquals(1, unsyncedPunches().size)
            assertEquals("1 unsynced", text(nav, R.id.punch_unsynced))
        } finally {
            backend.stop()
        }
    }

    /** Location info: the tracked locations and counts; sync sends them and takes them off the unsynced list. */
    @Test
    fun locationInfoSyncSendsTheTrackedLocations() {
        val backend = Backend.start()
        try {
            val nav = carlaWithTrackedLocation(backend)
            val uuid = unsyncedLocations().single().uuid
            openFromDrawer(nav, R.id.location_info_group_layout)
            assertTrue(nav.currentFragment() is LocationInfoFragment)
            Backend.waitUntil("the counts") { text(nav, R.id.location_unsynced) == "1 unsynced" }
            // The coordinates come from the reading sent in the tracked-location helper.
            assertEquals("Location 45.5017, -73.5673", text(nav, R.id.location_lat_lng))
            // the app sent to the background and opened again: the counts still follow the list
            screen.pause().stop().start().resume()
            Backend.tap(nav.findViewById(R.id.sync_button_layout))
            Backend.waitUntil("the synced counts") { text(nav, R.id.location_unsynced) == "0 unsynced" }
            // The backend stored the location under the employee who clocked in.
            assertEquals("1003", backend.locations().single { it["uuid"] == uuid }["company_employee_id"])
            assertTrue(unsyncedLocations().isEmpty())
            // the activity's end clears its view models (as destroy does), which then stop observing the location lists
            val watching = listOf(observers(PunchLocationManager.locationListLiveData), observers(PunchLocationManager.unsyncedLocationsLiveData))
            nav.viewModelStore.clear()
            assertEquals(watching.map { it - 1 }, listOf(observers(PunchLocationManager.locationListLiveData), observers(PunchLocationManager.unsyncedLocationsLiveData)))
        } finally {
            backend.stop()
        }
    }

    /** Punch info and location info: a location sync the server fails ends the spinner and says so, on both screens; the location stays. */
    @Test
    fun failedLocationSyncIsShown() {
        val backend = Backend.start()
        try {
            val nav = carlaWithTrackedLocation(backend)
            // Only the location endpoint fails; the punch endpoint still answers.
            backend.down("/time/create/clock/location")
            // Each screen has its own sync button, so the same failure is checked on both.
            for (row in listOf(R.id.punch_info_group_layout, R.id.location_info_group_layout)) {
                openFromDrawer(nav, row)
                Backend.tap(nav.findViewById(R.id.sync_button_layout))
                // The failure is reported with the no-connection message even though the network
                // is up.
                Backend.waitUntil("the message") { alertText() == app.getString(R.string.no_internet_connection) }
                // Runs the tasks scheduled up to two seconds ahead, so a delayed hide of the
                // spinner has happened before the check.
                shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(2000))
                assertFalse((nav.currentFragment() as BaseDialogFragment).spinnerDialog!!.dialog!!.isShowing)
                // Dismissed, so the second pass reads its own dialog and not this one.
                ShadowDialog.getLatestDialog().dismiss()
            }
            // After two failed syncs the one location row is still there.
            assertEquals(1, unsyncedLocations().size)
        } finally {
            backend.stop()
        }
    }

    /** The login schedules the employee sync every 15 minutes; run, it fetches the employee's data. */
    @Test
    fun employeeInfoWorkerFetchesTheEmployee() {
        val backend = Backend.start()
        try {
            navigation(Backend.login("alice", "alice123"))
            // The count after login, which may already include fetches; only the worker's extra
            // fetch is awaited.
            val fetches = backend.requests().count { it["path"] == "/get/user/data/" }
            // 900000 ms is the 15-minute period; runWork has also started the worker, whose fetch
            // is awaited below.
            assertEquals(900000L, spec(runWork(SyncEmployeeInfoWorker::class.java)).intervalDuration)
            // Exactly one more fetch, so it was the worker's own request.
            Backend.waitUntil("the employee fetch") { backend.requests().count { it["path"] == "/get/user/data/" } == fetches + 1 }
        } finally {
            backend.stop()
        }
    }

    /** The employee sync's data: the punch operations are listed; shifts that come as last_shifts stay last shifts. */
    @Test
    fun employeeDataKeepsPunchOperationsAndLastShifts() {
        val backend = Backend.start()
        try {
            Backend.login("alice", "alice123")
            // Compared as lists, so the keys must come in this order as well as match.
            assertEquals(listOf("clock_in", "clock_out", "transfer", "break", "resume_work"), GhModelEmployee.getAvailablePunchOperations().keys.toList())
            val data = employeeData(backend, "1001")
            @Suppress("UNCHECKED_CAST") val ta = data["ta_data"] as MutableMap<String, Any?>
            // later on, alice's shifts are all past: the server sends them as last shifts
            val shifts = ta["next_shifts"]
            // The shift list moves unchanged to last_shifts and next_shifts becomes the empty
            // array text.
            ta["last_shifts"] = shifts; ta["next_shifts"] = "[]"
            Backend.io { GhModelEmployee.configEmployeeWithData(data) }
            // Both fields hold the moved value as it was and the empty array text.
            assertEquals(listOf(shifts, "[]"), listOf(GhModelEmployee.last_shifts, GhModelEmployee.next_shifts))
        } finally {
            backend.stop()
        }
    }

    /** The punch sync worker, run, sends the punch made offline. */
    @Test
    fun punchInfoWorkerSendsTheUnsyncedPunches() {
        val backend = Backend.start()
        try {
            aliceWithOfflinePunch(backend)
            val uuid = unsyncedPunches().single().uuid
            // The punch worker has the same 15-minute period.
            assertEquals(900000L, spec(runWork(SyncPunchInfoWorker::class.java)).intervalDuration)
            Backend.waitUntil("the punch sent") { backend.punches().any { it["uuid"] == uuid } }
            Backend.waitUntil("the synced row") { unsyncedPunches().isEmpty() }
        } finally {
            backend.stop()
        }
    }

    /** The location sync worker, run, sends the tracked location. */
    @Test
    fun punchLocationWorkerSendsTheTrackedLocations() {
        val backend = Backend.start()
        try {
            carlaWithTrackedLocation(backend)
            val uuid = unsyncedLocations().single().uuid
            // The location worker has the same 15-minute period.
            assertEquals(900000L, spec(runWork(SyncPunchLocationWorker::class.java)).intervalDuration)
            Backend.waitUntil("the location sent") { backend.locations().any { it["uuid"] == uuid } }
            Backend.waitUntil("the synced row") { unsyncedLocations().isEmpty() }
        } finally {
            backend.stop()
        }
    }

    /** The workers with the backend down: the punch and the location stay unsynced. */
    @Test
    fun workersWithTheBackendDownKeepTheRows() {
        val backend = Backend.start()
        try {
            // With punchOffline, employee 1003 is left with one unsynced punch and one unsynced
            // location.
            carlaWithTrackedLocation(backend, punchOffline = true)
            assertEquals(1, unsyncedPunches("1003").size)
            // Both endpoints fail, so each worker's request reaches the backend and gets an error
            // back.
            backend.down("/secure/time/employee/punch/", "/time/create/clock/location")
            runWork(SyncPunchInfoWorker::class.java)
            runWork(SyncPunchLocationWorker::class.java)
            // Both paths in the log mean each worker has made its attempt.
            Backend.waitUntil("both tries") { backend.requests().map { it["path"] }.containsAll(listOf("/secure/time/employee/punch/", "/time/create/clock/location")) }
            // The failures change nothing to poll for, so settle gives them time to be handled
            // before the rows are checked.
            settle()
            assertEquals(1, unsyncedPunches("1003").size)
            assertEquals(1, unsyncedLocations().size)
        } finally {
            backend.stop()
        }
    }

    /**
     * The shift under way (begun an hour ago) schedules the clock-out reminder and no punch-in reminder; a shift
     * about to start schedules the punch-in reminder, which ScheduledNotificationWorker shows.
     */
    @Test
    fun reminderIsScheduledFromTheShiftAndShown() {
        val backend = Backend.start()
        try {
            navigation(Backend.login("alice", "alice123"))
            val wm = WorkManagerImpl.getInstance(app)
            // The two reminders are told apart by their unique work names.
            Backend.waitUntil("the clock-out reminder") { wm.getWorkInfosForUniqueWork("PUNCH_OUT_REMINDER").get().isNotEmpty() }
            assertTrue(wm.getWorkInfosForUniqueWork("PUNCH_IN_REMINDER").get().isEmpty())
            // the next sync brings a shift that starts in ten minutes: the reminder comes in 15 minutes
            val data = employeeData(backend, "1001")
            // A start time ten minutes ahead, in epoch milliseconds as a Double, like the numbers
            // Gson produced.
            @Suppress("UNCHECKED_CAST") (data["ta_data"] as MutableMap<String, Any?>)["work_start_time"] = (System.currentTimeMillis() + 600000).toDouble()
            Backend.io { GhModelEmployee.configEmployeeWithData(data) }
            // The new shift enqueues exactly one punch-in reminder.
            val work = wm.getWorkInfosForUniqueWork("PUNCH_IN_REMINDER").get().single()
            // Started directly, because Robolectric never fires delayed work; the delay itself is
            // checked on the stored spec.
            wm.startWork(work.id.toString())
            assertEquals(900000L, spec(work).initialDelay)
            val notifications = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as android.app.NotificationManager)
            Backend.waitUntil("the notification") { notifications.allNotifications.isNotEmpty() }
            // Exactly one notification was posted.
            val shown = shadowOf(notifications.allNotifications.single())
            assertEquals(app.getString(R.string.app_name), shown.contentTitle.toString())
            assertEquals(app.getString(R.string.punch_in_reminder_text), shown.contentText.toString())
        } finally {
            backend.stop()
        }
    }
}
