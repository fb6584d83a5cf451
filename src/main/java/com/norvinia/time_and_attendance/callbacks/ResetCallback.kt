/*
 * Declares one no-argument method, showDrawerMenu, that implementers must provide.
 */
package com.norvinia.time_and_attendance.callbacks

interface ResetCallback {
    fun showDrawerMenu()
}
