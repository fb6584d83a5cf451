package com.norvinia.time_and_attendance.data.employee

import com.google.gson.reflect.TypeToken

/**
 * Same type argument as GhModelEmployeeUpdateEmployeeStatusWithPunch1, but still a separate class.
 */
class GhModelEmployeeUpdateEmployeeStatusWithPunch2: TypeToken<Map<String, CustomFieldValue>>()
