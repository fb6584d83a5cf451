/*
 * Click listeners that ignore repeat clicks within a time window, with a 1000 ms default, so that
 * a quick double tap runs the action once.
 */
package com.norvinia.time_attendance.util

import android.os.SystemClock
import android.view.View

fun View.setOnSafeClickListener(onSafeClick: () -> Unit) {
    setOnSafeClickListener(1000, onSafeClick)
}

fun View.setOnSafeClickListener(delaySafeClick: Long, action: () -> Unit) {
    setOnClickListener(object : View.OnClickListener {
        // Each listener holds its own timestamp, and starting at zero lets the first click
        // through.
        private var lastClickTime: Long = 0
        override fun onClick(v: View) {
            if (SystemClock.elapsedRealtime() - lastClickTime < delaySafeClick) return
            action()
            // The time is stamped after action returns. With 1000 ms, a click at 5000 ms that
            // finishes at 5200 ms blocks clicks until 6200 ms.
            lastClickTime = SystemClock.elapsedRealtime()
        }
    })
}
