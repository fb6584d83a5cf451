package com.norvinia.time_and_attendance.views.listeners

/**
 * Shows a message passed in as plain text: the reset-link notice or the server's failure detail.
 */
interface ErrorCallbacks {
    
    fun showResult(message:String)
}
