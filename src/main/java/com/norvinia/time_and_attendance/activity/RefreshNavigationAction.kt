/*
 * Function object that, when invoked, logs the user out through the activity's logout method.
 */
package com.norvinia.time_and_attendance.activity

class RefreshNavigationAction(
    private val activity: NavigationActivity
) : () -> Unit {

    override fun invoke() {
        activity.logout()
    }
}
