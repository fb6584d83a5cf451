package com.norvinia.time_and_attendance.events.errors

/**
 * A new profile photo was captured.
 */
class ProfileImageChangedEvent : ErrorBase(ErrorCode.EVENT, "", "")
