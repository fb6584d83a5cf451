/*
 * Writes a TrackedLocation as a JSON object with snake_case keys. Each value is serialized through
 * the Gson context, so any adapters registered for those value types apply.
 */
package com.norvinia.time_attendance.serialization

import com.norvinia.time_and_attendance.data.location.TrackedLocation
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import java.lang.reflect.Type

class LocationSerializer : JsonSerializer<TrackedLocation> {

    override fun serialize(
        src: TrackedLocation?,
        typeOfSrc: Type?,
        context: JsonSerializationContext?
    ): JsonElement {
        return buildLocationJson(src, context)
    }

    private fun buildLocationJson(src: TrackedLocation?, context: JsonSerializationContext?): JsonObject {
        val jsonObject = JsonObject()

        // An exception here stops the remaining adds and returns the object as filled so far. A
        // null source or context gives null values, which JsonObject.add stores as JSON null.
        try {
            jsonObject.add("time_stamp", context?.serialize(src?.timeStamp))
            jsonObject.add("timezone", context?.serialize(src?.timezone))
            jsonObject.add("accuracy", context?.serialize(src?.accuracy))
            jsonObject.add("latitude", context?.serialize(src?.latitude))
            jsonObject.add("longitude", context?.serialize(src?.longitude))
        } catch (e: Exception) {
        }

        return jsonObject
    }
}
