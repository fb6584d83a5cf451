/*
 * Single-method listener that hands implementers one non-null String through setAuthData.
 */
package com.norvinia.time_and_attendance.callbacks

interface StringCallback {
    fun setAuthData(authData: String)
}
