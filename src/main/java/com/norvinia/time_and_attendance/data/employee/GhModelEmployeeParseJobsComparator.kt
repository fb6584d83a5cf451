/*
 * Sorts items by job_name using compareValues; any item that is not an EmployeeJob makes the cast
 * throw.
 */
package com.norvinia.time_and_attendance.data.employee

import java.util.Comparator

class GhModelEmployeeParseJobsComparator<T> : Comparator<T> {
    override fun compare(left: T, right: T) = compareValues((left as EmployeeJob).job_name, (right as EmployeeJob).job_name)
}
