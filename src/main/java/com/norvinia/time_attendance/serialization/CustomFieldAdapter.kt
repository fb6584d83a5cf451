/*
 * Deserializes a CustomField with Gson, then replaces its options according to field_type. A
 * "group" field gets a CustomFieldGroup parsed through CustomFieldGroupAdapter, a "select" field
 * gets a list of strings, and any other type gets an empty string. When deserializing succeeds,
 * files is reset to a new empty list.
 */
package com.norvinia.time_attendance.serialization

import com.norvinia.time_and_attendance.data.employee.CustomField
import com.norvinia.time_and_attendance.data.employee.CustomFieldFile
import com.norvinia.time_and_attendance.data.employee.CustomFieldGroup
import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type

class CustomFieldAdapter : JsonDeserializer<CustomField> {

    //region private immutable values
    private val groupKey: String = "group"
    private val selectKey: String = "select"
    private val fieldTypeKey: String = "field_type"
    private val optionsKey: String = "options"
    //endregion

    override fun deserialize(
        json: JsonElement,
        typeOfT: Type,
        context: JsonDeserializationContext
    ): CustomField {
        val jsonObject = json.asJsonObject

        val gson = com.google.gson.Gson()
        // Group options arrive as an array whose first element is the group, so this parser needs
        // CustomFieldGroupAdapter registered.
        val groupGson = GsonBuilder()
            .registerTypeAdapter(CustomFieldGroup::class.java, CustomFieldGroupAdapter())
            .create()

        // The field_type key must be present, since get returns null for a missing key and
        // asString would then throw.
        val fieldType = jsonObject.get(fieldTypeKey).asString

        // A fresh Gson with no adapters does the default mapping without re-entering this
        // deserializer; whatever options it reads are overwritten below.
        val customField = gson.fromJson(jsonObject, CustomField::class.java)

        val options: Any = when (fieldType) {
            groupKey -> groupGson.fromJson(
                jsonObject.get(optionsKey),
                CustomFieldGroup::class.java
            )
            selectKey -> gson.fromJson(
                jsonObject.get(optionsKey),
                StringListTypeToken().type
            )
            else -> ""
        }

        customField.options = options
        customField.files = mutableListOf<CustomFieldFile>()

        return customField
    }

    /**
     * Type token for a list of strings
     */
    open class StringListTypeToken : TypeToken<List<String>>() {}
}
