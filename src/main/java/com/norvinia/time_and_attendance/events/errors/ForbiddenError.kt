/*
 * Forbidden event with the FORBIDDEN code and empty message and data.
 */
package com.norvinia.time_and_attendance.events.errors

class ForbiddenError : ErrorBase(ErrorCode.FORBIDDEN, "", "")
