package com.norvinia.time_and_attendance.events.errors

/**
 * Posted on each timer tick while an enforced break runs over its allowed length.
 */
class BreakTimeUpError : ErrorBase(ErrorCode.PUNCH, "", "")

