/*
 * Gives Gson the Map<String, String> type for parsing JSON string maps.
 */
package com.norvinia.time_and_attendance.fragment

import com.google.gson.reflect.TypeToken

class StringMapTypeToken: TypeToken<Map<String,String>>()
