package com.norvinia.time_and_attendance.callbacks

interface TitleCallback {
    /**
     * Receives the new title; Kotlin implementations reject null from Java callers.
     */
    fun onTitleChanged(title: String)
}
