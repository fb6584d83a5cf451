package com.norvinia.time_and_attendance.callbacks

/**
 * toggled is the new state for value, not the previous one.
 */
interface StringBooleanCallback {
    fun onStringToggled(value: String, toggled: Boolean)
}
