/*
 * Sorts items by their job field using compareValues; any item that is not an EmployeeGroupJob
 * makes the cast throw.
 */
package com.norvinia.time_and_attendance.data.employee

import java.util.Comparator

class GhModelEmployeeParseGroupJobsComparator<T> : Comparator<T> {
    override fun compare(left: T, right: T) = compareValues((left as EmployeeGroupJob).job, (right as EmployeeGroupJob).job)
}
