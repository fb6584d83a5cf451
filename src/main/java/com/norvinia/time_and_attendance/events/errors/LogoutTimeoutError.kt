package com.norvinia.time_and_attendance.events.errors

/**
 * Posted when the session ran out of time and the user is logged out.
 */
class LogoutTimeoutError : ErrorBase(ErrorCode.SESSION_EXPIRED, "", "")
