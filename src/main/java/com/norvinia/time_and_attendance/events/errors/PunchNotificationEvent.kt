package com.norvinia.time_and_attendance.events.errors

/**
 * A punch reminder is due.
 */
class PunchNotificationEvent : ErrorBase(ErrorCode.PUNCH, "", "")
