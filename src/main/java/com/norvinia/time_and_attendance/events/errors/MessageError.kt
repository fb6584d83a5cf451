/*
 * MESSAGE-coded event that carries the caller's text as its message, with data set to an empty
 * string.
 */
package com.norvinia.time_and_attendance.events.errors

class MessageError(message: String) : ErrorBase(ErrorCode.MESSAGE, message, "")
