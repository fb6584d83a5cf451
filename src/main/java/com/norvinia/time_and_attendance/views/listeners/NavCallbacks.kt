package com.norvinia.time_and_attendance.views.listeners

/**
 * Answers the code check: the code was verified, a new one was sent, or an error message.
 */
interface NavCallbacks {
    fun onCodeResent()
    fun showCodeError(message:String)
    fun onCodeVerified()
}
