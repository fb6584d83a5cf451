package com.norvinia.time_and_attendance.events.errors

/**
 * The current screen must be loaded again.
 */
class ReloadContentEvent : ErrorBase(ErrorCode.EVENT, "", "")
