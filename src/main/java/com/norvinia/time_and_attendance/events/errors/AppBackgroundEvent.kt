package com.norvinia.time_and_attendance.events.errors

/**
 * Posted when the whole app moves to the background.
 */
class AppBackgroundEvent : ErrorBase(ErrorCode.EVENT, "", "")
