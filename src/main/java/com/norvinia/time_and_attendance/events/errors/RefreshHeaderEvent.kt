package com.norvinia.time_and_attendance.events.errors

/**
 * The navigation header must be redrawn.
 */
class RefreshHeaderEvent : ErrorBase(ErrorCode.EVENT, "", "")
