/*
 * Lets Gson read JSON into a List<EmployeeJob> despite type erasure.
 */
package com.norvinia.time_and_attendance.data.employee

import com.google.gson.reflect.TypeToken

class GhModelEmployeeParseJobsList: TypeToken<List<EmployeeJob>>()
