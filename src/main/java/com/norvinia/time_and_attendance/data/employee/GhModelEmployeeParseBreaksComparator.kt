/*
 * Sorts items by break_type using compareValues; any item that is not an EmployeeBreak makes the
 * cast throw.
 */
package com.norvinia.time_and_attendance.data.employee

import java.util.Comparator

class GhModelEmployeeParseBreaksComparator<T> : Comparator<T> {
    override fun compare(left: T, right: T) = compareValues((left as EmployeeBreak).break_type, (right as EmployeeBreak).break_type)
}
