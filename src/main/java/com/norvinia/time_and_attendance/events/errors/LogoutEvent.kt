package com.norvinia.time_and_attendance.events.errors

/**
 * Asks the navigation screen to log out at once.
 */
class LogoutEvent : ErrorBase(ErrorCode.LOGOUT, "", "")
