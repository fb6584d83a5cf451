/*
 * Shows a punch's custom fields as a scrolling form and keeps the user's answers in a shared map
 * of values per punch type. getItemViewType turns each field's field_type into a view type,
 * onCreateViewHolder inflates the matching layout and holder, and onBindViewHolder fills the row
 * from stored values. In edit mode the text, number and select holders write every change straight
 * into GhModelEmployee's current map for punchType. Group, job and break rows pass taps to the
 * callback, and file rows talk over EventBus. In read-only mode values come from the last saved
 * map and appear as hints with editing turned off.
 */
package com.norvinia.time_attendance.adapter

import android.content.Context
import android.graphics.Color
import android.text.Editable
import android.text.InputType
import android.text.Spannable
import android.text.SpannableString
import android.text.TextWatcher
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.AdapterView
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.norvinia.time_and_attendance.R
import com.norvinia.time_and_attendance.application.MyApplication
import com.norvinia.time_and_attendance.callbacks.CustomFieldCallback
import com.norvinia.time_and_attendance.data.employee.CustomField
import com.norvinia.time_and_attendance.data.employee.CustomFieldValue
import com.norvinia.time_and_attendance.data.employee.GhModelEmployee
import com.norvinia.time_and_attendance.data.punch.PunchManager
import com.norvinia.time_and_attendance.events.EventBus
import com.norvinia.time_and_attendance.events.errors.FilesChangedError
import com.norvinia.time_and_attendance.events.errors.ShowSourceError
import com.norvinia.time_and_attendance.util.AppUtils
import com.norvinia.time_attendance.util.setOnSafeClickListener

import io.reactivex.disposables.CompositeDisposable

/**
 * Row positions follow the order of customFields, and each holder reads its field through
 * fieldPosition. readOnly is fixed for the adapter's lifetime and decides both where values are
 * read from and whether any input is accepted.
 */
class CustomFieldsAdapter(
    val context: Context,
    private val customFields: List<CustomField>,
    val punchType: String,
    private val readOnly: Boolean,
    private val clickListener: CustomFieldCallback
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun getItemCount() = customFields.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val row = inflater.inflate(
            R.layout.custom_field_list_text_row,
            parent,
            false
        )
        // These numbers must match the ones getItemViewType returns. Group, job and break share
        // the group row layout but get their own holder classes, and view type 0 or any unknown
        // type falls through to the text layout inflated above.
        return when (viewType) {
            1 -> {
                // Numeric
                val numRow = inflater.inflate(
                    R.layout.custom_field_list_number_row,
                    parent,
                    false
                )
                return NumberInputHolder(numRow)
            }
            2 -> {
                // Select
                val selRow = inflater.inflate(
                    R.layout.custom_field_list_select_row,
                    parent,
                    false
                )
                return SpinnerHolder(selRow)
            }
            3 -> {
                // Group
                val groupRow = inflater.inflate(
                    R.layout.custom_field_list_group_row,
                    parent,
                    false
                )
                return GroupHolder(groupRow)
            }
            4 -> {
                // Job
                val jobRow = inflater.inflate(
                    R.layout.custom_field_list_group_row,
                    parent,
                    false
                )
                return JobHolder(jobRow)
            }
            5 -> {
                // Break
                val breakRow = inflater.inflate(
                    R.layout.custom_field_list_group_row,
                    parent,
                    false
                )
                return BreakHolder(breakRow)
            }
            6 -> {
                // File
                val fileRow = inflater.inflate(
                    R.layout.custom_field_list_file_row,
                    parent,
                    false
                )
                return FileHolder(fileRow)
            }
            else -> TextInputHolder(row)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The map is looked up again on every bind, so values stored by another row or screen show
        // up when a row is rebound. In read-only mode it is swapped for the last saved values, and
        // an empty last map gives a fresh empty map so every lookup below returns null and rows
        // show blank.
        var customFieldValuesMap = GhModelEmployee.getCurrentCustomFieldValuesMapByPunchType(punchType)
        if (readOnly) {
            customFieldValuesMap = if (GhModelEmployee.lastCustomFieldValuesMap.isEmpty()) {
                mutableMapOf()
            } else {
                GhModelEmployee.lastCustomFieldValuesMap as MutableMap<String, CustomFieldValue>
            }
        }
        val requiredIcon = context.getDrawable(R.drawable.required_icon)
        if (requiredIcon != null) {
            requiredIcon.setBounds(0, 0, 30, 30)
        }
        when (getItemViewType(position)) {
            0 -> { // Text Input
                holder as TextInputHolder
                holder.nameView.text = customFields.get(position).field_name
                // This must be set before setText below, because setText fires the watcher added
                // in the holder's init, and that watcher uses fieldPosition to choose the map
                // entry; a recycled holder would otherwise write this text under the field it
                // showed before.
                holder.fieldPosition = position
                if (readOnly) {
                    val value = customFieldValuesMap.get(customFields.get(position).field_id)
                    // Read-only rows show the stored value as a hint rather than text, so the
                    // watcher never runs and nothing is written back into the value map.
                    holder.valueInput.hint = value?.let { it.value } ?: ""
                } else {
                    val value = customFieldValuesMap.get(customFields.get(position).field_id)
                    holder.valueInput.setText(value?.let { it.value } ?: "")
                    // Any is_required value other than 2 gets the grey optional suffix, in edit
                    // mode only.
                    if (customFields.get(position).is_required != 2) {
                        holder.nameView.text =
                            buildLabelWithOptional(customFields.get(position).field_name)
                    }
                }
                holder.valueInput.isEnabled = !readOnly
            }
            1 -> { // Number Input
                holder as NumberInputHolder
                holder.nameView.text = customFields.get(position).field_name
                holder.fieldPosition = position
                if (readOnly) {
                    val value = customFieldValuesMap.get(customFields.get(position).field_id)
                    holder.valueInput.hint = value?.let { it.value } ?: ""
                } else {
                    val value = customFieldValuesMap.get(customFields.get(position).field_id)
                    holder.valueInput.setText(value?.let { it.value } ?: "")
                    if (customFields.get(position).is_required != 2) {
                        holder.nameView.text =
                            buildLabelWithOptional(customFields.get(position).field_name)
                    }
                }
                holder.valueInput.isEnabled = !readOnly
            }
            2 -> { // Select Input
                holder as SpinnerHolder
                holder.nameView.text = customFields.get(position).field_name
                holder.fieldPosition = position
                // A new adapter is built on every bind from the same sorted list that
                // indexOfOption searches, so the index found next lines up with the spinner's
                // items.
                holder.valueSpinner.adapter = SpinnerHintAdapter(
                    context,
                    R.string.select,
                    readOnly,
                    getSpinnerOptions(position)
                )
                val value = customFieldValuesMap.get(customFields.get(position).field_id)
                // For example, options ["b", "a"] with is_required 1 become ["None", "a", "b"], so
                // a stored "b" selects index 2, while a missing or unmatched value gives -1.
                val index = indexOfOption(value?.let { it.value } ?: "", position)
                if (index != -1) {
                    holder.valueSpinner.setSelection(index)
                } else {
                    // With no match the spinner goes to position countWithHint, which the
                    // selection listener skips, so no value is stored for the field.
                    holder.valueSpinner.setSelection((holder.valueSpinner.adapter as SpinnerHintAdapter<String>).countWithHint)
                }
                if (readOnly) {
                    // Removing the background leaves the read-only spinner looking like plain
                    // text.
                    holder.valueSpinner.background = null
                } else if (customFields.get(position).is_required != 2) {
                    holder.nameView.text =
                        buildLabelWithOptional(customFields.get(position).field_name)
                }
                holder.valueSpinner.isEnabled = !readOnly
            }
            3 -> { // Group
                holder as GroupHolder
                holder.nameView.text = customFields.get(position).field_name
                holder.fieldPosition = position
                val value = customFieldValuesMap.get(customFields.get(position).field_id)
                // For a stored value of type "group" the row shows its path, and for any other
                // type it shows the plain value; with no stored value the text is null and the row
                // is blank.
                holder.valueView.text = if (value?.type?.compareTo("group") == 0) value?.path else value?.value
                if (readOnly) {
                    holder.valueView.setTextColor(
                        ContextCompat.getColor(
                            context,
                            R.color.custom_field_name
                        )
                    )
                    holder.rightArrow.visibility = View.GONE
                } else {
                    holder.valueView.setTextColor(ContextCompat.getColor(context, R.color.black))
                    if (customFields.get(position).is_required != 2) {
                        holder.nameView.text =
                            buildLabelWithOptional(customFields.get(position).field_name)
                    }
                    holder.rightArrow.visibility = View.VISIBLE
                }
            }
            4 -> { // Job path
                holder as JobHolder
                holder.nameView.text = customFields.get(position).field_name
                holder.fieldPosition = position
                if (readOnly) {
                    // Read-only job rows show the last job path as a hint, for example ["Site",
                    // "Crew"] becomes "Site > Crew".
                    holder.valueView.hint = GhModelEmployee.getLastJobPathList().joinToString(" > ")
                    holder.rightArrow.visibility = View.GONE
                } else {
                    // Show the path of the selected job as the field value
                    if (punchType == "clock_in") {
                        val jobId = PunchManager.getCurrentJobLiveData()?.value?.job_id ?: ""
                        holder.valueView.text = GhModelEmployee.getJobPathById(jobId)
                    } else {
                        val jobId = PunchManager.getJobLiveData()?.value?.job_id ?: ""
                        holder.valueView.text = GhModelEmployee.getJobPathById(jobId)
                    }
                    if (customFields.get(position).is_required != 2) {
                        holder.nameView.text =
                            buildLabelWithOptional(customFields.get(position).field_name)
                    }
                    holder.rightArrow.visibility = View.VISIBLE
                }
            }
            5 -> { // Break
                holder as BreakHolder
                holder.nameView.text = customFields.get(position).field_name
                holder.fieldPosition = position
                if (readOnly) {
                    holder.valueView.hint = GhModelEmployee.last_break
                    holder.rightArrow.visibility = View.GONE
                } else {
                    // In edit mode the break row shows the break type held by PunchManager, or
                    // nothing if none is set.
                    holder.valueView.text = PunchManager.getBreakLiveData()?.value?.break_type
                    if (customFields.get(position).is_required != 2) {
                        holder.nameView.text =
                            buildLabelWithOptional(customFields.get(position).field_name)
                    }
                    holder.rightArrow.visibility = View.VISIBLE
                }
            }
            6 -> { // File
                holder as FileHolder
                holder.nameView.text = customFields.get(position).field_name
                if (customFields.get(position).is_required != 2) {
                    holder.nameView.text =
                        buildLabelWithOptional(customFields.get(position).field_name)
                }
                holder.fieldPosition = position
                // The nested list gets a new layout manager and file adapter on every bind, so it
                // always reflects the field at this position even on a recycled row.
                holder.fileList.layoutManager = LinearLayoutManager(context)
                holder.fileList.adapter = CustomFieldFileAdapter(
                    context,
                    customFields.get(position),
                    punchType,
                    readOnly,
                    clickListener
                )
                // The add-attachment label and paper clip are hidden in read-only mode, so the
                // container tap in FileHolder has nothing visible to press.
                holder.addAttachmentView.visibility = if (readOnly) View.GONE else View.VISIBLE
                holder.paperClip.visibility = if (readOnly) View.GONE else View.VISIBLE
            }
        }
    }

    /**
     * Give each type of custom field a view type based on its field_type
     */
    override fun getItemViewType(position: Int): Int {
        // field_type is matched by exact, case-sensitive string; any other type, such as "text",
        // gives 0 and is shown as a free text input.
        when (customFields.get(position).field_type) {
            "numeric" -> {
                return 1
            }
            "select" -> {
                return 2
            }
            "group" -> {
                return 3
            }
            "job" -> {
                return 4
            }
            "break" -> {
                return 5
            }
            "file" -> {
                return 6
            }
            else -> {
                return 0
            }
        }
    }

    /**
     * Rebuilds the option list and returns the first index whose text equals value exactly, case
     * included. An empty value only matches an empty option, so it normally returns -1.
     */
    private fun indexOfOption(value: String, position: Int): Int {
        val options = getSpinnerOptions(position)
        for (i in options.indices) {
            if (options[i].compareTo(value, false) == 0) {
                return i
            }
        }
        return -1
    }

    /**
     * Options are sorted in natural string order, where uppercase sorts before lowercase. For
     * is_required other than 2, a localized "none" entry goes in at index 0, which moves every
     * real option up by one; SpinnerHolder relies on this when it treats position 0 as clearing
     * the value.
     */
    private fun getSpinnerOptions(position: Int): MutableList<String> {
        val options = mutableListOf<String>()
        options.addAll(
            (customFields.get(position).options as ArrayList<String>).sortedWith(
                compareBy(
                    { it })
            )
        )
        if (customFields.get(position).is_required != 2) {
            options.add(0, MyApplication.instance.getString(R.string.none))
        }
        return options
    }

    /**
     * Linear scan that returns the first field whose id equals id, or null when none matches or
     * the list is empty.
     */
    fun findFieldById(id: String): CustomField? {
        for (index in customFields.indices) {
            if (customFields[index].field_id.compareTo(id) == 0) {
                return customFields[index]
            }
        }
        return null
    }

    /**
     * Editable single-line row. Its value map is fetched once when the holder is created, so the
     * edits it writes go to the map for punchType as it stood then.
     */
    inner class TextInputHolder(private val view: View) : RecyclerView.ViewHolder(view) {
        var fieldPosition = 0
        val nameView = view.findViewById<TextView>(R.id.custom_field_list_row_name)
        val valueInput = view.findViewById<EditText>(R.id.custom_field_list_row_input)
        private val valueMap =
            GhModelEmployee.getCurrentCustomFieldValuesMapByPunchType(punchType)

        init {
            valueInput.addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable) {
                    // Non-empty text replaces the field's entry with a new value that has an empty
                    // path and an empty list; clearing the text removes the entry entirely instead
                    // of storing an empty string.
                    if (s.toString().length > 0) {
                        val value = CustomFieldValue(
                            customFields[fieldPosition].field_id,
                            customFields[fieldPosition].field_type,
                            customFields[fieldPosition].field_name,
                            "",
                            s.toString(),
                            customFields[fieldPosition].is_required,
                            customFields[fieldPosition].day_level,
                            mutableListOf()
                        )
                        valueMap.set(customFields[fieldPosition].field_id, value)
                    } else {
                        valueMap.remove(customFields[fieldPosition].field_id)
                    }
                }

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                }
            })
            // Done hides the keyboard and consumes the action; other actions return false so the
            // default editor handling still runs.
            valueInput.setOnEditorActionListener { v, actionId, event ->
                when (actionId) {
                    EditorInfo.IME_ACTION_DONE -> {
                        AppUtils.hideKeyboard(v)
                        true
                    }
                    else -> false
                }
            }
        }
    }

    inner class NumberInputHolder(private val view: View) : RecyclerView.ViewHolder(view) {
        var fieldPosition = 0
        val nameView = view.findViewById<TextView>(R.id.custom_field_list_row_name)
        val valueInput = view.findViewById<EditText>(R.id.custom_field_list_row_input)
        private val valueMap =
            GhModelEmployee.getCurrentCustomFieldValuesMapByPunchType(punchType)

        init {
            // Numeric-with-decimal input is set only while the field has focus, so the keyboard
            // offers digits and a decimal point during editing, and the type goes back to plain
            // text on blur.
            valueInput.onFocusChangeListener = View.OnFocusChangeListener { v, hasFocus ->
                if (hasFocus) {
                    (v as EditText).inputType =
                        InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
                } else {
                    (v as EditText).inputType = InputType.TYPE_CLASS_TEXT
                }
            }
            valueInput.addTextChangedListener(object : TextWatcher {
                // Same write-back rule as the text row: the value is stored as the raw typed
                // string, with no numeric parsing.
                override fun afterTextChanged(s: Editable) {
                    if (s.toString().length > 0) {
                        val value = CustomFieldValue(
                            customFields[fieldPosition].field_id,
                            customFields[fieldPosition].field_type,
                            customFields[fieldPosition].field_name,
                            "",
                            s.toString(),
                            customFields[fieldPosition].is_required,
                            customFields[fieldPosition].day_level,
                            mutableListOf()
                        )
                        valueMap.set(customFields[fieldPosition].field_id, value)
                    } else {
                        valueMap.remove(customFields[fieldPosition].field_id)
                    }
                }

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                }
            })
            valueInput.setOnEditorActionListener { v, actionId, event ->
                when (actionId) {
                    EditorInfo.IME_ACTION_DONE -> {
                        AppUtils.hideKeyboard(v)
                        true
                    }
                    else -> false
                }
            }
        }
    }

    inner class SpinnerHolder(private val view: View) : RecyclerView.ViewHolder(view) {
        var fieldPosition = 0
        val nameView = view.findViewById<TextView>(R.id.custom_field_list_row_name)
        val valueSpinner = view.findViewById<Spinner>(R.id.custom_field_list_row_input)
        private val valueMap =
            GhModelEmployee.getCurrentCustomFieldValuesMapByPunchType(punchType)

        init {
            // Selection changes from binding and from the user both arrive here, so the checks
            // below decide which ones change the value map.
            valueSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    parent: AdapterView<*>?,
                    view: View?,
                    pos: Int,
                    id: Long
                ) {
                    if (!readOnly) {
                        // The position equal to countWithHint is the no-choice position set during
                        // binding, so it is ignored and stores nothing.
                        if (pos != (valueSpinner!!.adapter as SpinnerHintAdapter<String>).countWithHint) {
                            // Position 0 is the prepended "none" entry only when is_required is
                            // not 2. Picking it removes the stored value and moves the spinner
                            // back to the no-choice position, and the check above then ignores the
                            // callback that this causes.
                            if (customFields.get(fieldPosition).is_required != 2 && pos == 0) {
                                valueMap.remove(customFields[fieldPosition].field_id)
                                valueSpinner!!.setSelection((valueSpinner!!.adapter as SpinnerHintAdapter<String>).countWithHint)
                                return
                            }
                            // The selected option text is stored as the value, with an empty path
                            // and an empty list as in the text rows.
                            val value = CustomFieldValue(
                                customFields[fieldPosition].field_id,
                                customFields[fieldPosition].field_type,
                                customFields[fieldPosition].field_name,
                                "",
                                valueSpinner!!.selectedItem.toString(),
                                customFields[fieldPosition].is_required,
                                customFields[fieldPosition].day_level,
                                mutableListOf()
                            )
                            valueMap.set(customFields[fieldPosition].field_id, value)
                        }
                    }
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {
                }
            }
        }
    }

    /**
     * Base for the tap-to-choose rows. The whole row is the click target, and in edit mode a tap
     * hides the keyboard and hands the field at fieldPosition to the callback; in read-only mode
     * taps do nothing.
     */
    open inner class RowHolder(val view: View) : RecyclerView.ViewHolder(view) {
        var fieldPosition = 0
        val nameView = view.findViewById<TextView>(R.id.custom_field_list_row_name)
        val valueView = view.findViewById<TextView>(R.id.custom_field_list_row_input)
        val rightArrow = view.findViewById<ImageView>(R.id.right_arrow)
        init {
            view.setOnSafeClickListener {
                if (!readOnly) {
                    AppUtils.hideKeyboard(view)
                    clickListener.onCustomFieldSelected(customFields[fieldPosition])
                }
            }
        }
    }

    /**
     * Group, job and break rows behave the same and differ only as holder types.
     */
    inner class GroupHolder(view: View) : RowHolder(view)

    inner class JobHolder(view: View) : RowHolder(view)

    inner class BreakHolder(view: View) : RowHolder(view)

    inner class FileHolder(private val view: View) : RecyclerView.ViewHolder(view) {
        var fieldPosition = 0
        val nameView = view.findViewById<TextView>(R.id.custom_field_list_row_name)
        val fileList = view.findViewById<RecyclerView>(R.id.custom_fields_file_list)
        val addAttachmentView = view.findViewById<TextView>(R.id.custom_field_list_row_add_attachment)
        val paperClip = view.findViewById<ImageView>(R.id.paper_clip)
        private val addContainer = view.findViewById<ConstraintLayout>(R.id.add_container)
        /**
         * clear rather than dispose is used on detach, so the same container can take a new
         * subscription when the row is attached again.
         */
        private val compositeDisposable: CompositeDisposable = CompositeDisposable()

        init {
            // Each file row subscribes while it is attached, so a row the list or screen drops is
            // not kept by the bus. FilesChangedError refreshes the nested file list, and stream
            // errors are swallowed.
            view.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
                override fun onViewAttachedToWindow(v: View) {
                    compositeDisposable.add(EventBus.asObservable().subscribe({
                        // Event bus listener
                        if (it is FilesChangedError) {
                            // Only the nested file list is refreshed; the row's label and the add
                            // controls stay as they were bound.
                            fileList.adapter?.notifyDataSetChanged()
                        }
                    }, { error: Throwable ->
                    }))
                }

                override fun onViewDetachedFromWindow(v: View) {
                    compositeDisposable.clear()
                }
            })
            // Tapping the add area posts a request tagged "show_source" carrying this row's field
            // id, so whoever handles it can tell which file field the new attachment is for.
            addContainer.setOnClickListener {
                val showSourceError = ShowSourceError().also {
                    it.message = "show_source"
                    it.data = customFields[fieldPosition].field_id
                }
                EventBus.post(showSourceError)
            }
        }
    }

    companion object {
        /**
         * Appends the localized optional word in parentheses and greys only that suffix. For
         * "Notes" the span starts at index 5, the label's length, so the leading space and the
         * parenthesised word are grey and the label keeps its own color; exclusive bounds keep the
         * span from spreading if text is added at either edge.
         */
        private fun buildLabelWithOptional(label: String): SpannableString {
            val optional = " ("+MyApplication.instance.getString(R.string.optional)+")"
            val spannable = SpannableString(label + optional)
            spannable.setSpan(
                ForegroundColorSpan(Color.GRAY),
                label.length,   // index of the optional
                spannable.length,   // end of the string
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            return spannable
        }
    }
}
