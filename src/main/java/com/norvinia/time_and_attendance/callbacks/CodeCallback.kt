package com.norvinia.time_and_attendance.callbacks

interface CodeCallback {
    /**
     * Receives the page's message; Kotlin implementations reject null from Java callers.
     */
    fun showTeamSchedule(message: String)
}
