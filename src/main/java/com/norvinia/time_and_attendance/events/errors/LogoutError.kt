/*
 * Logout failure event with the LOGOUT code and empty message and data.
 */
package com.norvinia.time_and_attendance.events.errors

class LogoutError : ErrorBase(ErrorCode.LOGOUT, "", "")
