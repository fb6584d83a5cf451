package com.norvinia.time_and_attendance.data.employee

import com.google.b.c.a_2

/**
 * The concrete argument Map<String, CustomFieldValue> is recorded in this class's generic
 * superclass.
 */
class GhModelEmployeeUpdateEmployeeStatusWithPunch1: a_2<Map<String, CustomFieldValue>>()
