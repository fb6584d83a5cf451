/*
 * Robolectric tests that drive NavigationActivity after a login against a stub backend. They check
 * the drawer header and menu rows, back navigation, notification routing, event-bus reactions,
 * logout, timed sync, location-permission denial, the web file chooser's camera path and a restore
 * without a session. Each test gets a fresh StubBackend from start and builds the screen through
 * open, which records every controller in opened. After the test, stop takes down every activity
 * not yet destroyed and only then stops the backend. The main looper runs queued work only when a
 * test idles it, so every interaction is followed by idle or idleFor before its assertions.
 */
package com.norvinia.time_and_attendance

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.graphics.Bitmap
import android.provider.MediaStore
import android.os.Looper
import android.view.View
import android.webkit.ValueCallback
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.norvinia.time_and_attendance.activity.LoginActivity
import com.norvinia.time_and_attendance.activity.MainActivity
import com.norvinia.time_and_attendance.activity.NavigationActivity
import com.norvinia.time_and_attendance.application.MyApplication
import com.norvinia.time_and_attendance.data.employee.GhModelEmployee
import com.norvinia.time_and_attendance.data.session.UserSession
import com.norvinia.time_and_attendance.events.errors.ErrorMessageEvent
import com.norvinia.time_and_attendance.events.errors.InvalidAuthTokenEvent
import com.norvinia.time_and_attendance.events.errors.PunchSavedEvent
import com.norvinia.time_and_attendance.events.errors.RefreshHeaderEvent
import com.norvinia.time_and_attendance.events.errors.UnreadMessagesEvent
import com.norvinia.time_and_attendance.fragment.ChatRoomFragment
import com.norvinia.time_and_attendance.fragment.ClockInOutFragment
import com.norvinia.time_and_attendance.fragment.DashboardFragment
import com.norvinia.time_and_attendance.fragment.WebViewFragment
import com.norvinia.time_and_attendance.fragment.PunchInfoFragment
import com.norvinia.time_and_attendance.fragment.ScheduleFragment
import com.norvinia.time_and_attendance.fragment.TermsFragment
import com.norvinia.time_and_attendance.fragment.TimeoffFragment
import com.norvinia.time_and_attendance.network.ServerApi
import com.norvinia.time_and_attendance.network.SyncScheduler
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowAlertDialog
import stubbackend.StubBackend

/** The main screen after a login, against the stub backend. */
@RunWith(RobolectricTestRunner::class)
class NavigationTest {
    /**
     * Reassigned before every test; tests read its port, url, tokens, requests and punches to
     * check what the app sent.
     */
    private lateinit var backend: StubBackend
    /**
     * Every controller built by open, since a test may open several screens
     * (menuRowsAndStartScreenFollowPermissions opens three), and all of them must be torn down in
     * stop.
     */
    private val opened = mutableListOf<ActivityController<NavigationActivity>>()

    @Before
    fun start() {
        backend = Backend.start()
    }

    @After
    fun stop() {
        // Activities already destroyed are skipped, so no controller is driven through the
        // lifecycle a second time; the backend stops only after the screens that may still call it
        // are gone.
        opened.filter { !it.get().isDestroyed }.forEach { it.pause().stop().destroy() }
        backend.stop()
    }

    /** Alice's login; what earlier screens started (e.g. a permission request) is taken off the device's queue first. */
    private fun login(): Intent {
        // Each read of nextStartedActivity removes one entry from the application's queue, so the
        // loop empties it; later checks of nextStartedActivity then see only what this test's
        // screen started.
        while (shadowOf(MyApplication.instance).nextStartedActivity != null) Unit
        return Backend.login("alice", "alice123")
    }

    /** NavigationActivity as the login starts it; [before] runs between the login and the screen. */
    private fun open(intent: Intent = login(), before: () -> Unit = {}): ActivityController<NavigationActivity> {
        // Default arguments are evaluated first, so with open { ... } the login has already run
        // when before() changes the session, and the change is in place when the activity is
        // created.
        before()
        Backend.locationService()
        // setup() takes the activity through create, start, resume and visible; the idle below
        // then runs startup work posted to the main looper, such as showing the first fragment.
        val controller = Robolectric.buildActivity(NavigationActivity::class.java, intent).setup()
        opened += controller
        shadowOf(Looper.getMainLooper()).idle()
        return controller
    }

    private fun NavigationActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    /**
     * The drawer holds both an admin and an employee menu layout; menu() picks the one matching
     * ableToViewDashboard, so row lookups work for either kind of session.
     */
    private fun NavigationActivity.menu() = findViewById<View>(if (UserSession.ableToViewDashboard) R.id.nav_admin_menu_layout else R.id.nav_employee_menu_layout)
    private fun post(event: Any) {
        // The event is posted from a separate thread that is joined before the looper is idled, so
        // the post happens off the main thread; idleFor(200 ms) then runs what subscribers queued
        // on the main looper, including short delays.
        Thread { MyApplication.instance.eventBus.post(event) }.apply { start(); join() }
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200))
    }
    /**
     * The !! makes the test fail if the latest dialog has no android.R.id.message view; the cast
     * to AlertDialog fails the same way for any other dialog type.
     */
    private fun latestDialogText(): String =
        (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<TextView>(android.R.id.message)!!.text.toString()

    @Test
    fun drawerShowsTheHeaderAndOpensEachPermittedScreen() {
        val nav = open().get()
        assertEquals("Alice Moreau", nav.text(R.id.profile_title))
        assertEquals("Harbor Logistics", nav.text(R.id.profile_location))
        // The initials are the first letters of the first and last name, separated by a space:
        // "Alice Moreau" gives "A M".
        assertEquals("A M", nav.text(R.id.profile_initials))
        assertTrue(nav.text(R.id.version_textview).startsWith("v"))
        // The header shows the loopback address with this test's backend port, which proves the
        // app talks to the backend started in start.
        assertEquals("http://127.0.0.1:" + backend.port(), nav.text(R.id.server_url))
        assertTrue(nav.currentFragment() is DashboardFragment)
        // mapOf keeps insertion order, so the team dashboard row is tapped last and the toolbar
        // check after the loop sees "Dashboard".
        val rows = mapOf(R.id.schedule_layout to ScheduleFragment::class.java, R.id.timeoff_layout to TimeoffFragment::class.java,
            R.id.punch_info_group_layout to PunchInfoFragment::class.java, R.id.terms_layout to TermsFragment::class.java,
            R.id.clock_inout_layout to ClockInOutFragment::class.java, R.id.team_dashboard_layout to DashboardFragment::class.java)
        for ((row, screen) in rows) {
            Backend.tap(nav.menu().findViewById(row))
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(screen, nav.currentFragment()!!.javaClass)
        }
        assertEquals("Dashboard", nav.toolbarTitle!!.text.toString())
    }

    @Test
    fun backStepsThroughWebHistoryThenAsksBeforeExit() {
        val nav = open().get()
        // The dashboard's WebView is reached through its shadow, so history entries can be pushed
        // without loading any page.
        val web = shadowOf((nav.currentFragment() as DashboardFragment).webView)
        web.pushEntryToHistory(backend.url() + "/a")
        web.pushEntryToHistory(backend.url() + "/b")
        // With two entries in the web history, back goes back inside the WebView
        // (goBackInvocations becomes 1) and the dashboard stays.
        nav.onBackPressed()
        assertEquals(1, web.goBackInvocations)
        assertTrue(nav.currentFragment() is DashboardFragment)
        // Back is pressed only while the dashboard is still shown, at most three times, with the
        // looper idled after each press, until the web history is used up and the screen changes;
        // for alice the next screen is clock in/out.
        repeat(3) { if (nav.currentFragment() is DashboardFragment) nav.onBackPressed(); shadowOf(Looper.getMainLooper()).idle() }
        assertTrue(nav.currentFragment() is ClockInOutFragment)
        // Back on the clock in/out screen asks before exiting; confirming with the positive button
        // must finish the activity.
        nav.onBackPressed()
        assertEquals(nav.getString(R.string.exit_application_text), latestDialogText())
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(nav.isFinishing)
    }

    @Test
    fun notificationDataOpensItsScreen() {
        // The fcm_data extra is one JSON string whose "data" field is itself a JSON string; that
        // inner string reaches the chat room unchanged as its fcm_parameters argument.
        val intent = login()
            .putExtra("fcm_data", """{"click_action":"com.norvinia.notifications.ACTION_CHAT_ROOM_MESSAGE","data":"{\"room\":\"7\"}"}""")
        val controller = open(intent)
        val chat = controller.get().currentFragment()!!
        assertTrue(chat is ChatRoomFragment)
        assertEquals("{\"room\":\"7\"}", chat.arguments!!.getString("fcm_parameters"))
        // a notification tapped while the screen runs (flat extras)
        controller.newIntent(Intent().putExtra("click_action", "com.norvinia.notifications.ACTION_TIMEOFF_APPROVED").putExtra("entity_id", "9"))
        // newIntent delivers a notification tapped while the screen is running, with click_action
        // and entity_id as separate extras; after idling, the time-off screen is shown.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(controller.get().currentFragment() is TimeoffFragment)
    }

    @Test
    fun menuRowsAndStartScreenFollowPermissions() {
        // admin (alice): admin menu, dashboard first
        val admin = open().get()
        // Alice can view the dashboard, so the admin menu is shown and the employee menu is
        // hidden; her team schedule row stays hidden, and the unread count "2" appears on the
        // messages row.
        assertEquals(View.VISIBLE, admin.findViewById<View>(R.id.nav_admin_menu_layout).visibility)
        assertEquals(View.GONE, admin.findViewById<View>(R.id.nav_employee_menu_layout).visibility)
        assertEquals(View.GONE, admin.menu().findViewById<View>(R.id.team_schedule_layout).visibility)
        assertEquals("2", admin.menu().findViewById<TextView>(R.id.message_count).text.toString())
        // employee with punch: clock in/out first
        val puncher = open { UserSession.ableToViewDashboard = false }.get()
        // Every open call logs in again, and the lambda runs after that login, so this screen is
        // built for an employee who may punch; it starts on clock in/out.
        assertTrue(puncher.currentFragment() is ClockInOutFragment)
        assertEquals(View.VISIBLE, puncher.menu().findViewById<View>(R.id.clock_inout_layout).visibility)
        // employee without punch permission: no clock row, no punch info, schedule first
        val viewer = open { UserSession.ableToViewDashboard = false; UserSession.ableToDoPunch = false }.get()
        // With both flags cleared, the clock and punch-info rows are hidden and the start screen
        // falls to schedule.
        assertEquals(View.GONE, viewer.menu().findViewById<View>(R.id.clock_inout_layout).visibility)
        assertEquals(View.GONE, viewer.menu().findViewById<View>(R.id.punch_info_group_layout).visibility)
        assertEquals(View.VISIBLE, viewer.menu().findViewById<View>(R.id.schedule_layout).visibility)
        assertTrue(viewer.currentFragment() is ScheduleFragment)
        // a clock in/out notification for them opens the start screen instead
        viewer.onNotificationData(mapOf("click_action" to "com.norvinia.notifications.ACTION_TIME_AND_ATTENDANCE"))
        // The clock in/out notification action is not allowed for this user, so the screen stays
        // on the schedule start screen.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(viewer.currentFragment() is ScheduleFragment)
    }

    @Test
    fun appEventsChangeTheScreen() {
        val nav = open().get()
        // The employee model is changed directly; RefreshHeaderEvent makes the header re-read it,
        // giving "Alicia Moreau".
        GhModelEmployee.fname = "Alicia"
        post(RefreshHeaderEvent())
        assertEquals("Alicia Moreau", nav.text(R.id.profile_title))
        UserSession.unreadMessageCount = 7
        post(UnreadMessagesEvent())
        assertEquals("7", nav.menu().findViewById<TextView>(R.id.message_count).text.toString())
        // An ErrorMessageEvent's message is shown as a dialog's text.
        post(ErrorMessageEvent().apply { message = "Server unreachable" })
        assertEquals("Server unreachable", latestDialogText())
        Backend.tap(nav.menu().findViewById(R.id.clock_inout_layout))
        // After the clock in/out screen is opened, PunchSavedEvent shows a dialog whose
        // employee_name already carries the first name changed above.
        post(PunchSavedEvent())
        assertEquals("Alicia Moreau", ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.employee_name).text.toString())
    }

    @Test
    fun invalidTokenDialogLogsOut() {
        val nav = open().get()
        post(InvalidAuthTokenEvent())
        assertEquals(nav.getString(R.string.invalid_auth_token), latestDialogText())
        // The dialog is cancelled rather than confirmed, and the logout still happens:
        // MainActivity is started and the access token is cleared.
        ShadowDialog.getLatestDialog().cancel()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(MainActivity::class.java.name, shadowOf(nav).nextStartedActivity.component!!.className)
        assertNull(UserSession.ghAccessToken)
    }

    @Test
    fun logoutClearsTheSessionAndReturnsToTheLoginForm() {
        val nav = open().get()
        // The push token is registered directly and the call blocks for the answer, so the backend
        // holds exactly one token before the logout.
        ServerApi.registerNotificationToken("push-token-1").blockingFirst()
        assertEquals(1, backend.tokens().size)
        Backend.tap(nav.menu().findViewById(R.id.logout_group_layout))
        assertEquals(nav.getString(R.string.logout_text), latestDialogText())
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The push endpoint is deleted without blocking the screen, so the test waits on the
        // backend's token list.
        Backend.waitUntil("the push endpoint deleted") { backend.tokens().isEmpty() }
        val prefs = MyApplication.instance.getSharedPreferences("LoginInfo", 0)
        // After logout, the LoginInfo preferences still hold the server URL while is_login is
        // false.
        assertEquals("http://127.0.0.1:" + backend.port(), prefs.getString("server_url", null))
        assertFalse(prefs.getBoolean("is_login", false))
        assertNull(UserSession.ghAccessToken)
        val main = shadowOf(nav).nextStartedActivity
        assertEquals(MainActivity::class.java.name, main.component!!.className)
        // A MainActivity built from the started intent sends the logged-out user on to
        // LoginActivity.
        val launcher = Robolectric.buildActivity(MainActivity::class.java, main).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(LoginActivity::class.java.name, shadowOf(launcher).nextStartedActivity.component!!.className)
    }

    @Test
    fun refreshFetchesEmployeeDataOnlyWhenDue() {
        val nav = open().get()
        Backend.tap(nav.menu().findViewById(R.id.clock_inout_layout))
        shadowOf(Looper.getMainLooper()).idle()
        // Counts only the requests whose path starts with /get/user/data, so other traffic from
        // the clock in/out screen does not affect the count.
        fun fetches() = backend.requests().count { it["path"]!!.startsWith("/get/user/data") }
        val before = fetches()
        // Setting the last sync six minutes back makes the first syncIfDue fetch; the second call,
        // made right after, must add no request within the 500 ms wait.
        SyncScheduler.lastSyncTime = System.currentTimeMillis() - 6 * 60 * 1000
        // syncIfDue runs on a joined background thread, not the main thread.
        Thread { NavigationActivity.syncIfDue(nav, false) }.apply { start(); join() }
        Backend.waitUntil("the employee data request") { fetches() == before + 1 }
        Thread { NavigationActivity.syncIfDue(nav, false) }.apply { start(); join() }
        Thread.sleep(500)
        assertEquals(before + 1, fetches())
    }

    @Test
    fun locationDenialWhileTrackingClocksOut() {
        val nav = open().get()
        // Opening the screen binds the location service and asks for fine location; that request's
        // code and permission list are reused for the denials below.
        assertTrue(MyApplication.instance.punchLocationManager.isServiceBound)
        val asked = shadowOf(nav).lastRequestedPermission
        assertTrue(asked.requestedPermissions.contains(Manifest.permission.ACCESS_FINE_LOCATION))
        val denied = IntArray(asked.requestedPermissions.size) { PackageManager.PERMISSION_DENIED }
        // without continuous tracking a denial changes nothing
        val shown = ShadowDialog.getLatestDialog()
        // Without continuous tracking, a denial leaves the latest dialog as the same object, so no
        // message is shown.
        nav.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, denied)
        shadowOf(Looper.getMainLooper()).idle()
        assertSame(shown, ShadowDialog.getLatestDialog())
        // clocked in with continuous tracking: clocked out
        GhModelEmployee.is_continuous_tracking_enabled = true
        GhModelEmployee.last_punch_status = "clock_in"
        // The same denial while clocked in with continuous tracking shows the clocked-out message
        // and sends a clock_out punch to the backend.
        nav.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, denied)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(nav.getString(R.string.location_permission_off_clocked_out), latestDialogText())
        Backend.waitUntil("the clock-out punch") { backend.punches().any { it["punch_type"] == "clock_out" } }
    }

    @Test
    fun cameraPhotoGoesBackToTheWebPageThatAsked() {
        val nav = open().get()
        Backend.tap(nav.menu().findViewById(R.id.chat_room_layout))
        shadowOf(Looper.getMainLooper()).idle()
        var picked: Array<Uri>? = null
        // The chooser is called directly with a null WebView and null parameters; the callback
        // stores the Uris that the web page would receive.
        WebViewFragment.WebChromeHandler().onShowFileChooser(null, ValueCallback { picked = it }, null)
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200))
        // The first item of the chooser dialog starts image capture for a result.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
        val request = shadowOf(nav).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.intent.action)
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).mkdirs()
        val photo = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)
        // The result carries an 8 by 8 bitmap in the "data" extra, as a camera app's thumbnail
        // does; the callback must then get exactly one Uri, ending in .jpeg.
        shadowOf(nav).receiveResult(request.intent, Activity.RESULT_OK, Intent().putExtra("data", photo))
        assertTrue(picked!!.single().path!!.endsWith(".jpeg"))
    }

    @Test
    fun restoredWithoutSessionGoesToMain() {
        val intent = login()
        // the process was restarted: its session object is empty
        UserSession.clearSession()
        UserSession.companyEmployeeId = null
        Backend.locationService()
        // create(Bundle()) passes non-null saved state, as on a restore; the activity then starts
        // MainActivity and finishes.
        val nav = Robolectric.buildActivity(NavigationActivity::class.java, intent).create(Bundle()).get()
        assertEquals(MainActivity::class.java.name, shadowOf(MyApplication.instance).nextStartedActivity.component!!.className)
        assertTrue(nav.isFinishing)
    }
}
