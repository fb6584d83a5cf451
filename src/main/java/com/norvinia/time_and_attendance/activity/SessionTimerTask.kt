/*
 * Runs on the scheduling Timer's own thread and calls confirmLogout with force set to true.
 */
package com.norvinia.time_and_attendance.activity

import java.util.TimerTask

class SessionTimerTask(
    private val activity: NavigationActivity
) : TimerTask() {

    override fun run() {
        activity.confirmLogout(force = true)
    }
}
