/*
 * Gson type token that keeps the generic type of a nullable string map at runtime.
 */
package com.norvinia.time_and_attendance.activity

import com.google.gson.reflect.TypeToken

class NullableStringMapTypeToken : TypeToken<Map<String?, String?>?>()
