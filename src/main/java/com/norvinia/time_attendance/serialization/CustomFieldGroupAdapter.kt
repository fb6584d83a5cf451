/*
 * Reads a CustomFieldGroup from the first element of a JSON array. It then walks the group tree
 * depth-first, marking every group visible and giving an empty mutable child list to each group
 * whose children came back null.
 */
package com.norvinia.time_attendance.serialization

import com.norvinia.time_and_attendance.data.employee.CustomFieldGroup
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import java.lang.reflect.Type

class CustomFieldGroupAdapter : JsonDeserializer<CustomFieldGroup> {
    override fun deserialize(
        json: JsonElement,
        typeOfT: Type,
        context: JsonDeserializationContext
    ): CustomFieldGroup {
        // The group is the first element of the array
        val firstElement = json.asJsonArray[0]
        // An empty array makes the index above throw, and elements after the first are ignored.
        val jsonObject = firstElement.asJsonObject

        val gson = com.google.gson.Gson()
        val customFieldGroup =
            gson.fromJson<CustomFieldGroup>(jsonObject, CustomFieldGroup::class.java)
        customFieldGroup.visible = true      // default visibility initialized
        makeVisibleRecursively(customFieldGroup)
        return customFieldGroup
    }

    /**
     * Children are read before the null check, so the loop runs over the list parsed from JSON; a
     * leaf with null children ends with an empty list instead of null.
     */
    private fun makeVisibleRecursively(customFieldGroup: CustomFieldGroup?) {
        val children = customFieldGroup?.children
        if (customFieldGroup == null) return

        customFieldGroup.visible = true

        if (children == null) customFieldGroup.children = mutableListOf()
        else for (child in children) makeVisibleRecursively(child)
    }
}
