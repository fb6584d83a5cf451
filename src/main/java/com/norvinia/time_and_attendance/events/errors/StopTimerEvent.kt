package com.norvinia.time_and_attendance.events.errors

/**
 * Asks for the shift-start timer to stop.
 */
class StopTimerEvent : ErrorBase(ErrorCode.EVENT, "", "")
