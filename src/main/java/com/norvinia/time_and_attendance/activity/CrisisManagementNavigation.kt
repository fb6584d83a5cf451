/*
 * Function object that, when invoked, navigates the activity to the crisis management destination.
 */
package com.norvinia.time_and_attendance.activity

import com.norvinia.time_and_attendance.R

class CrisisManagementNavigation(private val activity: NavigationActivity) : () -> Unit {
    override fun invoke() { activity.navigateTo(R.id.crisisManagement) }
}
