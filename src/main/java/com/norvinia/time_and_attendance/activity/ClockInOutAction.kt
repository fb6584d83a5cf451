/*
 * Function object that, when invoked, asks the activity to navigate to the clock in/out
 * destination.
 */
package com.norvinia.time_and_attendance.activity

import com.norvinia.time_and_attendance.R

class ClockInOutAction(
    private val activity: NavigationActivity
) : () -> Unit {

    override fun invoke() {
        activity.navigateTo(R.id.clockinout)
    }
}
