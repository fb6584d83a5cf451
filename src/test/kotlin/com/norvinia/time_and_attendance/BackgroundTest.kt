/*
 * Robolectric tests that hand the app what the system would deliver and check the visible results:
 * notifications, stub-server requests, stored rows, LiveData values and events. Most tests start
 * the stub backend, log in through Backend, open NavigationActivity with the returned intent and
 * stop the backend in finally. open records every activity controller so closeScreens can destroy
 * it after each test. settle and looper idling let posted main-thread work run before each
 * assertion.
 */
package com.norvinia.time_and_attendance

import android.Manifest
import android.app.ActivityManager
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.ViewModelProviders
import com.google.android.gms.location.LocationResult
import com.google.firebase.messaging.RemoteMessage
import com.norvinia.time_and_attendance.activity.NavigationActivity
import com.norvinia.time_and_attendance.application.MyApplication
import com.norvinia.time_and_attendance.data.database.AppDataBase
import com.norvinia.time_and_attendance.data.employee.GhModelEmployee
import com.norvinia.time_and_attendance.data.session.UserSession
import com.norvinia.time_and_attendance.events.EventBus
import com.norvinia.time_and_attendance.events.errors.AppBackgroundEvent
import com.norvinia.time_and_attendance.events.errors.AppForegroundEvent
import com.norvinia.time_and_attendance.notification.GhFirebaseMessagingService
import com.norvinia.time_and_attendance.punchlocation.PunchLocationManager
import com.norvinia.time_attendance.location.GhLocationUpdatesService
import com.norvinia.time_attendance.location.OneShotLocationListener
import com.norvinia.time_attendance.timer.PunchTimerManager
import com.norvinia.time_attendance.viewmodels.LocationViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration
import java.util.concurrent.Callable
import java.util.concurrent.Executors

/** What the system delivers (push message, token, location fix, broadcast, process lifecycle) and what the app makes of it. */
@RunWith(RobolectricTestRunner::class)
class BackgroundTest {

    /**
     * Every NavigationActivity a test opens, kept for closeScreens to destroy.
     */
    private val screens = mutableListOf<ActivityController<NavigationActivity>>()

    /**
     * The location service is built and registered for binding before setup, so the screen's
     * bindService reaches a real binder.
     */
    private fun open(intent: Intent) =
        Robolectric.buildActivity(NavigationActivity::class.java, intent).also { Backend.locationService(); screens.add(it) }.setup()

    /** Screens left open would keep reacting to the (process-wide) event bus in later tests. */
    @After
    fun closeScreens() = screens.forEach { runCatching { it.destroy() } }

    /**
     * Advances the main looper clock 700 ms, running every delayed task that comes due in that
     * span.
     */
    private fun settle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700))

    /**
     * Only accuracy differs between the locations made here; the coordinates are constant and the
     * time is now.
     */
    private fun fix(accuracy: Float) = Location(LocationManager.GPS_PROVIDER).apply {
        latitude = 45.5; longitude = -73.6; this.accuracy = accuracy; time = System.currentTimeMillis()
    }

    /** A push message shows its notification; its tap opens MainActivity with the data, and the app opens the named screen. */
    @Test
    fun pushMessageIsShownAndItsTapOpensItsScreen() {
        val backend = Backend.start()
        try {
            Robolectric.buildActivity(com.zenrador.hcm.MainActivity::class.java).setup()
            // the launcher's queued screen would pass for the login's
            while (shadowOf(MyApplication.instance).nextStartedActivity != null) Unit
            Backend.login("alice", "alice123")
            // The gcm.n keys give the message a notification part with a title and body;
            // click_action selects the screen checked at the end.
            val message = RemoteMessage(Bundle().apply {
                putString("gcm.n.e", "1"); putString("gcm.n.title", "Daily summary"); putString("gcm.n.body", "Your day")
                putString("click_action", "com.norvinia.notifications.ACTION_DAILY_SUMMARY_REPORT")
            })
            // onMessageReceived is called directly on a created service, as the messaging library
            // would call it.
            Robolectric.buildService(GhFirebaseMessagingService::class.java).create().get().onMessageReceived(message)
            // Exactly one notification must exist, on the background channel, with the app's icon
            // and colour and the message's title.
            val shown = shadowOf(MyApplication.instance.getSystemService(NotificationManager::class.java)).allNotifications
            assertEquals(1, shown.size)
            val n = shown[0]
            assertEquals("Gh_Background_Channel_Id", n.channelId)
            assertEquals(R.drawable.notification_icon, n.smallIcon.resId)
            assertEquals(MyApplication.instance.getColor(R.color.COLOR_MAIN), n.color)
            assertEquals("Daily summary", n.extras.getString("android.title"))

            // savedIntent is the intent that the notification's PendingIntent would start on a
            // tap.
            val tap = shadowOf(n.contentIntent).savedIntent
            val main = Robolectric.buildActivity(com.norvinia.time_and_attendance.activity.MainActivity::class.java, tap).setup().get()
            // The test waits because MainActivity's next started activity is not known until the
            // looper has run.
            Backend.waitUntil("the next screen") { shadowOf(main).peekNextStartedActivity() != null }
            val next = shadowOf(main).nextStartedActivity
            assertEquals(NavigationActivity::class.java.name, next.component!!.className)
            // Opening the forwarded intent and settling lets the navigation graph reach its start
            // destination.
            val nav = open(next).get()
            settle()
            assertEquals(R.id.dashboard, androidx.navigation.Navigation.findNavController(nav, R.id.content_host).currentDestination!!.id)
        } finally {
            backend.stop()
        }
    }

    /** A new push token registers the push endpoint; logout deletes it. */
    @Test
    fun newTokenRegistersTheEndpointAndLogoutDeletesIt() {
        val backend = Backend.start()
        try {
            val nav = open(Backend.login("alice", "alice123")).get()
            // The token arrives the way the push library reports a refresh.
            Robolectric.buildService(GhFirebaseMessagingService::class.java).create().get().onNewToken("token-42")
            // Registration goes over the network, so the test waits until the stub holds an entry
            // with this token.
            Backend.waitUntil("the endpoint") { backend.tokens().values.any { it["token"] == "token-42" } }
            // The stored entry's entity_id must be 501.
            assertEquals("501", backend.tokens().values.first()["entity_id"])
            // Logout runs from the admin menu and is confirmed with the dialog's positive button
            // on the next line.
            Backend.tap(nav.findViewById<View>(R.id.nav_admin_menu_layout).findViewById(R.id.logout_group_layout))
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            // Deletion also goes over the network; the test waits until the stub has no tokens
            // left.
            Backend.waitUntil("the deletion") { backend.tokens().isEmpty() }
        } finally {
            backend.stop()
        }
    }

    /** Bound by the main screen, the service passes fixes on as local broadcasts; the one-shot request answers with the first accurate fix only. */
    @Test
    fun boundServiceBroadcastsFixesAndOneShotAnswersOnce() {
        val backend = Backend.start()
        try {
            // Permission is granted before the screen opens, so the bound service starts
            // requesting updates.
            shadowOf(MyApplication.instance).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
            open(Backend.login("alice", "alice123"))
            settle()
            val service = PunchLocationManager.locationService!!
            assertTrue(service.requesting)
            val bound = fix(30f)
            // The location is handed straight to the service's callback. Idling the looper then
            // delivers the local broadcast, and the manager's last known location must be that
            // same object.
            service.updatesCallback!!.onLocationResult(LocationResult.create(listOf(bound)))
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(bound, PunchLocationManager.getLastKnownLocation())

            val lm = MyApplication.instance.getSystemService(LocationManager::class.java)
            // requestLocation blocks until it has an answer, so it runs on its own thread while
            // this one keeps the main looper turning.
            val answer = Executors.newSingleThreadExecutor().submit(Callable { OneShotLocationListener.requestLocation(MyApplication.instance) })
            // Locations sent before the listener registers for GPS would never reach it.
            Backend.waitUntil("the one-shot request") { shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER).isNotEmpty() }
            val rough = fix(80f)
            val first = fix(20f)
            // Locations of 80, 20 and 10 m go out in that order. The answer must be the 20 m one:
            // the rough reading is skipped and nothing after the first accurate one replaces it.
            for (location in listOf(rough, first, fix(10f))) {
                // Each location follows 200 ms of looper time and carries the current
                // elapsed-realtime stamp.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
                location.elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
                shadowOf(lm).simulateLocation(location)
            }
            Backend.waitUntil("the answer") { answer.isDone }
            assertEquals(first, answer.get())
        } finally {
            backend.stop()
        }
    }

    /** Unbound with continuous tracking, the service goes foreground and stores fixes under 100 m as Location rows. */
    @Test
    fun unboundServiceWithContinuousTrackingStoresAccurateFixes() {
        val backend = Backend.start()
        try {
            val controller = open(Backend.login("alice", "alice123"))
            val tracker = PunchLocationManager.locationService!!
            // Both values are set before the unbind below, so the service sees them when the
            // screen lets go.
            GhModelEmployee.is_continuous_tracking_enabled = true
            GhModelEmployee.last_punch_status = "clock_in"
            // Pausing and stopping the screen stands in for the user leaving it; onUnbind is then
            // called directly.
            controller.pause().stop()
            tracker.onUnbind(Intent(MyApplication.instance, GhLocationUpdatesService::class.java))
            assertNotNull(shadowOf(tracker).lastForegroundNotification)
            // the system lists the service as running in the foreground
            shadowOf(MyApplication.instance.getSystemService(ActivityManager::class.java)).setServices(listOf(
                ActivityManager.RunningServiceInfo().apply {
                    service = ComponentName(MyApplication.instance, GhLocationUpdatesService::class.java); foreground = true
                }))
            // A 150 m reading and a 40 m reading arrive; only the 40 m one may end up stored.
            tracker.updatesCallback!!.onLocationResult(LocationResult.create(listOf(fix(150f))))
            tracker.updatesCallback!!.onLocationResult(LocationResult.create(listOf(fix(40f))))
            val dao = AppDataBase.DatabaseProvider.getDatabase(MyApplication.instance)!!.locationDao()
            // DAO calls go through Backend.io because Room refuses the main thread, and the wait
            // covers a write made off the test thread.
            Backend.waitUntil("the stored fix") { Backend.io { dao.findByEmployeeId("1001") }.isNotEmpty() }
            val rows = Backend.io { dao.findByEmployeeId("1001") }
            // Exactly one row holds 40, so the 150 m reading left nothing behind.
            assertEquals(listOf(40f), rows.map { it.accuracy })
            // The tracking notification must be posted under its resource id.
            assertNotNull(shadowOf(MyApplication.instance.getSystemService(NotificationManager::class.java)).getNotification(R.string.tracking_notification_id))
        } finally {
            backend.stop()
        }
    }

    /** Network changes post online and offline events (the main screen goes online); the push broadcast counts a chat message; a time change restarts the status timer. */
    @Test
    fun receiversReactToTheirBroadcasts() {
        val backend = Backend.start()
        try {
            val nav = open(Backend.login("alice", "alice123")).get()
            // The activity-scoped LocationViewModel, the same instance the screen itself holds.
            val model = ViewModelProviders.of(nav).get(LocationViewModel::class.java)
            // A connectivity broadcast must set the model's online value to true once the looper
            // has settled.
            MyApplication.instance.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
            settle()
            assertEquals(true, model.online.value)

            val count = nav.findViewById<View>(R.id.nav_admin_menu_layout).findViewById<TextView>(R.id.message_count)
            // The chat badge reads 2 before the push broadcast and 3 after it, so one chat message
            // adds exactly one.
            assertEquals("2", count.text.toString())
            MyApplication.instance.sendBroadcast(Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("click_action", "chat_room_message"))
            settle()
            assertEquals("3", count.text.toString())

            // The timer is stopped first, so any timer found afterwards was started by the
            // time-change broadcast.
            PunchTimerManager.stopStatusTimer()
            GhModelEmployee.last_punch_status = "clock_in"
            MyApplication.instance.sendBroadcast(Intent(Intent.ACTION_TIME_CHANGED))
            shadowOf(Looper.getMainLooper()).idle()
            // statusTimer is private; reading it reflectively and finding it non-null shows that
            // the timer restarted.
            assertNotNull(PunchTimerManager::class.java.getDeclaredField("statusTimer").apply { isAccessible = true }.get(PunchTimerManager))
        } finally {
            backend.stop()
        }
    }

    /** The process going to the background and the foreground clears and sets the session flag and posts the events. */
    @Test
    fun processLifecycleSetsTheSessionFlagAndPostsEvents() {
        val events = mutableListOf<Any>()
        // Every event posted on the bus is collected, so the last one can be checked after each
        // transition.
        val subscription = EventBus.asObservable().subscribe { events.add(it) }
        // The process lifecycle is a LifecycleRegistry, so the test can drive it with events
        // directly.
        val process = ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry
        // Going stop, start, stop lets each assertion check the state after exactly one
        // transition.
        process.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
        process.handleLifecycleEvent(Lifecycle.Event.ON_START)
        assertTrue(UserSession.sessionActive)
        assertTrue(events.last() is AppForegroundEvent)
        process.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
        assertFalse(UserSession.sessionActive)
        assertTrue(events.last() is AppBackgroundEvent)
        // Disposing ends the collection, so later events in the same process are not added to this
        // list.
        subscription.dispose()
    }
}
