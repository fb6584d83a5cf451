package com.norvinia.time_and_attendance.events.errors

/**
 * requestId is private with no accessor, so it cannot be read from outside this class.
 */
class CodedCountError(private var requestId: Int?) : ErrorBase(ErrorCode.CODED_COUNT, "", "")
