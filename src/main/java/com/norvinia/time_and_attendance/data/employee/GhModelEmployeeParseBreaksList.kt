/*
 * Lets Gson read JSON into a List<EmployeeBreak> despite type erasure.
 */
package com.norvinia.time_and_attendance.data.employee

import com.google.gson.reflect.TypeToken

class GhModelEmployeeParseBreaksList: TypeToken<List<EmployeeBreak>>()
