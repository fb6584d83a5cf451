package com.norvinia.time_and_attendance.callbacks

interface CodeCallback {
    /**
     * Receives the new code; Kotlin implementations reject null from Java callers.
     */
    fun onCodeChanged(code: String)
}
