/*
 * Function object that, when invoked, navigates the activity to the team time-off destination.
 */
package com.norvinia.time_and_attendance.activity

import com.norvinia.time_and_attendance.R

class TeamTimeoffNavigation(private val activity: NavigationActivity) : () -> Unit {
    override fun invoke() { activity.navigateTo(R.id.team_timeoff) }
}
