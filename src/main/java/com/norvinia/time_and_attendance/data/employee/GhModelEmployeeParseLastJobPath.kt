/*
 * Lets Gson read JSON into a List<String> despite type erasure.
 */
package com.norvinia.time_and_attendance.data.employee

import com.google.gson.reflect.TypeToken

class GhModelEmployeeParseLastJobPath: TypeToken<List<String>>()
