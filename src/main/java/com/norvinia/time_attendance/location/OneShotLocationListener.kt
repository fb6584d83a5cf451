package com.norvinia.time_attendance.location

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Looper

import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.Condition
import java.util.concurrent.locks.ReentrantLock

/**
 * A thread waiting on fixFound is woken under the lock once an accurate fix arrives.
 */
object OneShotLocationListener:
    LocationListener {
    private const val maxWaitMs: Int = 10000
    private val lock = ReentrantLock()
    private val fixFound: Condition = lock.newCondition()
    private var lastFix:Location? = null
    private const val timeoutMs: Long = 4000

    private var accuracyThreshold = 50
    private const val minTimeMs: Long = 100

    /**
     * Asks the GPS provider for fixes and blocks the calling thread until the first one more
     * accurate than 50 m arrives, waking every timeoutMs and giving up after maxWaitMs; returns
     * null then. Fixes are delivered on the main looper, so it must not be called from the main
     * thread. Without location permission it throws SecurityException.
     */
    @SuppressLint("MissingPermission")
    fun requestLocation(context: Context): Location? {
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        lock.lock()
        try {
            lastFix = null
            manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, minTimeMs, 0f, this, Looper.getMainLooper())
            var waited = 0L
            while (lastFix == null && waited < maxWaitMs) {
                fixFound.await(timeoutMs, TimeUnit.MILLISECONDS)
                waited += timeoutMs
            }
        } finally {
            lock.unlock()
            manager.removeUpdates(this)
        }
        return lastFix
    }

    override fun onLocationChanged(location: Location) {
        // Keeps only the first fix more accurate than 50 m; once lastFix is set, later fixes are
        // ignored.
        if (lastFix == null && location.accuracy < accuracyThreshold) {
            lock.lock()
            try {
                lastFix = location
                // Wake the thread waiting for a fix.
                fixFound.signal()
            } finally {
                lock.unlock()
            }
        }
    }

    override fun onStatusChanged(provider: String, status: Int, extras: Bundle) { // Ignore
    }

    override fun onProviderEnabled(provider: String) { // Ignore
    }

    override fun onProviderDisabled(provider: String) { // Ignore
    }

}
