package com.norvinia.time_and_attendance.callbacks

interface TextChangeCallback {
    /**
     * Receives the page's message, non-null.
     */
    fun gotoModule(message: String)
}
