/*
 * A card view through which an employee starts one kind of punch: clock in, clock out, break,
 * transfer or resume work. After construction the caller must call setViewStyle with the punch
 * tag; it sets the texts and colours and shows or hides parts of the card according to
 * GhModelEmployee settings, then wires the click listeners. The action button runs its checks in
 * order: job or break selection, required custom fields, location, then storage permission. It
 * then stores the punch type and custom field values in PunchManager and either starts
 * CameraActivity through the host fragment or posts a SubmitPunchEvent. Tapping the label, the
 * name or the list icon navigates to a job, break or custom field list, passing the tag as
 * "punchTag".
 */
package com.norvinia.time_and_attendance.views

import android.Manifest
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.navigation.Navigation
import androidx.navigation.navOptions
import com.norvinia.time_and_attendance.R
import com.norvinia.time_and_attendance.activity.CameraActivity
import com.norvinia.time_and_attendance.application.MyApplication
import com.norvinia.time_and_attendance.data.employee.CustomField
import com.norvinia.time_and_attendance.data.employee.CustomFieldValue
import com.norvinia.time_and_attendance.data.employee.EmployeeBreak
import com.norvinia.time_and_attendance.data.employee.EmployeeJob
import com.norvinia.time_and_attendance.data.employee.GhModelEmployee
import com.norvinia.time_and_attendance.data.punch.PunchManager
import com.norvinia.time_and_attendance.events.EventBus
import com.norvinia.time_and_attendance.events.errors.SubmitPunchEvent
import com.norvinia.time_and_attendance.punchlocation.PunchLocationManager
import com.norvinia.time_and_attendance.util.AppUtils
import com.norvinia.time_attendance.util.setOnSafeClickListener

/**
 * The JvmOverloads constructor provides the View constructors used when the card is built from XML
 * or from code. init runs inside it, so every lateinit view field below is bound before any other
 * method can run.
 */
class PunchActionView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    /**
     * Holds the tag from the last setViewStyle call and stays null until then. The click handlers
     * and navigateToList read it with !!, so they must not run before setViewStyle.
     */
    private var punchType: String? = null
    private lateinit var actionType: TextView
    private lateinit var actionName: TextView
    private lateinit var actionButton: Button
    private lateinit var showListButton: ImageView

    private lateinit var customFieldsLayout: ConstraintLayout
    private lateinit var seeMoreCustomFields: TextView
    private lateinit var customField1Name: TextView
    private lateinit var customField1Value: TextView
    private lateinit var customField2Name: TextView
    private lateinit var customField2Value: TextView
    private lateinit var customField3Name: TextView
    private lateinit var customField3Value: TextView
    /**
     * Set from outside this class. For break punches the action button checks selectedBreak, and
     * for every other tag except clock_out it checks selectedJob; when the needed one is null it
     * shows a prompt instead of punching.
     */
    var selectedJob: EmployeeJob? = null
    var selectedBreak: EmployeeBreak? = null

    init {
        // Attaching the inflated layout to this view makes its children direct children of this
        // ConstraintLayout, which is what lets the findViewById calls below find them.
        LayoutInflater.from(context)
            .inflate(R.layout.punch_action_view, this, true);
        actionType = findViewById(R.id.action_type)
        actionName = findViewById(R.id.action_name)
        actionButton = findViewById(R.id.action_button)
        showListButton = findViewById(R.id.show_list_button)

        // The layout has only three fixed slots for custom field name and value pairs;
        // setupCustomFields fills them.
        customFieldsLayout = findViewById(R.id.custom_fields_layout)
        seeMoreCustomFields = findViewById(R.id.see_more_custom_fields)
        customField1Name = findViewById(R.id.custom_field_1_name)
        customField1Value = findViewById(R.id.custom_field_1_value)

        customField2Name = findViewById(R.id.custom_field_2_name)
        customField2Value = findViewById(R.id.custom_field_2_value)

        customField3Name = findViewById(R.id.custom_field_3_name)
        customField3Value = findViewById(R.id.custom_field_3_value)
    }

    /**
     * Tags other than the five handled here skip applyStyle and keep the layout's own texts, but
     * visibility, listeners and custom fields are still set up from the tag.
     */
    fun setViewStyle(tag: String) {
        punchType = tag
        when (tag) {
            "clock_in" -> applyStyle(
                appendCustomFieldNames(
                    tag, MyApplication.instance.getString(R.string.job_text)
                ),
                MyApplication.instance.getString(R.string.please_select),
                MyApplication.instance.getString(R.string.clock_in_text),
                R.color.COLOR_CLOCKEDIN
            )

            "clock_out" -> applyStyle(
                appendCustomFieldNames(tag, ""),
                MyApplication.instance.getString(R.string.please_select),
                MyApplication.instance.getString(R.string.clock_out_text),
                R.color.COLOR_CLOCKEDOUT
            )

            "break" -> applyStyle(
                appendCustomFieldNames(
                    tag, MyApplication.instance.getString(R.string.type_text)
                ),
                MyApplication.instance.getString(R.string.please_select),
                MyApplication.instance.getString(R.string.take_break_text),
                R.color.COLOR_ONBREAK
            )

            "transfer" -> applyStyle(
                appendCustomFieldNames(
                    tag, MyApplication.instance.getString(R.string.job_text)
                ),
                MyApplication.instance.getString(R.string.please_select),
                MyApplication.instance.getString(R.string.transfer_text),
                R.color.COLOR_CLOCKEDIN
            )

            "resume_work" -> applyStyle(
                appendCustomFieldNames(
                    tag, MyApplication.instance.getString(R.string.job_text)
                ),
                MyApplication.instance.getString(R.string.please_select),
                MyApplication.instance.getString(R.string.resume_text),
                R.color.COLOR_CLOCKEDIN
            )
        }

        // Break cards follow the break capture setting and every other tag follows job capture.
        // Clock out is then forced off, and any custom field for the tag forces it back on.
        // Example: clock_out with two custom fields goes true, false, then true.
        var captureRequired =
            if (tag == "break") GhModelEmployee.doCaptureBreak() else GhModelEmployee.doCaptureJob()

        if (tag == "clock_out") captureRequired = false

        if (GhModelEmployee.getNumberOfCustomFields(tag) > 0) {
            captureRequired = GhModelEmployee.getNumberOfCustomFields(tag) > 0
        }


        // The type label, the name and the list icon are always shown or hidden together.
        actionName.visibility = if (captureRequired) VISIBLE else GONE
        actionType.visibility = actionName.visibility
        showListButton.visibility = actionName.visibility

        // When the tag has custom fields and the name still reads "please select" or is hidden,
        // the name shows only while some field has no value. Example: 3 fields and 2 values keep
        // it visible, while 3 and 3 hide it.
        if (GhModelEmployee.getNumberOfCustomFields(tag) > 0
            && (actionName.text == MyApplication.instance.getString(R.string.please_select) || actionName.visibility != VISIBLE )
        ) {
            val fields = GhModelEmployee.getCustomFieldsByPunchType(tag)
            val valueMap = GhModelEmployee.getCurrentCustomFieldValuesMapByPunchType(tag)

            actionName.visibility =
                if (fields.size == valueMap.size) GONE else VISIBLE
        }

        // With nothing to capture, the card shrinks to its content, loses the bordered background
        // set by applyStyle, and gives the button 5 px vertical margins. layoutParams must already
        // be set here.
        if (!captureRequired) {
            // Edit layout
            val layoutParams = layoutParams
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
            background = null

            val buttonLayoutParams = actionButton.layoutParams as ConstraintLayout.LayoutParams
            buttonLayoutParams.setMargins(0, 5, 0, 5)
        }


        actionButton.setOnSafeClickListener {
            val builder = AlertDialog.Builder(context!!)


            // Clock out needs no selection, break uses selectedBreak, and the other tags use
            // selectedJob.
            val selectedJobOrBreak = if (punchType == "clock_out") null else {
                if (punchType == "break") selectedBreak else selectedJob
            }

            // A selection is needed when job capture is required or when taking a break (not on clock out)
            if (punchType != "clock_out" && (GhModelEmployee.isJobCaptureRequired()
                        || punchType == "break") && selectedJobOrBreak == null
            ) {

                builder.setMessage(if (punchType == "break") MyApplication.instance.getString(
                    R.string.please_select_break_text
                ) else MyApplication.instance.getString(
                    R.string.please_select_job_text
                ))
                builder.setPositiveButton(
                    MyApplication.instance.getString(R.string.ok)
                ) { dialog: DialogInterface, _: Int -> dialog.dismiss() }

                // Posting defers showing the dialog to the view's message queue instead of showing
                // it inside the click callback.
                post { builder.create().show() }
            } else {

                // tag is the argument captured when this listener was registered, so it matches
                // punchType from the same setViewStyle call.
                if (GhModelEmployee.areCustomFieldsRequired(tag)) {
                    showErrorDialog(
                        this,
                        MyApplication.instance
                            .getString(R.string.please_fill_in_custom_fields)
                    )
                } else {

                    // When location capture is on, a disabled location service or a missing fine
                    // location permission opens the settings dialog and ends this click without
                    // punching.
                    if (GhModelEmployee.doCaptureLocation()) {

                        if (!PunchLocationManager.isLocationEnabled() || ContextCompat.checkSelfPermission(
                                context, Manifest.permission.ACCESS_FINE_LOCATION
                            ) != PackageManager.PERMISSION_GRANTED
                        ) {
                            AppUtils.showLocationSettingsDialog(context)
                            return@setOnSafeClickListener
                        }
                    }

                    // A storage permission requirement for this punch type without a granted
                    // READ_EXTERNAL_STORAGE stops the punch with an error dialog and does nothing
                    // else.
                    if (GhModelEmployee.isStoragePermissionRequired(punchType!!)
                        && ContextCompat.checkSelfPermission(
                            context, Manifest.permission.READ_EXTERNAL_STORAGE
                        ) != PackageManager.PERMISSION_GRANTED
                    ) {
                        AppUtils.showErrorDialog(
                            context, MyApplication.instance
                                .getString(R.string.storage_access_required)
                        ) {
                            // Nothing to do on click
                        }
                    } else {
                        // The punch type is set before either branch, so the camera flow and the
                        // SubmitPunchEvent path both see it.
                        PunchManager.setCurrentPunchType(punchType)

                        if (GhModelEmployee.doCapturePhoto()) {


                            // Hands PunchManager this tag's current custom field values, or an
                            // empty map when the tag has none.
                            PunchManager.setCustomFieldValues(GhModelEmployee.currentCustomFieldValuesMap[tag]
                                ?: emptyMap())

                            val cameraIntent = Intent(
                                context, CameraActivity::class.java
                            )
                            // Started for a result by the punch fragment holding this card: its
                            // onActivityResult submits the punch once the photo is taken.
                            cameraIntent.putExtra("punchTag", true)

                            // findFragment throws if this view is not inside a fragment. The photo
                            // result comes back to that fragment under CAMERA_REQUEST_CODE.
                            FragmentManager.findFragment<Fragment>(this).startActivityForResult(cameraIntent, CAMERA_REQUEST_CODE)
                        } else {
                            PunchManager.setCustomFieldValues(GhModelEmployee.currentCustomFieldValuesMap[tag]
                                ?: emptyMap())

                            // Without photo capture the camera is skipped and a SubmitPunchEvent is
                            // posted on EventBus instead.
                            EventBus.post(SubmitPunchEvent())
                        }
                    }
                }
            }
        }
        // The list icon, the name and the type label all lead to the same list screen.
        showListButton.setOnSafeClickListener {
            navigateToList()
        }

        actionName.setOnSafeClickListener {
            navigateToList()
        }

        actionType.setOnSafeClickListener {
            navigateToList()
        }

        // Break cards without break capture get zero height. This runs after the WRAP_CONTENT set
        // above, so for breaks it wins and the card is hidden while staying in the layout.
        if (tag == "break" && !GhModelEmployee.doCaptureBreak()) {
            val layoutParams = layoutParams
            layoutParams.height = 0
        }

        // Custom field slots are filled last, after the card style and visibility are settled.
        setupCustomFields(tag)
    }

    /**
     * Shows the custom field block only when the tag has fields and at least one value is set. The
     * slots are filled in field order, and a "see more" link opening the list appears when there
     * are more than three fields.
     */
    private fun setupCustomFields(tag: String) {

        val hasAtLeastOneCustomFieldValuesSet =
            GhModelEmployee.getNumberOfCustomFields(tag) > 0 && !GhModelEmployee.areCustomFieldValuesEmpty(
                tag
            )

        customFieldsLayout.visibility = if (hasAtLeastOneCustomFieldValuesSet) VISIBLE else GONE

        if (customFieldsLayout.visibility == VISIBLE) {
            seeMoreCustomFields.visibility =
                if (GhModelEmployee.getNumberOfCustomFields(tag) > 3) VISIBLE else GONE
            seeMoreCustomFields.setOnSafeClickListener {
                navigateToList()
            }

            val fields = GhModelEmployee.getCustomFieldsByPunchType(tag)
            val valueMap = GhModelEmployee.getCurrentCustomFieldValuesMapByPunchType(tag)

            // Fields after the third have no slot and are not shown on the card; only the "see
            // more" link leads to them.
            for (i in 0 until fields.size) {
                when (i) {
                    // Values are looked up by field_id, and a missing map or a missing entry binds
                    // the field with a null value.
                    0 -> bindCustomField(
                        customField1Name,
                        customField1Value,
                        fields[i],
                        valueMap?.get(fields[i].field_id)
                    )

                    1 -> bindCustomField(
                        customField2Name,
                        customField2Value,
                        fields[i],
                        valueMap?.get(fields[i].field_id)
                    )

                    2 -> bindCustomField(
                        customField3Name,
                        customField3Value,
                        fields[i],
                        valueMap?.get(fields[i].field_id)
                    )
                }
            }
        }
    }

    /**
     * Fills the three texts and builds two drawables from the same colour resource: a bordered
     * card with a 4 px stroke and 15 px corners, and a filled button whose 100 px radius rounds
     * its ends.
     */
    private fun applyStyle(type: String, name: String, actionButtonName: String, colorRes: Int) {
        actionType.text = type
        actionName.text = name
        actionButton.text = actionButtonName

        // Card border and button background both use the given color resource
        val cardBackground = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            setStroke(4, ContextCompat.getColor(context, colorRes)) // Dynamic border color
            cornerRadius = 15f // Rounded corners
        }
        background = cardBackground

        val buttonBackground = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            setColor(ContextCompat.getColor(context, colorRes)) // Action button color
            cornerRadius = 100f // Fully rounded corners for button
        }
        actionButton.background = buttonBackground
    }

    /**
     * Records punchType in PunchManager before navigating so the list screen can read it. Break
     * goes to the break list and the other tags go to the job list, unless the tag has custom
     * fields, which sends every tag to the custom field list. Example: transfer with no fields
     * goes to jobListFragment, while break with two fields goes to customFieldsListFragment.
     */
    fun navigateToList() {
        PunchManager.setCurrentPunchType(punchType)
        var destinationFragmentId =
            if (punchType == "break") R.id.breakListFragment else R.id.jobListFragment
        val navOptions = navOptions {
            anim {
                enter = R.anim.slide_in_right
                exit = R.anim.slide_out_left
                popEnter = R.anim.slide_in_left
                popExit = R.anim.slide_out_right
            }
        }

        if (GhModelEmployee.getNumberOfCustomFields(punchType!!) > 0) {
            if (punchType == "resume_work") {
                // For resume_work, the last punch's values are copied into the current values map
                // before the custom field list opens.
                GhModelEmployee.updateCurrentValuesMapWithLastPunchValues(punchType!!)
            }
            destinationFragmentId = R.id.customFieldsListFragment
        }

        val args = Bundle()
        args.putString("punchTag", punchType)

        // findNavController throws if no NavController is set on this view or one of its parents.
        val navController = Navigation.findNavController(this)

        navController.navigate(destinationFragmentId, args, navOptions)
    }


    companion object {

        /**
         * The host fragment must match this request code in its activity result handling to submit
         * the punch after the photo.
         */
        const val CAMERA_REQUEST_CODE = 104


        /**
         * Shows a one-button message dialog, posted to the view's queue like the selection prompt.
         */
        private fun showErrorDialog(view: PunchActionView, msg: String) {
            val builder = AlertDialog.Builder(view.context!!)
            builder.setMessage(msg)
            builder.setPositiveButton(
                MyApplication.instance.getString(R.string.ok)
            ) { dialog: DialogInterface, which: Int -> dialog.dismiss() }
            view.post { builder.create().show() }
        }


        /**
         * Builds the type label from the base text and the field names. The names are appended
         * only while the tag's values are all empty, or always for clock_out. Each name is added
         * with a leading ", ", which is cut when the base text was empty. Example: clock_in with
         * job capture and fields Site and Task gives "Job, Site, Task"; clock_out gives "Site,
         * Task".
         */
        private fun appendCustomFieldNames(tag: String, text: String): String {
            var text = text
            // Without job capture the base text is dropped for every tag, break included.
            if (!GhModelEmployee.doCaptureJob()) text = ""
            if (GhModelEmployee.getNumberOfCustomFields(tag) > 0
                && (GhModelEmployee.areCustomFieldValuesEmpty(tag) || tag == "clock_out")
            ) {
                val fieldsByPunchType = GhModelEmployee.getCustomFieldsByPunchType(tag)

                if (fieldsByPunchType != null) {
                    for (field in fieldsByPunchType) {
                        text += ", " + field.field_name
                    }
                }
            }
            // Since && binds tighter than ||, the leading ", " is removed for clock_out, or
            // whenever job capture is off, provided the text is longer than two characters.
            if (tag == "clock_out" && text.length > 2 || !GhModelEmployee.doCaptureJob() && text.length > 2) {
                text = text.substring(2, text.length)
            }
            return text
        }


        /**
         * Sets the field name, then picks the value text by field type. Non-file fields with a
         * value show the value, or its path for "group". File fields list their file names. When
         * there is nothing to show, a required or optional hint is set instead.
         */
        private fun bindCustomField(
            nameView: TextView, valueView: TextView, field: CustomField, value: CustomFieldValue?
        ) {
            nameView.text = field.field_name
            nameView.visibility = VISIBLE

            if (value != null) {

                if (value.value.length > 0 && field.field_type.compareTo("file") != 0) {
                    if (field.field_type.compareTo("group") == 0) {
                        valueView.text = value.path

                    } else {


                        valueView.text = value.value
                    }

                } else if (value.files.isNotEmpty()) {

                    if (field.field_type.compareTo("file") == 0) {
                        var filesString = ""

                        for (f in value.files) {
                            filesString += f.file_name + ", "
                        }

                        // files is non-empty here, so the string ends with ", " and cutting two
                        // characters is in range. Example: a.pdf and b.jpg give "a.pdf, b.jpg".
                        filesString = filesString.substring(0, filesString.length - 2)

                        valueView.text = filesString
                    }
                } else {
                    // An is_required of 2 shows the required hint; any other value shows optional.
                    valueView.hint =
                        if (field.is_required == 2) MyApplication.instance
                            .getString(R.string.required) else MyApplication.instance
                            .getString(R.string.optional)
                }
            } else {
                valueView.hint =
                    if (field.is_required == 2) MyApplication.instance
                        .getString(R.string.required) else MyApplication.instance
                        .getString(R.string.optional)
            }

            // The value view is made visible in every case, whether it holds a value or only a
            // hint.
            valueView.visibility = VISIBLE
        }
    }


}
