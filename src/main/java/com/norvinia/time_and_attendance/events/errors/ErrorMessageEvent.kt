package com.norvinia.time_and_attendance.events.errors

/**
 * Asks the navigation screen to show message as an error.
 */
class ErrorMessageEvent : ErrorBase(ErrorCode.MESSAGE, "", "")
