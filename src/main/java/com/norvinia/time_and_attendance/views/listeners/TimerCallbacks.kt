package com.norvinia.time_and_attendance.views.listeners

/**
 * Opens the login screen or, for a signed-in user, the navigation screen.
 */
interface TimerCallbacks {
    fun openLogin()
    fun openNavigation()
}
