package com.norvinia.time_and_attendance.data.employee

import com.google.b.c.a_2

/**
 * Values are typed Any, so callers must check each value's runtime type themselves.
 */
class GhModelEmployeeParseLastCustomFieldValuesMap : a_2<Map<String, Any>>()
