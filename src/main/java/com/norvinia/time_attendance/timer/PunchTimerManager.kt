package com.norvinia.time_attendance.timer

import android.os.CountDownTimer
import android.os.SystemClock
import com.norvinia.time_and_attendance.R
import com.norvinia.time_and_attendance.application.MyApplication
import com.norvinia.time_and_attendance.data.employee.GhModelEmployee
import com.norvinia.time_and_attendance.data.session.UserSession
import com.norvinia.time_and_attendance.events.EventBus
import com.norvinia.time_and_attendance.events.errors.BreakTimeUpError
import com.norvinia.time_and_attendance.events.errors.LogoutTimeoutError
import com.norvinia.time_and_attendance.events.errors.MessageError
import com.norvinia.time_and_attendance.events.errors.ShiftStartPassedError
import com.norvinia.time_and_attendance.notification.NotificationHelper
import com.norvinia.time_and_attendance.util.AppUtils
import java.util.Timer
import java.util.TimerTask

/**
 * Holds three independent timers; the status and shift tasks run on java.util.Timer background
 * threads and share GhModelEmployee state with the rest of the app.
 */
object PunchTimerManager {
    // -------------------------------
    // Status Timer
    // -------------------------------
    private var statusTimer: Timer? = null
    private lateinit var statusTask: StatusTickTask
    /**
     * Holds [hours, minutes, seconds] from the last status tick; stays empty until the first tick
     * runs.
     */
    private var segments: List<Int>? = emptyList()

    // Value of AppUtils.toMinutes(segments) at the last tracking notification update
    private var notifiedMinutes: Long = 0
    @JvmStatic
    fun startStatusTimer() {
        // Stopping first keeps at most one status Timer ticking when start is called repeatedly.
        stopStatusTimer()
        statusTimer = Timer()
        statusTask = StatusTickTask()
        // First run is immediate, then once per second.
        statusTimer?.schedule(statusTask, 0L, 1000L)
    }
    @JvmStatic
    fun stopStatusTimer() {
        // A cancelled Timer cannot be scheduled again, so the field is cleared and start builds a
        // new one.
        statusTimer?.cancel()
        statusTimer?.purge()
        statusTimer = null
    }

    /**
     * The task that fires every second to:
     * - Recompute the elapsed time
     * - Check the enforced break duration
     * - Update the tracking notification if continuous tracking is on & no session active
     */
    class StatusTickTask : TimerTask() {
        override fun run() {

            val lastPunchTime = GhModelEmployee.last_punch_elapsed_time ?: 0L

            // Seconds since boot; not moved by wall-clock changes, so last_punch_elapsed_time must
            // use the same scale.
            val nowSec = (SystemClock.elapsedRealtime() / 1000).toInt().toLong()
            // fall back to 0 elapsed when the stored time lies ahead of the clock (e.g. after a
            // reboot)
            val segmentStart = if (nowSec < lastPunchTime) {
                nowSec
            } else {
                lastPunchTime
            }

            // update "segments" so they can be read through getSegmentList()
            segments = computeElapsedHms(segmentStart)

            // If break is "enforced" and we are on a break, check whether the break duration has run out
            if (GhModelEmployee.isCurrentBreakEnforced() &&
                GhModelEmployee.last_punch_status == "break"
            ) {
                // Break deadline in boot seconds: a 15-minute break started at 1000 s ends at 1900
                // s.
                val maxTimeInSeconds = (GhModelEmployee.getCurrentBreakDuration() * 60) +
                        (GhModelEmployee.last_punch_elapsed_time ?: 0L)
                val nowSec = (SystemClock.elapsedRealtime() / 1000).toInt()
                // Strictly greater, and checked on every tick, so the event is posted again each
                // second while the break stays over time.
                if (nowSec > maxTimeInSeconds) {
                    GhModelEmployee.breakTimeup = true
                    EventBus.post(BreakTimeUpError())
                }
            }

            // If continuous tracking is on and no session is active,
            // update the tracking notification
            if (GhModelEmployee.isContinuousTracking()
                && !UserSession.sessionActive
            ) {
                val currentMinutes = AppUtils.toMinutes(segments ?: emptyList())
                // Refreshes the notification only when the whole-minute total changes, not every
                // second; a new segment starts again from 0.
                if (currentMinutes != notifiedMinutes) {
                    // convert to minutes
                    val minutes = AppUtils.toMinutes(segments ?: emptyList())
                    notifiedMinutes = minutes
                    NotificationHelper.showTrackingNotification()
                }
            }
        }
    }

    // -------------------------------
    // Logout Countdown (5 min)
    // -------------------------------
    private var logoutCountdown: CountDownTimer? = null

    fun startLogoutCountdown() {
        // A new call restarts the full five minutes.
        cancelLogoutCountdown()
        // Start a 5-min timer; when it finishes, post an error
        logoutCountdown = object : CountDownTimer(5 * 60 * 1000L, 1000L) {
            override fun onTick(millisUntilFinished: Long) {
            }

            override fun onFinish() {
                EventBus.post(LogoutTimeoutError())
            }
        }
        logoutCountdown?.start()
    }

    @JvmStatic
    private fun cancelLogoutCountdown() {
        logoutCountdown?.cancel()
        logoutCountdown = null
    }

    // -------------------------------
    // Shift Start Timer
    // -------------------------------
    private var shiftStartTimer: Timer? = null
    private lateinit var shiftStartTaskInstance: ShiftStartTask

    /**
     * Start/reset the shift start timer.
     * Cancels any old one first, then schedules a new TimerTask that
     * posts an event while current time > nearestShiftClockInStartTime.
     */
    @JvmStatic
    fun startShiftStartTimer() {
        stopShiftStartTimer()
        shiftStartTimer = Timer()
        shiftStartTaskInstance = ShiftStartTask()
        // schedule to check every second
        shiftStartTimer?.schedule(shiftStartTaskInstance, 0, 1000)
    }

    /**
     * Cancels the current shift start timer (if any).
     */
    @JvmStatic
    fun stopShiftStartTimer() {
        shiftStartTimer?.cancel()
        shiftStartTimer?.purge()
        shiftStartTimer = null
    }

    @JvmStatic
    fun isShiftStartTimerRunning(): Boolean {
        return shiftStartTimer != null
    }

    class ShiftStartTask : TimerTask() {
        override fun run() {
            // Wall-clock epoch milliseconds, unlike the status timer, so device clock changes
            // shift this check.
            val currentTimeMillis = System.currentTimeMillis()
            if (currentTimeMillis > GhModelEmployee.getNearestShiftClockInStartTime()) {
                EventBus.post(ShiftStartPassedError())
            }
        }
    }

    @JvmStatic
    fun computeElapsedHms(startSeconds: Long?): MutableList<Int> {
        val nowSec = (SystemClock.elapsedRealtime() / 1000).toInt().toLong()
        val totalSec = nowSec - startSeconds!!
        // Either a work segment or a break segment over its limit triggers an automatic clock-out,
        // but only while AppUtils.isMaxTimeExceeded is false.
        if (!AppUtils.isMaxTimeExceeded() &&
            (GhModelEmployee.isCheckExceedWorkStaus() &&
                GhModelEmployee.isWorkStatus() &&
                totalSec >= GhModelEmployee.getMaxWorkSegment() ||
                GhModelEmployee.isCheckExceedBreakStaus() &&
                GhModelEmployee.isBreakStatus() &&
                totalSec >= GhModelEmployee.getMaxBreakSegment())
        ) {
            // Read before the status is reset, so the message names the segment that ran over.
            val status = if (GhModelEmployee.isWorkStatus())
                MyApplication.instance.getString(R.string.work_status_text)
            else
                MyApplication.instance.getString(R.string.break_status_text)
            //  set to "clock_out"
            GhModelEmployee.last_punch_status = "clock_out"
            GhModelEmployee.last_punch_time = System.currentTimeMillis() / 1000
            GhModelEmployee.last_punch_elapsed_time = 0L
            // When reached from StatusTickTask, this cancels the running Timer; the current run
            // still finishes.
            PunchTimerManager.stopStatusTimer()
            EventBus.post(MessageError(status))
        }
        // Convert to hours, minutes, seconds
        val hours = (totalSec / 3600.0).toInt()
        val secondsPastHours = totalSec - (hours * 3600)
        val minutes = (secondsPastHours / 60.0).toInt()
        val seconds = (secondsPastHours - minutes * 60).toInt()
        return mutableListOf(hours, minutes, seconds)
    }
    @JvmStatic
    fun getSegmentList(): List<Int>? {
        return segments
    }
}
