package com.norvinia.time_and_attendance.data.employee

import com.google.b.c.a_2

/**
 * Subclassing records List<EmployeeBreakConfig> in the generic superclass, where reflection can
 * still read it.
 */
class GhModelEmployeeParseBreakConfigs: a_2<List<EmployeeBreakConfig>>()
