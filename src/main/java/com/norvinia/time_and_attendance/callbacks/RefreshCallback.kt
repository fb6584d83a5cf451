/*
 * Declares one no-argument method, onEnterKey, that implementers must provide.
 */
package com.norvinia.time_and_attendance.callbacks

interface RefreshCallback {
    fun onEnterKey()
}
