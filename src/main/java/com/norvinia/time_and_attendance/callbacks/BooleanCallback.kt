package com.norvinia.time_and_attendance.callbacks

interface BooleanCallback {
    /**
     * Told after each page load whether that load hit an error; Java callers cannot pass null here.
     */
    fun onPageLoaded(errored: Boolean)
}
