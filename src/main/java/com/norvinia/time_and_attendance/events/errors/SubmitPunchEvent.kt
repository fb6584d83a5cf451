package com.norvinia.time_and_attendance.events.errors

/**
 * Asks the punch manager to submit a punch of the current punch type.
 */
open class SubmitPunchEvent : ErrorBase(ErrorCode.PUNCH, "", "")

