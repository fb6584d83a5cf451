package com.norvinia.time_and_attendance.events.errors

/**
 * count is private with no accessor, so it cannot be read from outside this class.
 */
class CodedCountError(private var count: Int?) : ErrorBase(ErrorCode.CODED_COUNT, "", "")
