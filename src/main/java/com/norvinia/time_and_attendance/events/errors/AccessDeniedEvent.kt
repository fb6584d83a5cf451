package com.norvinia.time_and_attendance.events.errors

/**
 * Posted when the server refuses a punch with the access-denied text.
 */
class AccessDeniedEvent : ErrorBase(ErrorCode.FORBIDDEN, "", "")
