/*
 * Lets Gson read JSON into a Map<String, Any> despite type erasure.
 */
package com.norvinia.time_and_attendance.data.employee

import com.google.gson.reflect.TypeToken

class GhModelEmployeeParseLastCustomFieldValuesMap : TypeToken<Map<String, Any>>()
