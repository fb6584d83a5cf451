package com.norvinia.time_and_attendance.callbacks

interface TextChangeCallback {
    /**
     * Receives the whole current text, non-null, rather than just the change.
     */
    fun onTextChanged(text: String)
}
