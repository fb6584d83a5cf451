/*
 * Schedule failure event with the SCHEDULE code and empty message and data.
 */
package com.norvinia.time_and_attendance.events.errors

class ScheduleError : ErrorBase(ErrorCode.SCHEDULE, "", "")
