/*
 * Shows the custom fields a user fills in for one punch type and attaches picked files to them.
 * onViewCreated reads the punch tag and read-only flag from the arguments, builds the field list
 * and hands it to a CustomFieldsAdapter. The adapter calls back into this fragment through
 * CustomFieldCallback. A selected field opens a break, job or field-group screen; a file-picker
 * result is checked for count, name, extension and size before it is added to the value map that
 * GhModelEmployee keeps for the punch type. Both paths need the adapter, punchTag and readOnly set
 * in onViewCreated.
 */
package com.norvinia.time_and_attendance.fragment

import android.Manifest
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.norvinia.time_and_attendance.R
import com.norvinia.time_and_attendance.callbacks.CustomFieldCallback
import com.norvinia.time_and_attendance.data.employee.CustomField
import com.norvinia.time_and_attendance.data.employee.CustomFieldFile
import com.norvinia.time_and_attendance.data.employee.CustomFieldValue
import com.norvinia.time_and_attendance.data.employee.GhModelEmployee
import com.norvinia.time_and_attendance.events.EventBus
import com.norvinia.time_and_attendance.events.errors.CustomFieldUpdatedEvent
import com.norvinia.time_and_attendance.util.AppUtils
import com.norvinia.time_attendance.adapter.CustomFieldsAdapter
import com.norvinia.time_attendance.util.getDataColumn
import com.norvinia.time_attendance.util.getDisplayName
import java.io.File

class PunchCustomFieldsListFragment : BaseFragment(), CustomFieldCallback {

    /**
     * Request code sent with the permission request; onRequestPermissionsResult uses it to tell
     * its own result from others.
     */
    private val permissionRequestCode = 108
    /**
     * Cap on attached files per field, compared against the count the field would have after
     * adding one more.
     */
    private val maxFileCount = 5
    private var permissionsRequested = false
    private var punchTag: String = ""
    /**
     * Set from the arguments in onViewCreated and read with !! there and when the adapter is
     * built, so it must be assigned before those reads.
     */
    private var readOnly: Boolean? = null
    /**
     * The adapter gets this same list instance, so it is cleared and rebuilt in onViewCreated
     * rather than replaced.
     */
    private val customFields = mutableListOf<CustomField>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(
            R.layout.fragment_custom_fields_list, container, false
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // A missing tag becomes "", which matches no branch below, so only the fields returned for
        // that punch type are listed.
        punchTag = arguments?.getString("punchTag") ?: ""
        readOnly = arguments?.getBoolean("readonly", false)
        // Clearing first keeps a recreated view from listing the same fields twice.
        customFields.clear()
        when (punchTag) {
            "break" -> {
                val breakCustomField = GhModelEmployee.breakCustomField
                if (GhModelEmployee.doCaptureBreak() && breakCustomField != null) {
                    // This branch runs only when doCaptureBreak() is true, so the expression
                    // always yields 2 here. The change is made on the shared model object, not on
                    // a copy.
                    breakCustomField.is_required =
                        if (!GhModelEmployee.doCaptureBreak()
                        ) 0 else 2
                    customFields.add(breakCustomField)
                }
            }
            "transfer" -> {
                val jobCustomField = GhModelEmployee.jobCustomField
                if (GhModelEmployee.doCaptureJob() && jobCustomField != null) {
                    // is_required becomes 0 when job capture is optional and 2 when it is
                    // required. The value is written onto the shared jobCustomField object.
                    jobCustomField.is_required =
                        if (!GhModelEmployee.isJobCaptureRequired()
                        ) 0 else 2
                    customFields.add(jobCustomField)
                }
            }
            "resume_work" -> {
                val jobCustomField = GhModelEmployee.jobCustomField
                // Same job-field setup as the transfer branch.
                if (GhModelEmployee.doCaptureJob() && jobCustomField != null) {
                    jobCustomField.is_required =
                        if (!GhModelEmployee.isJobCaptureRequired()
                        ) 0 else 2
                    customFields.add(jobCustomField)
                }
            }
            "clock_in" -> {
                val jobCustomField = GhModelEmployee.jobCustomField
                // Same job-field setup as the transfer branch.
                if (GhModelEmployee.doCaptureJob() && jobCustomField != null) {
                    jobCustomField.is_required =
                        if (!GhModelEmployee.isJobCaptureRequired()
                        ) 0 else 2
                    customFields.add(jobCustomField)
                }
            }
        }
        // Fields for the punch type are appended after any break or job field, so that field is
        // always first in the list.
        customFields.addAll(GhModelEmployee.getCustomFieldsByPunchType(punchTag))

        val customFieldsList = view.findViewById<RecyclerView>(
            R.id.custom_fields_list
        )
        customFieldsList.apply {
            layoutManager = LinearLayoutManager(requireContext())
            // The fragment itself is passed as the CustomFieldCallback that receives selection and
            // intent results.
            adapter =
                CustomFieldsAdapter(context!!, customFields, punchTag, readOnly!!, this@PunchCustomFieldsListFragment)
        }
        // "Please select" appears only when the screen is editable and has fields. A read-only or
        // empty screen shows the clock in/out title instead.
        if (!readOnly!! && customFields.size != 0) {
            view.findViewById<TextView>(R.id.toolbar_title)
                ?.run { text = getString(R.string.please_select) }
        } else {
            view.findViewById<TextView>(R.id.toolbar_title)
                ?.run { text = getString(R.string.clockInOut) }
        }

        // The empty-list message and the list contents both depend on customFields, so they stay
        // consistent.
        view.findViewById<TextView>(R.id.no_custom_fields_text).visibility =
            if (customFields.size == 0) View.VISIBLE else View.GONE

        AppUtils.logEvent(
            getString(R.string.category_ui),
            getString(R.string.oncreateview),
            getString(R.string.punchcustomfieldslistfragment),
            0L
        )
    }

    /**
     * The permissions are checked again on every resume, but the flag below limits the request to
     * one per fragment instance.
     */
    override fun onResume() {
        super.onResume()
        val granted = PackageManager.PERMISSION_GRANTED
        val permissionExternalStorage = ContextCompat
            .checkSelfPermission(requireActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)
        val permissionCamera = ContextCompat
            .checkSelfPermission(requireActivity(), Manifest.permission.CAMERA)
        // Asks once for this screen while storage read or camera is missing, so a refusal (or a
        // platform that never grants storage read) does not bring the request back on each
        // resume. The request also includes write storage.
        if (
            !permissionsRequested && (permissionExternalStorage != granted
            || permissionCamera != granted)
        ) {
            permissionsRequested = true
            requestPermissions(
                arrayOf(
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.CAMERA
                ),
                permissionRequestCode
            )
        }

    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        // The result of this fragment's own request is consumed without action, so a refusal only
        // affects later file access. Other request codes go to the superclass.
        if (requestCode != permissionRequestCode) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    override fun onCustomFieldSelected(customField: CustomField) {
        // The tag is read from the arguments again rather than from punchTag. The
        // "customSelection" entry tells the destination screen that the open came from this list.
        val idBundle = bundleOf(
            "field_id" to customField.field_id,
            "punchTag" to (arguments?.getString("punchTag") ?: ""),
            "customSelection" to "yes"
        )
        // field_type decides where to go: "break" opens the break list, "job" opens the job list,
        // and any other type opens the generic field group screen.
        when (customField.field_type) {
            "break" ->
                findNavController()
                    .navigate(R.id.breakListFragment, idBundle, null)
            "job" ->
                findNavController()
                    .navigate(R.id.jobListFragment, idBundle, null)
            else ->
                findNavController()
                    .navigate(R.id.customFieldGroupFragment, idBundle, null)
        }
        setActionBarVisible(true)
    }

    override fun onIntentResult(id: String, result: Pair<Int, Intent?>) {
        // Invoked with a picker result for field id. A null intent or a result without a data URI
        // changes nothing.
        if (result.second != null) {
            result.second?.data?.let {
                val sizeKB = AppUtils.getFileSizeKb(it)
                val fileName = AppUtils.getFileName(it)
                val currentValuesMap = GhModelEmployee
                    .getCurrentCustomFieldValuesMapByPunchType(punchTag)
                // count is the file total after this one is added, or 0 when the field has no
                // entry or no file list. For example, 5 existing files give 6, which exceeds 5 and
                // shows the alert; 4 existing files give 5 and pass.
                var count = 0
                if (currentValuesMap.containsKey(id)) {
                    val files = currentValuesMap[id]?.files
                    if (files != null) {
                        count = files.size + 1
                    }
                }
                if (count > maxFileCount) {
                    showAlert(
                        getString(R.string.app_name),
                        getString(R.string.max_files_attached)
                    )
                    return
                }
                // A duplicate means an exact, case-sensitive match of the file name against files
                // already attached to this field.
                val duplicate = GhModelEmployee
                    .getCurrentCustomFieldValuesMapByPunchType(punchTag)[id]?.files?.any {
                    it.file_name.compareTo(fileName) == 0
                } ?: false
                if (duplicate) {
                    showAlert(
                        getString(R.string.app_name),
                        getString(R.string.duplicate_file, fileName)
                    )
                    return
                }
                val supportedFileExtensions = setOf(
                    "aac",
                    "avi",
                    "bmp",
                    "doc",
                    "docx",
                    "eml",
                    "gif",
                    "heic",
                    "heif",
                    "html",
                    "jpeg",
                    "jpg",
                    "m4a",
                    "m4v",
                    "mkv",
                    "mov",
                    "mp3",
                    "mp3",
                    "mp4",
                    "mpe",
                    "mpeg",
                    "mpg",
                    "msg",
                    "odp",
                    "ods",
                    "odt",
                    "oga",
                    "ogg",
                    "ogm",
                    "ogv",
                    "pdf",
                    "png",
                    "ppt",
                    "pptx",
                    "rtf",
                    "svg",
                    "tif",
                    "tiff",
                    "txt",
                    "weba",
                    "webm",
                    "webp",
                    "xls",
                    "xlsx"
                )
                // Takes the text after the last dot; a name without a dot gives "", which is never
                // in the set. The extension is matched in lowercase, so "PDF" passes as "pdf".
                val fileExtension = fileName.substringAfterLast(".", "").lowercase()
                if (!supportedFileExtensions.contains(fileExtension)) {
                    showAlert(
                        getString(R.string.app_name),
                        getString(R.string.unsupported_file_type)
                    )
                    return
                }
                // The limit includes 8000 KB itself: 8000 passes, and 8001 shows the size alert.
                if (sizeKB <= 8000L) {
                    val view = requireView().findViewById<RecyclerView>(R.id.custom_fields_list)
                    val adapter = view.adapter as CustomFieldsAdapter
                    // The adapter's context, the field lookup and punchType below all come from
                    // the adapter bound in onViewCreated.
                    val context = adapter.context
                    val data = result.second
                    val selectedFileName = AppUtils.getFileName(data?.data)
                    val currentFileValuesMap = GhModelEmployee.getCurrentCustomFieldValuesMapByPunchType(adapter.punchType)
                    // When getPath cannot resolve a path, the file is stored with an empty path,
                    // not left out.
                    val filePath = data?.data?.let { getPath(context, it)
                    } ?: ""
                    // An empty name skips the map update, but the event and refresh below still
                    // run.
                    if (selectedFileName.isNotEmpty()) {
                        val customField = adapter.findFieldById(id)
                        // For an existing entry, the file list is copied, extended and assigned
                        // back. An entry whose files are null is left unchanged.
                        if (currentFileValuesMap.containsKey(id)) {
                            if (currentFileValuesMap[id]?.files != null) {
                                val files = currentFileValuesMap[id]!!.files!!.toMutableList()
                                files.add(CustomFieldFile(selectedFileName, filePath))
                                currentFileValuesMap[id]!!.files = files
                            }
                        } else {
                            // A new value is built from the adapter's field with an empty value
                            // string and the field name in two places. It relies on the field,
                            // is_required and day_level being non-null.
                            currentFileValuesMap[id] = CustomFieldValue(
                                customField!!.field_id,
                                customField.field_type,
                                customField.field_name,
                                "",
                                customField.field_name, customField.is_required!!, customField.day_level!!,
                                mutableListOf(CustomFieldFile(selectedFileName, filePath))
                            )
                        }
                    }
                    // The event carries the field id so other listeners can refresh that field.
                    val event = CustomFieldUpdatedEvent()
                    event.fieldId = id
                    EventBus.post(event)
                    adapter.notifyDataSetChanged()
                } else {
                    showAlert(
                        getString(R.string.app_name),
                        getString(R.string.file_size_too_big)
                    )
                    return
                }
            }
        }
    }

    // Resolves a file system path for a picked document, or null when it can't be determined.
    private fun getPath(context: Context, uri: Uri): String? {
        // Document URIs are resolved by their provider authority. A document URI from any other
        // authority falls through to the final null.
        if (DocumentsContract.isDocumentUri(context, uri)) {
            if ("com.android.externalstorage.documents" == uri.authority) {
                val docId = DocumentsContract.getDocumentId(uri)
                // The document id has the form "volume:relative/path". "primary:Pictures/a.jpg"
                // becomes the external storage directory plus "/Pictures/a.jpg". Any other volume,
                // such as "vol:dir/a.pdf", becomes "storage/vol/dir/a.pdf", with no leading slash.
                val split = docId.split(":").toTypedArray()
                return if ("primary".equals(split[0], ignoreCase = true)) {
                    if (split.size > 1) {
                        Environment.getExternalStorageDirectory().toString() + "/" + split[1]
                    } else {
                        Environment.getExternalStorageDirectory().toString() + "/"
                    }
                } else {
                    "storage/" + docId.replace(":", "/")
                }
            } else if ("com.android.providers.downloads.documents" == uri.authority) {
                // When the provider reports a display name, the path is taken to be in the public
                // Download folder under that name, and no other lookup is made.
                val displayName = getDisplayName(context, uri)
                if (displayName != null) {
                    return Environment.getExternalStorageDirectory().toString() + "/Download/" + displayName
                }
                var id = DocumentsContract.getDocumentId(uri)
                // A "raw:" id holds a path directly; it is returned only when a file exists there.
                if (id.startsWith("raw:")) {
                    id = id.replaceFirst("raw:".toRegex(), "")
                    if (File(id).exists()) {
                        return id
                    }
                }
                // Otherwise the id is read as a number, appended to the public downloads content
                // URI, and the data column of that row is queried.
                val contentUri = ContentUris.withAppendedId(
                    Uri.parse("content://downloads/public_downloads"), java.lang.Long.valueOf(id)
                )
                return getDataColumn(context, contentUri, null, null)
            } else if ("com.android.providers.media.documents" == uri.authority) {
                val docId = DocumentsContract.getDocumentId(uri)
                val split = docId.split(":").toTypedArray()
                // The id prefix picks the MediaStore table, and the part after the colon is the
                // row _id. Any other prefix passes a null URI to getDataColumn.
                val contentUri: Uri? = when (split[0]) {
                    "image" -> MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                    "video" -> MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                    "audio" -> MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                    else -> null
                }
                return getDataColumn(context, contentUri, "_id=?", arrayOf(split[1]))
            }
        } else if ("content".equals(uri.scheme, ignoreCase = true)) {
            // For Google Photos content URIs the last path segment is returned as the path. Other
            // content URIs are queried for their data column.
            return if ("com.google.android.apps.photos.content" == uri.authority) {
                uri.lastPathSegment
            } else {
                getDataColumn(context, uri, null, null)
            }
        } else if ("file".equals(uri.scheme, ignoreCase = true)) {
            // A file URI already carries its path.
            return uri.path
        }
        return null
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
