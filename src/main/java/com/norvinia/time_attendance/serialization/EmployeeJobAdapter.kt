/*
 * Deserializes an EmployeeJob with a plain Gson instance. It then walks the job tree depth-first,
 * setting visible on every job and replacing null children lists with empty ones.
 */
package com.norvinia.time_attendance.serialization

import com.norvinia.time_and_attendance.data.employee.EmployeeJob
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import java.lang.reflect.Type

class EmployeeJobAdapter : JsonDeserializer<EmployeeJob> {
    override fun deserialize(
        json: JsonElement,
        typeOfT: Type,
        context: JsonDeserializationContext
    ): EmployeeJob {
        val jsonObject = json.asJsonObject

        val gson = com.google.gson.Gson()
        val employeeJob =
            gson.fromJson<EmployeeJob>(jsonObject, EmployeeJob::class.java)
        employeeJob.visible = true
        makeVisibleRecursively(employeeJob)
        return employeeJob
    }

    /**
     * For example, a root with two children whose own children are null ends with all three jobs
     * visible and both leaves holding empty lists.
     */
    private fun makeVisibleRecursively(employeeJob: EmployeeJob?) {
        val children = employeeJob?.children
        if (employeeJob == null) return

        employeeJob.visible = true

        if (children == null) employeeJob.children = mutableListOf()
        else for (child in children) makeVisibleRecursively(child)
    }
}
