package com.norvinia.time_and_attendance.bus.event

import com.norvinia.time_and_attendance.events.errors.SubmitPunchEvent

/**
 * Posted on the event bus when the employee is clocked out automatically: PunchManager submits
 * the clock-out punch it prepared (a SubmitPunchEvent of the current punch type).
 */
class ClockedOutEvent : SubmitPunchEvent()
