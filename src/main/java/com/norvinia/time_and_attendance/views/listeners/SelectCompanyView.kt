package com.norvinia.time_and_attendance.views.listeners

/**
 * Receives a result message, then a signal that the work finished.
 */
interface SelectCompanyView {
    fun onResultMessage(message:String)
    fun onResultDone()
}
