package com.norvinia.time_and_attendance.callbacks

interface BooleanCallback {
    /**
     * Receives the new enabled state; Java callers cannot pass null here.
     */
    fun onEnabledChanged(enabled: Boolean)
}
