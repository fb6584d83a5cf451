/*
 * Punch failure event with the PUNCH code and empty message and data.
 */
package com.norvinia.time_and_attendance.events.errors

class PunchError : ErrorBase(ErrorCode.PUNCH, "", "")
