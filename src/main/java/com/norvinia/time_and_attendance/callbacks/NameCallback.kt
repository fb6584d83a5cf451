package com.norvinia.time_and_attendance.callbacks

interface NameCallback {
    /**
     * Receives the new name; Kotlin implementations reject null from Java callers.
     */
    fun onNameChanged(name: String)
}
