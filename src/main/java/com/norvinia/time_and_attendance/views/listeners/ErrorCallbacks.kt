package com.norvinia.time_and_attendance.views.listeners

/**
 * Shows a failure message passed in as plain text.
 */
interface ErrorCallbacks {
    
    fun showFailure(message:String)
}
