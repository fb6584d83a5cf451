/*
 * Single-method listener taking any non-null value, in backticks because object is a Kotlin
 * keyword.
 */
package com.norvinia.time_and_attendance.callbacks

interface ObjectCallback {
    fun onObjectSelected(`object`: Any)
}
