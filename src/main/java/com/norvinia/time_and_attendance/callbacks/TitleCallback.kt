package com.norvinia.time_and_attendance.callbacks

interface TitleCallback {
    /**
     * Receives the link; Kotlin implementations reject null from Java callers.
     */
    fun openExternalLink(link: String)
}
