package com.norvinia.time_and_attendance.views.listeners

/**
 * Starts and stops a timer that the implementer owns.
 */
interface TimerCallbacks {
    fun startTimer()
    fun stopTimer()
}
