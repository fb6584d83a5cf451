/*
 * Timeout event with the TIMEOUT code and empty message and data.
 */
package com.norvinia.time_and_attendance.events.errors

class TimeoutError : ErrorBase(ErrorCode.TIMEOUT, "", "")
