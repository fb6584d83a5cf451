package com.norvinia.time_and_attendance.data.employee

import com.google.b.c.a_2

/**
 * The concrete argument List<EmployeeGroupJob> is preserved in this class's generic superclass
 * signature.
 */
class GhModelEmployeeParseGroupJobsList: a_2<List<EmployeeGroupJob>>()
