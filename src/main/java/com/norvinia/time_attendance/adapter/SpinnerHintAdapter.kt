/*
 * Adapts a list for a spinner that can show a hint text instead of a selection. Both the closed
 * view and the dropdown rows come from one private builder. It inflates the shared row layout,
 * writes the item's toString into spinner_text and colours it by the disabled flag. Only getView
 * swaps in a hint row, whose text is empty and whose hint is the resolved string. countWithHint
 * reports the item count plus one slot for that hint.
 */
package com.norvinia.time_attendance.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.norvinia.time_and_attendance.R

/**
 * Callers use the secondary constructor, which resolves the hint from a string resource and always
 * uses the default row layout.
 */
class SpinnerHintAdapter<T> private constructor(
    context: Context,
    resourceId: Int,
    private val hintText: String,
    private val disabled: Boolean,
    data: List<T>
) :
    ArrayAdapter<T>(context, resourceId, data) {

    private val sResId: Int = resourceId

    /**
     * The hint is resolved to text once, here at construction, through context.getString.
     */
    constructor(
        context: Context,
        hintResId: Int,
        disabled: Boolean,
        data: List<T>
    ) : this(context, sDefaultLayoutId, context.getString(hintResId), disabled, data)

    /**
     * Three items give 4, while an empty list stays 0 and leaves no room for a hint.
     */
    val countWithHint: Int get() {
        val count = getCount()
        return if (count > 0) count + 1 else count // Space for hint
    }

    /**
     * convertView is ignored, so every dropdown row is inflated anew.
     */
    public override fun getDropDownView(
        position: Int,
        convertView: View?, parent: ViewGroup
    ): View {
        return getItemView(position, parent)
    }

    /**
     * Shared by getView and getDropDownView, so an item looks the same in the closed spinner and
     * in its dropdown.
     */
    private fun getItemView(position: Int, parent: ViewGroup): View {
        val view = inflateRowView(parent)

        val itemValue = getItem(position)

        val itemTextView = view.findViewById<View>(R.id.spinner_text) as TextView
        // getItem must return non-null here, and the row text comes from its toString().
        itemTextView.text = itemValue!!.toString()
        // Clearing the hint keeps it from showing behind the item text.
        itemTextView.hint = ""

        // Disabled only greys the text; selection itself is not blocked here.
        if (disabled) {
            itemTextView.setTextColor(
                ContextCompat.getColor(
                    context,
                    R.color.custom_field_disabled
                )
            )
        } else {
            itemTextView.setTextColor(
                ContextCompat.getColor(
                    context,
                    R.color.custom_field_value
                )
            )
        }

        return view
    }

    /**
     * Every row, item or hint, is built from sDefaultLayoutId.
     */
    private fun inflateRowView(parent: ViewGroup?): View {
        return inflateLayout(sDefaultLayoutId, parent)
    }

    private fun inflateLayout(layout: Int, parent: ViewGroup?): View {
        // attachToRoot is false: the parent only supplies layout params, and the adapter view
        // attaches the row itself.
        return LayoutInflater.from(context).inflate(layout, parent, false)
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view: View
        // The position after the items shows the hint
        if (position == countWithHint) {
            view = inflateRowView(parent)
            val textView = view.findViewById<View>(R.id.spinner_text) as TextView
            // Empty text lets the TextView show the hint in its hint colour.
            textView.text = ""
            textView.hint = hintText
        } else {
            view = getItemView(position, parent)
        }

        return view
    }

    companion object {
        /**
         * Item rows and the hint row share this one layout, both using spinner_text.
         */
        private val sDefaultLayoutId = R.layout.custom_field_spinner_item
    }
}
