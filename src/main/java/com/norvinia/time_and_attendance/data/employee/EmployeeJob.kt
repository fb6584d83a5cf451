/*
 * Describes a job tree in which each job holds an id, a name, a visibility flag and child jobs.
 */
package com.norvinia.time_and_attendance.data.employee

data class EmployeeJob(var job_id: String,
                       var job_name: String,
                       var visible: Boolean,
                       var children: MutableList<EmployeeJob>
)
