package com.norvinia.time_and_attendance.data.employee

import com.google.b.c.a_2

/**
 * The concrete argument List<EmployeeBreak> stays readable through this class's generic superclass
 * at runtime.
 */
class GhModelEmployeeParseBreaksList: a_2<List<EmployeeBreak>>()
