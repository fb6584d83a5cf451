package com.norvinia.time_and_attendance.data.employee

import com.google.gson.reflect.TypeToken

/**
 * Same type argument as GhModelEmployeeUpdateEmployeeStatusWithPunchLastValuesMap, but still a separate class.
 */
class GhModelEmployeeUpdateEmployeeStatusWithPunchBeforeBreakValuesMap: TypeToken<Map<String, CustomFieldValue>>()
