package com.norvinia.time_and_attendance.events.errors

/**
 * Asks for the periodic sync to be scheduled.
 */
class ScheduleSyncEvent : ErrorBase(ErrorCode.SYNC, "", "")
