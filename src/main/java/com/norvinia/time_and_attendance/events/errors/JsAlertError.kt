/*
 * Declares the alert event under code MESSAGE, reachable under two names.
 */
package com.norvinia.time_and_attendance.events.errors

/**
 * A web page called alert(); message holds its text.
 */
class JsAlertError : ErrorBase(ErrorCode.MESSAGE, "", "")

typealias JsAlertEvent = JsAlertError
