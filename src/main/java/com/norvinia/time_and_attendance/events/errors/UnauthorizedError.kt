/*
 * Unauthorized event with the UNAUTHORIZED code and empty message and data.
 */
package com.norvinia.time_and_attendance.events.errors

class UnauthorizedError : ErrorBase(ErrorCode.UNAUTHORIZED, "", "")
