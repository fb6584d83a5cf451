/*
 * Writes a Punch as a JSON object. Each property is mapped to a snake_case key except
 * customFields, which keeps its camel-case key. Every value is serialized through the Gson
 * context, so adapters registered on that Gson apply to nested values such as the custom fields.
 */
package com.norvinia.time_attendance.serialization

import com.norvinia.time_and_attendance.data.punch.Punch
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import java.lang.reflect.Type

class PunchSerializer : JsonSerializer<Punch> {

    override fun serialize(
        src: Punch?,
        typeOfSrc: Type?,
        context: JsonSerializationContext?
    ): JsonElement {
        return buildPunchJson(src, context)
    }

    private fun buildPunchJson(src: Punch?, context: JsonSerializationContext?): JsonObject {
        val jsonObject = JsonObject()

        // An exception partway through stops the remaining adds and returns the keys added so far;
        // a null source or context yields JSON null values.
        try {
            // JsonObject keeps insertion order, so the keys appear in the output in the order they
            // are added here.
            jsonObject.add("job_id", context?.serialize(src?.jobId))
            jsonObject.add("break_id", context?.serialize(src?.breakId))
            jsonObject.add("latitude", context?.serialize(src?.latitude))
            jsonObject.add("longitude", context?.serialize(src?.longitude))
            jsonObject.add("timezone", context?.serialize(src?.timezone))
            jsonObject.add("punch_time", context?.serialize(src?.punchTime))
            jsonObject.add("punch_type", context?.serialize(src?.punchType))
            jsonObject.add("job_name", context?.serialize(src?.jobName))
            jsonObject.add("job_path", context?.serialize(src?.jobPath))
            jsonObject.add("break_name", context?.serialize(src?.breakName))
            jsonObject.add("customFields", context?.serialize(src?.customFields))
        } catch (e: Exception) {
        }

        return jsonObject
    }
}
