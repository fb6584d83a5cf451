/*
 * Bound service that takes fused location fixes and passes them on. While it runs as a foreground
 * service, main-callback fixes under 100 m accuracy are saved through PunchLocationManager;
 * otherwise fixes go out as local broadcasts carrying the location and a oneshot flag. onCreate
 * builds the callbacks and requests and also starts the service, so it outlives unbinding.
 * onUnbind promotes it to foreground when continuous tracking is on and no configuration change is
 * pending, and binding demotes it again. startLocationUpdates and stopLocationUpdates drive the
 * main callback and the requesting flag, and oneShot governs removal of the secondary callback.
 */
package com.norvinia.time_attendance.location

import android.app.ActivityManager
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.location.Location
import android.os.Binder
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.Looper

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.norvinia.time_and_attendance.R
import com.norvinia.time_and_attendance.data.employee.GhModelEmployee
import com.norvinia.time_and_attendance.notification.NotificationHelper
import com.norvinia.time_and_attendance.punchlocation.PunchLocationManager
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationAvailability
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task

class GhLocationUpdatesService : Service() {

    companion object {
        private val TAG = GhLocationUpdatesService::class.java.simpleName
    }

    private val binder = LocalBinder()
    private var handler: Handler? = null

    var fusedClient: FusedLocationProviderClient? = null

    var updatesCallback: LocationCallback? = null
    var secondaryCallback: LocationCallback? = null

    var foregroundRequest: LocationRequest? = null
    var backgroundRequest: LocationRequest? = null

    /**
     * When true, the next fix on either callback removes the secondary callback and clears this
     * flag.
     */
    var oneShot = false
    /**
     * Set by a configuration change and cleared by bind or rebind, so unbinding during the change
     * doesn't promote the service to foreground.
     */
    private var configChanging = false
    private var notificationManager: NotificationManager? = null

    var requesting = false

    private var lastLocation: Location? = null

    override fun onCreate() {
        fusedClient = LocationServices.getFusedLocationProviderClient(this)
        updatesCallback = object : LocationCallback() {
            override fun onLocationResult(locationResult: LocationResult) {
                super.onLocationResult(locationResult)
                this@GhLocationUpdatesService.onLocationResult(this@GhLocationUpdatesService, locationResult.lastLocation)
            }

            override fun onLocationAvailability(availability: LocationAvailability) {
                onAvailabilityChanged(this@GhLocationUpdatesService, availability)
            }
        }
        secondaryCallback = object : LocationCallback() {
            override fun onLocationResult(locationResult: LocationResult) {
                super.onLocationResult(locationResult)
                onSecondaryLocationResult(this@GhLocationUpdatesService, locationResult.lastLocation)
            }
        }
        // Foreground request: fixes about every 3 s, no faster than 1.5 s apart, and only after
        // moving 150 m.
        foregroundRequest = LocationRequest()
        foregroundRequest!!.setInterval(3000)
        foregroundRequest!!.setFastestInterval(1500)
        foregroundRequest!!.setSmallestDisplacement(150f)
        foregroundRequest!!.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)

        backgroundRequest = LocationRequest()
        // Intervals are in milliseconds, so 300 and 150 ask for far more frequent fixes than the
        // foreground request, with no minimum movement.
        backgroundRequest!!.setInterval(300)
        backgroundRequest!!.setFastestInterval(150)
        backgroundRequest!!.setSmallestDisplacement(0.toFloat())
        backgroundRequest!!.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
        // Seeds lastLocation and broadcasts it once the cached fix arrives. Without permission the
        // SecurityException is swallowed and nothing is seeded.
        try {
            fusedClient!!
                .lastLocation
                .addOnCompleteListener(LastLocationCallback(this@GhLocationUpdatesService))
        } catch (unlikely: SecurityException) {

        }
        val handlerThread = HandlerThread(TAG)
        handlerThread.start()
        handler = Handler(handlerThread.looper)
        notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Being started as well as bound keeps the service alive after the last client unbinds,
        // until stopSelf runs.
        startService(Intent(applicationContext,GhLocationUpdatesService::class.java))
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int{
        // A start intent with the started_from_notification extra stops updates and the service.
        // Any other start, including the one from onCreate, does nothing here.
        val fromNotification = intent?.getBooleanExtra(
            "com.norvinia.time_attendance.started_from_notification",false) == true
        if(fromNotification){
            stopLocationUpdates()
            stopSelf()
        }
        // START_NOT_STICKY: if the process is killed, the service isn't recreated until it is
        // started again.
        return Service.START_NOT_STICKY
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        configChanging = true
    }

    override fun onBind(intent: Intent): IBinder {
        // A bound client means the tracking notification isn't needed, so the foreground state and
        // its notification are dropped.
        stopForeground(true)
        configChanging = false
        return binder
    }

    override fun onRebind(intent: Intent) {
        stopForeground(true)
        configChanging = false
        super.onRebind(intent)
    }

    override fun onUnbind(intent: Intent): Boolean {
        if (!configChanging && GhModelEmployee.isContinuousTracking()) {
            startForeground(R.string.tracking_notification_id, NotificationHelper.buildTrackingNotification())
        }
        // Returning true makes the system call onRebind, rather than onBind, when a client binds
        // again.
        return true
    }

    override fun onDestroy() {
        handler!!.removeCallbacksAndMessages(null)
    }

    inner class LocalBinder : Binder() {
        val service: GhLocationUpdatesService
            get() = this@GhLocationUpdatesService
    }

    fun startLocationUpdates() {
        try {
            // Callbacks run on the calling thread's looper; Looper.myLooper() is null on a thread
            // without one.
            // On such a thread (the refresh timer's) the main looper takes the callbacks.
            fusedClient!!.requestLocationUpdates(foregroundRequest,updatesCallback,Looper.myLooper() ?: Looper.getMainLooper())
            // Set only after the request call returns, so a SecurityException leaves it false.
            requesting = true
        } catch (unlikely: SecurityException) {

        }
    }

    fun stopLocationUpdates() {
        try {
            fusedClient!!.removeLocationUpdates(updatesCallback)
            requesting = false
            // Stopping updates also stops the service, since onCreate started it.
            stopSelf()
        } catch (unlikely: SecurityException) {
        }
    }

    private class LastLocationCallback(private val service: GhLocationUpdatesService) : OnCompleteListener<Location> {
        override fun onComplete(task: Task<Location>) {
            // A null result means no cached fix exists, and the callback then does nothing.
            if (task.isSuccessful && task.result != null) {
                service.lastLocation = task.result
                service.broadcastLastLocation(service.lastLocation!!)
            }
        }
    }

    private fun removeSecondaryUpdates() {
        // The secondary callback is removed, and the flag cleared, only after a one-shot request
        // was flagged.
        if(oneShot) {
            try {
                fusedClient!!.removeLocationUpdates(secondaryCallback)
                oneShot = false
            } catch (unlikely: SecurityException) {

            }
        }
    }

    private fun broadcastLocation(location: Location, oneShot: Boolean){
        // These action and extra names are the ones LocationBroadcastReceiver reads.
        val broadcast = Intent("com.norvinia.time_attendance.broadcast")
        broadcast.putExtra("com.norvinia.time_attendance.location", location)
        broadcast.putExtra("com.norvinia.time_attendance.oneshot", oneShot)
        LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(broadcast)
    }

    private fun broadcastLastLocation(location: Location) = broadcastLocation(location,false)

    private fun onLocationResult(service: GhLocationUpdatesService, location: Location) {
        service.lastLocation = location
        // This runs before the broadcast below, so when oneShot is true it is reset to false first
        // and the broadcast carries oneshot false.
        if(service.oneShot)
            service.removeSecondaryUpdates()
        val running = service.isForegroundRunning(service)
        if(running) {
            // While in foreground, only fixes under 100 m are saved; a 120 m fix is dropped and
            // not broadcast either.
            if (location.accuracy < 100.0f) {
                NotificationHelper.showTrackingNotification()
                PunchLocationManager.saveLocation(location)
            }
        } else{
            // When the service isn't foreground, every fix is broadcast regardless of accuracy.
            service.broadcastLocation(location,service.oneShot)
        }
    }

    private fun onAvailabilityChanged(service: GhLocationUpdatesService, availability: LocationAvailability) {
        // Availability changes go out on the same action, under an availability extra instead of a
        // location.
        val broadcast = Intent("com.norvinia.time_attendance.broadcast")
        broadcast.putExtra("com.norvinia.time_attendance.availability", availability)
        LocalBroadcastManager.getInstance(service.applicationContext).sendBroadcast(broadcast)

        service.isForegroundRunning(service)
    }

    private fun onSecondaryLocationResult(service: GhLocationUpdatesService, location: Location) {
        service.lastLocation = location
        // Unlike the main callback, this broadcasts the flag before removeSecondaryUpdates clears
        // it, so a one-shot fix arrives with oneshot true.
        service.broadcastLocation(location,service.oneShot)
        service.removeSecondaryUpdates()
    }

    // True when this service is currently running as a foreground service.
    private fun isForegroundRunning(context: Context): Boolean{
        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        for (service in manager.getRunningServices(Integer.MAX_VALUE)) {
            // The match uses this object's class name, not the context argument, against each
            // running service.
            if (javaClass.name == service.service.className) {
                if (service.foreground) {
                    return true
                }
            }
        }
        return false
    }
}
