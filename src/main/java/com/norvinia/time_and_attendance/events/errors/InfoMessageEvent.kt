package com.norvinia.time_and_attendance.events.errors

/**
 * Asks the navigation screen to show message as information.
 */
class InfoMessageEvent : ErrorBase(ErrorCode.MESSAGE, "", "")
