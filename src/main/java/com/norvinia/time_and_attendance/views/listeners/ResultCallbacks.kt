package com.norvinia.time_and_attendance.views.listeners

/**
 * Shows an error message, or opens the navigation screen once the selected company is logged in.
 */
interface ResultCallbacks {
    fun showError(message:String)
    fun openNavigation()
}
