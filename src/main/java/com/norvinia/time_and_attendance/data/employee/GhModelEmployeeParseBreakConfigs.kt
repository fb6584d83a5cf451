/*
 * Lets Gson read JSON into a List<EmployeeBreakConfig> despite type erasure.
 */
package com.norvinia.time_and_attendance.data.employee

import com.google.gson.reflect.TypeToken

class GhModelEmployeeParseBreakConfigs: TypeToken<List<EmployeeBreakConfig>>()
