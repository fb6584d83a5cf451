/*
 * Wraps a Kotlin lambda as an OnGlobalLayoutListener, invoking it on every global layout pass.
 */
package com.norvinia.time_attendance.layout

import android.view.ViewTreeObserver

class GlobalLayoutAdapter(
    private val callback: () -> Unit,
) : ViewTreeObserver.OnGlobalLayoutListener {
    override fun onGlobalLayout() {
        callback()
    }
}
