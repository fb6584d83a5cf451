package com.norvinia.time_and_attendance.events.errors

/**
 * The server no longer accepts the auth token: the user must log in again.
 */
class InvalidAuthTokenEvent : ErrorBase(ErrorCode.UNAUTHORIZED, "", "")
