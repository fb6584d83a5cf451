/*
 * Lets Gson read JSON into a Map<String, CustomFieldValue> despite type erasure.
 */
package com.norvinia.time_and_attendance.data.employee

import com.google.gson.reflect.TypeToken

class GhModelEmployeeUpdateEmployeeStatusWithPunchLastValuesMap: TypeToken<Map<String, CustomFieldValue>>()
