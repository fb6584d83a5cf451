package com.norvinia.time_and_attendance.views.listeners

/**
 * Lets the login screen show an error or open the screen that follows the login.
 */
interface AuthCallbacks {
    fun openSelectCompany()
    fun openVerificationCode()
    fun showError(message:String)
    fun onLoggedIn()
}
