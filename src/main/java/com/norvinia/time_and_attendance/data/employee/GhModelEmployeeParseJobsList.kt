package com.norvinia.time_and_attendance.data.employee

import com.google.b.c.a_2

/**
 * Subclassing records List<EmployeeJob> in the generic superclass, where reflection can read it
 * after erasure.
 */
class GhModelEmployeeParseJobsList: a_2<List<EmployeeJob>>()
