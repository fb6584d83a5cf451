/*
 * Single-method listener that passes one Int index, with no range set.
 */
package com.norvinia.time_and_attendance.callbacks

interface IndexCallback {
    fun onIndexSelected(index: Int)
}
