package com.norvinia.time_and_attendance.events.errors

/**
 * The profile photo was saved on the server.
 */
class ProfileImageUpdatedEvent : ErrorBase(ErrorCode.EVENT, "", "")
