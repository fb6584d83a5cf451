package com.norvinia.time_and_attendance.events.errors

/**
 * The stored punch list changed.
 */
class PunchListUpdateEvent : ErrorBase(ErrorCode.EVENT, "", "")
