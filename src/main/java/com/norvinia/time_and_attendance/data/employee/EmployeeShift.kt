/*
 * Holds one published shift's name and start and end times, plus the times of the shifts before
 * and after it.
 */
package com.norvinia.time_and_attendance.data.employee

data class EmployeeShift (
    var published_shift_id: String,
    var shift_name: String,
    var start_timestamp: Long,
    var end_timestamp: Long,
    var last_shift_start_timestamp: Long,
    var last_shift_end_timestamp: Long,
    var next_shift_expanded_start_timestamp: Long,
    var next_shift_start_timestamp: Long,
    var next_shift_end_timestamp: Long
)
