/*
 * Lists the files attached to one custom field, read from GhModelEmployee's values for the given
 * punch type or, when useLastValues is set, from its last-used values. In last-values mode the
 * rows are read-only: names show as hints, inputs are disabled and remove buttons are hidden.
 * Removing a file edits the punch-type values and then redraws every row.
 */
package com.norvinia.time_attendance.adapter

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.norvinia.time_and_attendance.R
import com.norvinia.time_and_attendance.callbacks.CustomFieldCallback
import com.norvinia.time_and_attendance.data.employee.CustomField
import com.norvinia.time_and_attendance.data.employee.CustomFieldValue
import com.norvinia.time_and_attendance.data.employee.GhModelEmployee

class CustomFieldFileAdapter(
    private var context: Context,
    private var customField: CustomField,
    private var punchType: String,
    private var useLastValues: Boolean,
    private var customFieldClickedListener: CustomFieldCallback
    ) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun getItemCount(): Int {
        // Chooses the source map: punch-type values by default, or the last values (a fresh empty
        // map if there are none). onBindViewHolder repeats this exact choice so the count and the
        // bound rows match.
        var valuesMap = GhModelEmployee.getCurrentCustomFieldValuesMapByPunchType(punchType)
        if (useLastValues)
            valuesMap = if (GhModelEmployee.lastCustomFieldValuesMap.isNotEmpty()) GhModelEmployee.lastCustomFieldValuesMap as MutableMap<String, CustomFieldValue> else mutableMapOf()

        return valuesMap[customField.field_id]?.files?.size ?: 0
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val layout = LayoutInflater.from(parent.context).inflate(
            R.layout.custom_field_list_file_list_item,
            parent,
            false
        )

        return FileViewHolder(layout)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        var valuesMap = GhModelEmployee.getCurrentCustomFieldValuesMapByPunchType(punchType)
        if (useLastValues)
            valuesMap = if (GhModelEmployee.lastCustomFieldValuesMap.isNotEmpty()) GhModelEmployee.lastCustomFieldValuesMap as MutableMap<String, CustomFieldValue> else mutableMapOf()

        val drawable: Drawable? = context.getDrawable(R.drawable.required_icon)
        drawable?.setBounds(0, 0, 30, 30)

        val viewHolder = holder as FileViewHolder
        // Recorded on every bind so that a recycled holder's remove button acts on the row it now
        // shows.
        viewHolder.filePosition = position
        viewHolder.removeButton.visibility = if (useLastValues) View.GONE else View.VISIBLE

        if (useLastValues) {
            viewHolder.input.hint = valuesMap[customField.field_id]?.files?.get(position)?.file_name ?: ""
        } else {
            viewHolder.input.text = valuesMap[customField.field_id]?.files?.get(position)?.file_name ?: ""

            // Outside last-values mode this overrides the visibility set above. Remove shows
            // whenever a file object exists at this position.
            viewHolder.removeButton.visibility = if (valuesMap[customField.field_id]?.files?.get(position) != null
                || valuesMap[customField.field_id]?.files?.get(position)?.file_name?.isNotEmpty() == true) View.VISIBLE else View.GONE
        }

        viewHolder.input.isEnabled = !useLastValues
    }

    inner class FileViewHolder(
        private val view: View
    ) : RecyclerView.ViewHolder(view) {

        val input : TextView = view.findViewById(R.id.custom_field_list_row_input)
        val removeButton : ImageView = view.findViewById(R.id.custom_field_list_remove_button)
        var filePosition = 0

        init {

            // Fetched once per holder, and it is always the punch-type map, never the last values.
            // Removal can only happen outside last-values mode because the button is hidden there.
            val valuesMap: MutableMap<String, CustomFieldValue> =
                GhModelEmployee.getCurrentCustomFieldValuesMapByPunchType(punchType)

            removeButton.setOnClickListener {
                var files = valuesMap[customField.field_id]?.files?.toMutableList()
                files?.removeAt(filePosition)

                // Works on a copy of the list. With files [a, b] and filePosition 0, the field
                // keeps [b]. Removing the only file drops the field's entry entirely, so
                // getItemCount falls back to 0.
                if (files != null && files.isEmpty()) {
                    valuesMap.remove(customField.field_id)
                } else {
                    valuesMap[customField.field_id]?.files = files?.toMutableList()!!
                }

                notifyDataSetChanged()
            }
        }
    }
}
