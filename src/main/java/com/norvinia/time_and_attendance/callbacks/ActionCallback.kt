/*
 * Declares one no-argument callback method, backToSignIn, for implementers.
 */
package com.norvinia.time_and_attendance.callbacks

interface ActionCallback {
    fun backToSignIn()
}
