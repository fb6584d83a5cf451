/*
 * Holds a job entry with a parent reference, a visibility flag and its list of group strings.
 */
package com.norvinia.time_and_attendance.data.employee

data class EmployeeGroupJob(
    var id:String,
    var parent:String,
    var job:String,
    var visible:Boolean,
    var groups:MutableList<String>
)
