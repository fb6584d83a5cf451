/*
 * Function object that, when invoked, navigates the activity to the timesheet destination.
 */
package com.norvinia.time_and_attendance.activity

import com.norvinia.time_and_attendance.R

class TimesheetNavigation(private val activity: NavigationActivity) : () -> Unit {
    override fun invoke() { activity.navigateTo(R.id.timesheet) }
}
