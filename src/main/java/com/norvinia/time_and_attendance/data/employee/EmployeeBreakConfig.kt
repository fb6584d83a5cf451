/*
 * Links a break id to an integer setting for enforcing its duration.
 */
package com.norvinia.time_and_attendance.data.employee

data class EmployeeBreakConfig(
    var enforce_break_duration:Int,
    var break_id:String,
)
