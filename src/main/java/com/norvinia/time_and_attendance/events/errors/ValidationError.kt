/*
 * Validation failure event with the VALIDATION code and empty message and data.
 */
package com.norvinia.time_and_attendance.events.errors

class ValidationError : ErrorBase(ErrorCode.VALIDATION, "", "")
