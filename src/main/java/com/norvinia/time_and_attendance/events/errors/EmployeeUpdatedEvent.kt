package com.norvinia.time_and_attendance.events.errors

/**
 * Posted after the employee record was fetched and stored again.
 */
class EmployeeUpdatedEvent : ErrorBase(ErrorCode.EVENT, "", "")
