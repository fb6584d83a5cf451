package com.norvinia.time_and_attendance.events.errors

/**
 * requestId is public, may be null, and is kept apart from the empty base message.
 */
class CountError(var requestId: Int?) : ErrorBase(ErrorCode.COUNT, "", "")
