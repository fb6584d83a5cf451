package com.norvinia.time_and_attendance.data.employee

import com.google.b.c.a_2

/**
 * The concrete argument List<String> survives erasure through this class's generic superclass
 * signature.
 */
class GhModelEmployeeParseLastJobPath: a_2<List<String>>()
