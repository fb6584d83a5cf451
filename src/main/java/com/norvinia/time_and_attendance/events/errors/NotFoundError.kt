/*
 * Not-found event with the NOT_FOUND code and empty message and data.
 */
package com.norvinia.time_and_attendance.events.errors

class NotFoundError : ErrorBase(ErrorCode.NOT_FOUND, "", "")
