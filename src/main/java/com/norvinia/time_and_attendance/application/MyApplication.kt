/*
 * Process-wide setup. Construction publishes the instance through the companion. onCreate
 * initializes the network, notification, location and analytics helpers, then Firebase, then
 * registers a process lifecycle observer, and then runs a one-time file cleanup. The fields start
 * out pointing at shared singleton objects, so every holder sees the same state.
 */
package com.norvinia.time_and_attendance.application

import android.app.Application
import android.content.Context
import androidx.lifecycle.ProcessLifecycleOwner
import com.norvinia.time_and_attendance.data.punch.PunchManager
import com.norvinia.time_and_attendance.events.EventBus
import com.norvinia.time_and_attendance.network.CacheStore
import com.norvinia.time_and_attendance.network.NetworkUtils
import com.norvinia.time_and_attendance.network.ServerApi
import com.norvinia.time_and_attendance.network.SyncScheduler
import com.norvinia.time_and_attendance.notification.NotificationHelper
import com.norvinia.time_and_attendance.punchlocation.AnalyticsTracker
import com.norvinia.time_and_attendance.punchlocation.PunchLocationManager
import com.norvinia.time_attendance.listeners.GhApplicationLifeCycleListener
import com.norvinia.time_attendance.location.OneShotLocationListener
import com.norvinia.time_attendance.timer.PunchTimerManager
import com.google.firebase.FirebaseApp
import java.io.File

class MyApplication : Application() {

    // Application wide instances

    // Singleton instances of various managers
    val serverApi = ServerApi
    val eventBus = EventBus
    var punchManager: PunchManager = PunchManager
    val networkUtils = NetworkUtils
    var syncScheduler = SyncScheduler
    var notificationHelper: NotificationHelper = NotificationHelper
    var punchLocationManager: PunchLocationManager = PunchLocationManager
    var punchTimerManager: PunchTimerManager = PunchTimerManager

    private val oneShotLocationListener = OneShotLocationListener
    val cacheStore = CacheStore
    private val analyticsTracker = AnalyticsTracker

    /**
     * Runs at construction, before onCreate, so instance is already set when any helper
     * initializes.
     */
    init {
        instance = this
    }

    override fun onCreate() {
        super.onCreate()

        val context: Context = this

        // Initialize auxiliary objects
        ServerApi.initServices()
        NetworkUtils.init()
        NotificationHelper.createNotificationChannels()
        PunchLocationManager.initialize(context)
        AnalyticsTracker.initialize(context)

        // Trigger Firebase initialization
        FirebaseApp.initializeApp(context)

        // Observes the lifecycle of the whole process rather than of one activity.
        val lifecycleObserver = GhApplicationLifeCycleListener()
        val processLifecycleOwner = ProcessLifecycleOwner.get()
        processLifecycleOwner.lifecycle.addObserver(lifecycleObserver)

        // Workaround for google_bug_154855417: delete ZoomTables.data once
        try {
            // The "fixed" flag makes the delete run only once. A missing file just makes delete
            // return false, and the flag is still written. Any exception is swallowed, and if it
            // is thrown before apply, the attempt repeats on the next launch.
            val prefs = getSharedPreferences("google_bug_154855417", Context.MODE_PRIVATE)
            if (!prefs.contains("fixed")) {
                val corruptedZoomTables = File(filesDir, "ZoomTables.data")
                corruptedZoomTables.delete()
                prefs.edit().putBoolean("fixed", true).apply()
            }
        } catch (ex: Exception) {
        }


    }


    companion object {
        /**
         * Reading this before the constructor runs throws UninitializedPropertyAccessException.
         * The getter is synchronized, and only this class can set the value.
         */
        lateinit var instance: MyApplication
            @Synchronized get
            private set
    }
}
