/*
 * Conflict event with the CONFLICT code and empty message and data.
 */
package com.norvinia.time_and_attendance.events.errors

class ConflictError : ErrorBase(ErrorCode.CONFLICT, "", "")
