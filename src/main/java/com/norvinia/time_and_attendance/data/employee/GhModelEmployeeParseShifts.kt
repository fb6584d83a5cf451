/*
 * Lets Gson read JSON into a List<EmployeeShift> despite type erasure.
 */
package com.norvinia.time_and_attendance.data.employee

import com.google.gson.reflect.TypeToken

class GhModelEmployeeParseShifts: TypeToken<List<EmployeeShift>>()
