package com.norvinia.time_and_attendance.events.errors

/**
 * The sync state changed.
 */
class SyncStateEvent : ErrorBase(ErrorCode.SYNC, "", "")
