package com.norvinia.time_and_attendance.data.employee

import com.google.b.c.a_2

/**
 * Subclassing keeps List<EmployeeShift> in the generic superclass signature for reading at
 * runtime.
 */
class GhModelEmployeeParseShifts: a_2<List<EmployeeShift>>()
