package com.norvinia.time_and_attendance.events.errors

/**
 * Posted when the start time of the next shift passed without a clock-in.
 */
class ShiftStartPassedError : ErrorBase(ErrorCode.SCHEDULE, "", "")
