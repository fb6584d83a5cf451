/*
 * Starts the punch status timer on each broadcast it receives, but only when the employee's last
 * punch status is set and is anything other than clock_out; a null status or a clock-out leaves
 * the timer alone.
 */
package com.norvinia.time_and_attendance.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.norvinia.time_and_attendance.application.MyApplication
import com.norvinia.time_and_attendance.data.employee.GhModelEmployee
import com.norvinia.time_attendance.timer.PunchTimerManager

class SystemTimeChangeReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        MyApplication.instance.apply {
            if (GhModelEmployee.last_punch_status != null && GhModelEmployee.last_punch_status != "clock_out") {
                PunchTimerManager.startStatusTimer()
            }
        }
    }
}
