/*
 * Pairs a break's id with its type as a plain value holder.
 */
package com.norvinia.time_and_attendance.data.employee

data class EmployeeBreak(
    var break_id:String,
    var break_type:String
)
