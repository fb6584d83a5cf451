package com.norvinia.time_and_attendance.events.errors

/**
 * The current screen must be refreshed.
 */
class RefreshContentEvent : ErrorBase(ErrorCode.EVENT, "", "")
