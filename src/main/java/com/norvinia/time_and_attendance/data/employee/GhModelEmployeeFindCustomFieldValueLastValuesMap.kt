/*
 * Lets Gson read JSON into a Map<String, String> despite type erasure.
 */
package com.norvinia.time_and_attendance.data.employee

import com.google.gson.reflect.TypeToken

class GhModelEmployeeFindCustomFieldValueLastValuesMap: TypeToken<Map<String, String>>()
