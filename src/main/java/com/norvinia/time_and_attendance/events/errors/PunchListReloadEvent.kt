package com.norvinia.time_and_attendance.events.errors

/**
 * The stored punch list must be read again.
 */
class PunchListReloadEvent : ErrorBase(ErrorCode.EVENT, "", "")
