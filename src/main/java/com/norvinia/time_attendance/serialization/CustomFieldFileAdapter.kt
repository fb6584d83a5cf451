/*
 * Deserializes a CustomFieldFile by handing the object to a fresh Gson with no adapters
 * registered, so the default field mapping applies and this adapter is not re-entered.
 */
package com.norvinia.time_attendance.serialization

import com.norvinia.time_and_attendance.data.employee.CustomFieldFile
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import java.lang.reflect.Type

class CustomFieldFileAdapter : JsonDeserializer<CustomFieldFile> {
    override fun deserialize(
        json: JsonElement,
        typeOfT: Type,
        context: JsonDeserializationContext
    ): CustomFieldFile {
        // asJsonObject throws when the element is an array or primitive.
        val jsonObject = json.asJsonObject

        val gson = com.google.gson.Gson()
        val customFieldFile = gson.fromJson(jsonObject, CustomFieldFile::class.java)

        return customFieldFile
    }
}
