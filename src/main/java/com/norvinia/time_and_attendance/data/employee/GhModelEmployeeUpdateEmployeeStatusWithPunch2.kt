package com.norvinia.time_and_attendance.data.employee

import com.google.b.c.a_2

/**
 * Same type argument as GhModelEmployeeUpdateEmployeeStatusWithPunch1, but still a separate class.
 */
class GhModelEmployeeUpdateEmployeeStatusWithPunch2: a_2<Map<String, CustomFieldValue>>()
