/*
 * Declares the confirm event under code MESSAGE, reachable under two names.
 */
package com.norvinia.time_and_attendance.events.errors

/**
 * A web page called confirm(); message holds its text.
 */
class JsConfirmError : ErrorBase(ErrorCode.MESSAGE, "", "")

typealias JsConfirmEvent = JsConfirmError
