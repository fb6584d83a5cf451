package com.norvinia.time_and_attendance.events.errors

/**
 * The number of notifications changed.
 */
class NotificationCountEvent : ErrorBase(ErrorCode.EVENT, "", "")
