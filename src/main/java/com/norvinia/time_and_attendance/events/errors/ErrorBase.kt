/*
 * Error event base: code is private with no accessor, while message and data stay mutable.
 */
package com.norvinia.time_and_attendance.events.errors

open class ErrorBase(private var code: Int, var message: String?, var data: Any?) {}
