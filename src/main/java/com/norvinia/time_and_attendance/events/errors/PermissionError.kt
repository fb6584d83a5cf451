/*
 * Permission failure event with the PERMISSION code and empty message and data.
 */
package com.norvinia.time_and_attendance.events.errors

class PermissionError : ErrorBase(ErrorCode.PERMISSION, "", "")
