package com.norvinia.time_and_attendance.callbacks

/**
 * decrement is true when count is to be taken off the unread count, false when added.
 */
interface StringBooleanCallback {
    fun chatMessageCount(count: String, decrement: Boolean)
}
