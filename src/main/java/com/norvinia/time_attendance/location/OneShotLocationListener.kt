package com.norvinia.time_attendance.location

import android.location.Location
import android.location.LocationListener
import android.os.Bundle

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
    private const val settleDelayMs: Long = 100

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

    override fun onStatusChanged(str: String, status: Int, bundle: Bundle) { // Ignore
    }

    override fun onProviderEnabled(str: String) { // Ignore
    }

    override fun onProviderDisabled(str: String) { // Ignore
    }

}
