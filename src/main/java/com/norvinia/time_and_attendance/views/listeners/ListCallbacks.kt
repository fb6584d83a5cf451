package com.norvinia.time_and_attendance.views.listeners

/**
 * Opens the screen that follows a portal login, or shows the portal login error.
 */
interface ListCallbacks {
    fun openNavigation()
    fun openSelectCompany()
    fun showLoginError()
}
