package com.norvinia.time_and_attendance.callbacks

interface NameCallback {
    /**
     * Receives the page's message; Kotlin implementations reject null from Java callers.
     */
    fun onPageShown(message: String)
}
