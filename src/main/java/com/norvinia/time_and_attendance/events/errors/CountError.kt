package com.norvinia.time_and_attendance.events.errors

/**
 * count is public, may be null, and is kept apart from the empty base message.
 */
class CountError(var count: Int?) : ErrorBase(ErrorCode.COUNT, "", "")
