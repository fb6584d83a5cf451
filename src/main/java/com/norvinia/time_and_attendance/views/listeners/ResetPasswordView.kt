package com.norvinia.time_and_attendance.views.listeners

/**
 * Shows a failure message passed in as plain text.
 */
interface ResetPasswordView {
    
    fun showFailure(message:String)
}
