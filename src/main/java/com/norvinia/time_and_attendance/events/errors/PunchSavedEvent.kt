package com.norvinia.time_and_attendance.events.errors

/**
 * A punch was stored on the device.
 */
class PunchSavedEvent : ErrorBase(ErrorCode.PUNCH, "", "")
