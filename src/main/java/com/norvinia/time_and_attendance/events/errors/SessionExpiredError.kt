/*
 * Session-expired event with the SESSION_EXPIRED code and empty message and data.
 */
package com.norvinia.time_and_attendance.events.errors

class SessionExpiredError : ErrorBase(ErrorCode.SESSION_EXPIRED, "", "")
