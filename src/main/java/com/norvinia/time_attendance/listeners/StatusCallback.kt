/*
 * Declares a single callback that reports whether an operation succeeded, with a message.
 */
package com.norvinia.time_attendance.listeners

interface StatusCallback {
    fun onResult(success: Boolean, message: String)
}
