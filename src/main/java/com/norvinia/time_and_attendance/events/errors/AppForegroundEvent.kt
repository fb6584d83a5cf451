package com.norvinia.time_and_attendance.events.errors

/**
 * Posted when the whole app comes back to the foreground.
 */
class AppForegroundEvent : ErrorBase(ErrorCode.EVENT, "", "")
