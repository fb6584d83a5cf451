package com.norvinia.time_and_attendance.activity

import com.norvinia.time_and_attendance.AppResources

class TeamTimeoffNavigation(private val activity: NavigationActivity) : () -> Unit {
    /**
     * Menu callback that opens team time off through navigateTo.
     */
    override fun invoke() { activity.navigateTo(AppResources.IdRes.team_timeoff) }
}
