package com.norvinia.time_and_attendance.events.errors

/**
 * The employee's punch status changed.
 */
class PunchStatusUpdateEvent : ErrorBase(ErrorCode.PUNCH, "", "")
