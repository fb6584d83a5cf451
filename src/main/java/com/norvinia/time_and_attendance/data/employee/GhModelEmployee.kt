/*
 * Holds the signed-in employee's time-and-attendance state in one process-wide object: settings,
 * last punch, jobs, breaks, shifts and custom fields. State comes in from three places: a server
 * map through configEmployeeWithData, a stored Employee row through restoreEmployeeFrom or
 * checkLastPunch, and a local Punch through updateEmployeeStatusWithPunch. It goes back out
 * through createEmployee and updateEmployee. Raw JSON strings such as job_list, break_list and
 * customFieldsList are kept alongside the lists and maps parsed from them, and most parse helpers
 * return empty results on bad input. Field definitions must be parsed into customFieldsMap before
 * any saved values are parsed, because value parsing looks up each field by punch type.
 */
package com.norvinia.time_and_attendance.data.employee

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.SystemClock
import android.util.Base64
import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import com.norvinia.time_and_attendance.R
import com.norvinia.time_and_attendance.application.MyApplication
import com.norvinia.time_and_attendance.data.database.AppDataBase
import com.norvinia.time_and_attendance.data.database.AppDataRepository
import com.norvinia.time_and_attendance.data.punch.Punch
import com.norvinia.time_and_attendance.data.punch.PunchManager
import com.norvinia.time_and_attendance.data.session.Permission
import com.norvinia.time_and_attendance.data.session.UserSession
import com.norvinia.time_and_attendance.events.EventBus
import com.norvinia.time_and_attendance.events.errors.SessionSavedEvent
import com.norvinia.time_and_attendance.notification.NotificationHelper
import com.norvinia.time_and_attendance.notification.NotificationType
import com.norvinia.time_and_attendance.util.AppUtils
import com.norvinia.time_attendance.serialization.CustomFieldAdapter
import com.norvinia.time_attendance.serialization.CustomFieldFileAdapter
import com.norvinia.time_attendance.serialization.EmployeeJobAdapter
import org.joda.time.DateTime
import org.joda.time.DateTimeUtils
import java.io.StringReader
import java.util.Collections

object GhModelEmployee {
    /**
     * Parsed from break_list and sorted by break_type. It is the option list of breakCustomField
     * and is searched by getCurrentBreakType.
     */
    var employeeBreakList: List<EmployeeBreak> = Collections.emptyList()
    var company_id: Int? = null
    var company_employee_id: String? = null
    var fname: String? = null
    var lname: String? = null
    var pincode: String? = null
    var location_required_from_clock: Boolean? = null
    var photo_required_from_clock: Boolean? = null
    /**
     * 1 or 2 means a job is captured (doCaptureJob), and only 2 makes it required
     * (isJobCaptureRequired).
     */
    var job_capture: Int? = null
    var break_capture: Boolean? = null
    var last_punch_status: String? = null
    var last_punch_uuid: String? = null
    /**
     * Holds epoch seconds: it is subtracted from System.currentTimeMillis() / 1000 when elapsed
     * time and segment limits are worked out.
     */
    var last_punch_time: Long? = null
    var last_punch_address: String? = null
    var last_punch_latitude: Double? = null
    var last_punch_longitude: Double? = null
    var last_punch_timezone: String? = null
    /**
     * work_duration and work_start_time are read as milliseconds by scheduleReminderNotifications,
     * through DateTime(millis) and plusMillis.
     */
    var work_duration: Long? = null
    var work_start_time: Long? = null
    /**
     * These record the work start and duration that reminders were last scheduled for.
     * configEmployeeWithData schedules again only when work_start_time differs from
     * last_work_start_time.
     */
    var last_work_duration: Long? = null
    var last_work_start_time: Long? = null
    /**
     * The last punch expressed on the SystemClock.elapsedRealtime scale in seconds, which is
     * elapsed now minus the seconds since the punch. checkEnforceBreakTime compares it against
     * elapsedRealtime, not wall-clock time.
     */
    var last_punch_elapsed_time: Long? = null
    /**
     * Both segment limits are in hours (getMaxWorkSegment multiplies by 3600). checkLastPunch
     * treats null or 0.0 as no limit.
     */
    var max_work_segment: Double? = null
    var max_break_segment: Double? = null
    /**
     * The value 1 switches job parsing to the grouped format (parseGroupJobs) and enables
     * parseLastJobPath.
     */
    var job_by_group: Int? = null
    /**
     * Both hold raw JSON arrays from the server or the stored row. parseJobs, parseGroupJobs and
     * parseBreaks decode them on demand.
     */
    var job_list: String? = null
    var break_list: String? = null
    var last_job_name: String? = null
    var last_job_id: String? = null
    /**
     * With job_by_group == 1 this is a JSON array of strings that parseLastJobPath decodes into
     * last_job_path_list.
     */
    var last_job_path: String? = null
    var last_break: String? = null
    var last_break_id: String? = null
    /**
     * The *_data fields hold Base64 image bytes that the Bitmap getters decode. faceid_image and
     * profile_image are compared by checkFaceIdImage and checkProfileImage to detect a change.
     */
    var faceid_image: String? = null
    var faceid_image_data: String? = null
    var punch_faceid_image_data: String? = null
    /**
     * Set to true by checkFaceIdImage. In this object it goes back to false only in cleanEmployee,
     * and the same holds for profile_image_updated.
     */
    var faceid_image_updated: Boolean = false
    var profile_image: String? = null
    var profile_image_data: String? = null
    var profile_image_updated: Boolean = false
    var photo_required_from_mobile: Boolean? = null
    var location_required_from_mobile: Boolean? = null
    /**
     * Filled only when job_by_group == 1, so with flat jobs it keeps whatever it held before.
     */
    var last_job_path_list: List<String> = Collections.emptyList()
    var is_continuous_tracking_enabled: Boolean? = null
    /**
     * Rebuilt from the UserSession flags by setTabBarOptions. It is null after cleanEmployee until
     * the next rebuild.
     */
    var tabBarOptions: ArrayList<Permission>? = null

    /**
     * A JSON object of string values that also carries "job_id" and "punch_type". It is written by
     * saveLastPunchBeforeBreakInfo and read back by findCustomFieldValue.
     */
    var lastPunchInfo: String = ""
    /**
     * A raw JSON object whose keys are punch types and whose values are arrays of field
     * definitions. parseCustomFields decodes it.
     */
    var customFieldsList: String? = null
    /**
     * Gson JSON of the whole userData map from configEmployeeWithData, or the stored copy after a
     * restore.
     */
    var employeeDebugData: String = ""
    /**
     * Maps a punch type to its field definitions. A punch type with no definitions has no key, and
     * getCustomFieldsByPunchType then returns an empty list.
     */
    var customFieldsMap: Map<String, List<CustomField>> = emptyMap()
    /**
     * Index of every field id, and of every leaf group id for group fields, to a CustomFieldValue
     * template. parseCustomFields only adds or overwrites keys, so ids from earlier parses stay
     * until cleanEmployee clears the map.
     */
    var customFieldsValueMap: MutableMap<String, CustomFieldValue> = LinkedHashMap()
    /**
     * The custom-field values of the last punch, keyed by field id, and scoped to that punch's
     * type when they are parsed.
     */
    var lastCustomFieldValuesMap: Map<String, CustomFieldValue> = emptyMap()
    /**
     * The user's in-progress values, bucketed by punch type and then by field id.
     */
    var currentCustomFieldValuesMap: MutableMap<String, MutableMap<String, CustomFieldValue>> = LinkedHashMap()
    /**
     * Values of the last work punch (clock_in, transfer, resume_work and similar), carried across
     * a break or clock-out. updateCurrentValuesMapWithLastPunchValues applies them once and then
     * clears them.
     */
    var lastPunchBeforeBreakCustomFieldValuesMap: MutableMap<String, CustomFieldValue> = LinkedHashMap()

    /**
     * The five buckets are created up front so that getCurrentCustomFieldValuesMapByPunchType
     * returns a live map for these types. For any other type it returns a detached empty map, and
     * writes to that map are lost.
     */
    init {
        // Initialize CustomField value map
        currentCustomFieldValuesMap["clock_in"] = LinkedHashMap()
        currentCustomFieldValuesMap["clock_out"] = LinkedHashMap()
        currentCustomFieldValuesMap["transfer"] = LinkedHashMap()
        currentCustomFieldValuesMap["break"] = LinkedHashMap()
        currentCustomFieldValuesMap["resume_work"] = LinkedHashMap()
    }

    /**
     * JSON of the last punch's values, keyed by field id. File fields hold lists of {file_name,
     * cf_file_id} and other fields hold strings. This is the format parseLastCustomFieldValues
     * reads.
     */
    var lastCustomFieldValueList: String? = null
    /**
     * Server copy of the last work punch's values. configEmployeeWithData parses it into the
     * pre-break snapshot when the current status is a work status.
     */
    var lastWorkPunchCustomFieldValueList: String? = null
    /**
     * Job id and punch type of the last work punch. Both are "" rather than null after a restore,
     * because findCustomFieldValue never returns null.
     */
    var lastPunchBeforeBreakJobId: String? = null
    var lastPunchBeforeBreakPunchType: String? = null

    /**
     * Synthetic fields with required level 1 that present the break list and the job list as
     * selectable options. They are rebuilt after every configure or restore.
     */
    var breakCustomField: CustomField? = null
    var jobCustomField: CustomField? = null

    /**
     * Shift strings are raw JSON. Only nearest_shifts is decoded here, by parseNearestShifts.
     */
    var scheduled_restriction: Boolean? = null
    var next_shifts: String? = null
    var last_shifts: String? = null
    var nearest_shifts: String? = null
    /**
     * Stored and copied to the Employee row but not read by any logic in this object.
     */
    var early_clock_in_threshold: Long? = null
    /**
     * Comma-separated operation names, expanded into avaliablePunchOperationsMap.
     */
    var available_punch_operations: String? = null

    var enforce_break_configs: String? = null
    /**
     * Decoded from enforce_break_configs. If the list is non-empty, isBreakEnforced becomes true.
     */
    var employeeBreakConfigList: List<EmployeeBreakConfig> = Collections.emptyList()
    /**
     * Recomputed from employeeBreakConfigList by checkEnforceBreakTime.
     */
    var isBreakEnforced: Boolean = false
    /**
     * Starts true. It becomes false when an enforced break begins, and checkEnforceBreakTime turns
     * it true again once the configured minutes have passed.
     */
    var breakTimeup: Boolean = true

    /**
     * Never null after any configure, restore or update, because parseNearestShifts returns an
     * all-zero shift instead of null. The !! uses in the schedule getters depend on one of those
     * calls having run.
     */
    var nearestEmployeeShift: EmployeeShift? = null
    var nextShiftsList: List<EmployeeShift> = Collections.emptyList()
    var lastShiftsList: List<EmployeeShift> = Collections.emptyList()

    /**
     * Keys and values are both operation names. Entries are only added, so names from an earlier
     * call stay when a later list is shorter.
     */
    var avaliablePunchOperationsMap: MutableMap<String, String> = LinkedHashMap()

    /**
     * 15 minutes in milliseconds: 15 × 60 × 1000 = 900,000.
     */
    private const val NOTIFICATION_OFFSET_MILLISECOND: Long = 15 * 60L * 1000

    /**
     * Maps each leaf job id to its display path. A top-level leaf maps to its own name and nested
     * leaves map to "A > B > C". It is filled by createJobsValueMap and is never cleared in this
     * object.
     */
    var jobsValueMap: MutableMap<String, String> = LinkedHashMap()
    /**
     * Maps each leaf job id to its EmployeeJob. It is cleared and rebuilt by every parseJobs call.
     */
    var jobsMap: MutableMap<String, EmployeeJob> = LinkedHashMap()
    var employeeJobList: List<EmployeeJob> = Collections.emptyList()
    /**
     * Filled only when job_by_group == 1. Otherwise it keeps its previous contents.
     */
    var employeeGroupJobList: List<EmployeeGroupJob> = Collections.emptyList()

    /**
     * Gives 0.0 both when the key is absent and when the value is not a Double, for example a
     * String.
     */
    private fun getDoubleForField(map: Map<String, Any>, key: String): Double {
        return if (map.containsKey(key)) {
            (map[key] as? Double) ?: 0.0
        } else {
            0.0
        }
    }

    /**
     * Gives "" when the key is absent or the value is null or not a String. As a result, a missing
     * last_punch_status becomes "", which isClockedIn and isWorkStatus count as working.
     */
    private fun getStringForField(map: Map<String, Any>, key: String): String {
        return if (map.containsKey(key)) {
            (map[key] as? String) ?: ""
        } else {
            ""
        }
    }

    /**
     * Reloads only the pre-break job id and punch type from the stored row. It does not rebuild
     * lastPunchBeforeBreakCustomFieldValuesMap.
     */
    fun restoreLastWorkCustomFieldsOnly(employee: Employee) {
        lastPunchInfo = employee.last_work_custom_fields ?: ""
        lastPunchBeforeBreakJobId = findCustomFieldValue("job_id", lastPunchInfo)
        lastPunchBeforeBreakPunchType = findCustomFieldValue("punch_type", lastPunchInfo)
    }

    /**
     * Rebuilds the whole in-memory state from a stored Employee row. Job parsing here is always
     * flat, because job_by_group is not read from the row. UserSession flags are not loaded, so
     * setTabBarOptions uses whatever the session currently holds.
     */
    fun restoreEmployeeFrom(employee: Employee) {
        company_id = employee.company_id
        company_employee_id = employee.company_employee_id
        fname = employee.fname
        lname = employee.lname
        photo_required_from_mobile = employee.photo_required_from_mobile
        location_required_from_mobile = employee.location_required_from_mobile
        is_continuous_tracking_enabled = employee.is_continuous_tracking_enabled
        job_capture = employee.job_capture
        break_capture = employee.break_capture
        last_punch_status = employee.last_punch_status
        last_punch_uuid = employee.last_punch_uuid
        last_punch_time = employee.last_punch_time
        last_punch_address = employee.last_punch_address
        last_punch_latitude = employee.last_punch_latitude
        last_punch_longitude = employee.last_punch_longitude
        last_punch_timezone = employee.last_punch_timezone
        max_work_segment = employee.max_work_segment
        max_break_segment = employee.max_break_segment
        job_list = employee.job_name
        break_list = employee.break_name
        last_job_name = employee.last_job_name
        last_job_id = employee.last_job_id
        last_job_path = employee.last_job_path
        last_break = employee.last_break
        last_break_id = employee.last_break_id
        faceid_image = employee.faceid_image
        faceid_image_data = employee.faceid_image_data
        punch_faceid_image_data = employee.punch_faceid_image_data
        profile_image = employee.profile_image
        profile_image_data = employee.profile_image_data
        scheduled_restriction = employee.scheduled_restriction
        next_shifts = employee.next_shifts
        last_shifts = employee.last_shifts
        nearest_shifts = employee.nearest_shifts
        early_clock_in_threshold = employee.early_clock_in_threshold
        lastCustomFieldValueList = employee.last_custom_fields_value
        customFieldsList = employee.custom_fields_setting_str
        // Must run before the parseLastCustomFieldValues calls below, because they find each field
        // definition in customFieldsMap by punch type.
        customFieldsMap = parseCustomFields()
        enforce_break_configs = employee.enforce_break_configs
        nearestEmployeeShift = parseNearestShifts(nearest_shifts)
        employeeJobList = parseJobs()
        employeeBreakList = parseBreaks()
        // Built after parseJobs, so the options argument is the freshly parsed employeeJobList.
        jobCustomField = CustomField(
            "job_id",
            MyApplication.instance.resources.getString(R.string.job_text),
            "job",
            1,
            "",
            "clock_in",
            employeeJobList,
            false,
            "",
            "",
            Collections.emptyList<CustomFieldFile>(),
            ""
        )

        breakCustomField = CustomField(
            "break_id",
            MyApplication.instance.resources.getString(R.string.break_text),
            "break",
            1,
            "",
            "clock_in",
            employeeBreakList,
            false,
            "",
            "",
            Collections.emptyList<CustomFieldFile>(),
            ""
        )

        // Adds to jobsValueMap without clearing it first.
        createJobsValueMap(employeeJobList)

        // An empty status makes getCustomFieldById find no definitions, so the result is an empty
        // map.
        lastCustomFieldValuesMap =
            parseLastCustomFieldValues(lastCustomFieldValueList ?: "", last_punch_status ?: "")
        setTabBarOptions()
        employeeDebugData = employee.employee_debug_data ?: ""

        last_work_duration = employee.last_work_duration
        last_work_start_time = employee.last_work_start_time
        last_punch_elapsed_time = employee.last_punch_elapsed_time

        // lastPunchInfo is read from the row here and not from the server. That keeps the
        // pre-break snapshot across restarts.
        lastPunchInfo = employee.last_work_custom_fields ?: ""

        lastPunchBeforeBreakJobId = findCustomFieldValue("job_id", lastPunchInfo)
        lastPunchBeforeBreakPunchType = findCustomFieldValue("punch_type", lastPunchInfo)

        // findCustomFieldValue returns "" when punch_type is missing, so the !! holds. A "" punch
        // type then yields an empty map.
        lastPunchBeforeBreakCustomFieldValuesMap =
            parseLastCustomFieldValues(lastPunchInfo, lastPunchBeforeBreakPunchType!!)

        // Must follow the restore of last_punch_elapsed_time, because checkEnforceBreakTime reads
        // it with !! when the employee is on an enforced break.
        employeeBreakConfigList = parseBreakConfigs(enforce_break_configs)
        checkEnforceBreakTime()
    }

    /**
     * Applies a server login or refresh payload. It first saves session permissions and publishes
     * SessionSavedEvent. It then copies the nested "ta_data" fields, merges them against the
     * stored row, rebuilds jobs, breaks, custom fields and shifts, and schedules reminders when
     * the work start changed. Gson decodes untyped JSON numbers as Double, so numeric fields are
     * cast to Double before toInt or toLong.
     */
    fun configEmployeeWithData(userData: Map<String, Any?>) {
        val isAbleToViewDashboard = userData["able_to_view_dashboard"] as Boolean? ?: false
        val isAbleToDoPunch = userData["able_to_do_punch"] as Boolean? ?: false
        val isAbleToViewSchedule = userData["able_to_view_schedule"] as Boolean? ?: false
        val isAbleToViewSheet = userData["able_to_view_sheet"] as Boolean? ?: false
        val isAbleToViewTimeoff = userData["able_to_view_timeoff"] as Boolean? ?: false
        val isAbleToViewBenefit = userData["able_to_view_benefit"] as Boolean? ?: false
        val isAbleToManageSchedule = userData["able_to_manage_schedule"] as Boolean? ?: false
        val isAbleToManageTimesheet = userData["able_to_manage_timesheet"] as Boolean? ?: false
        val isAbleToManageTimeoff = userData["able_to_manage_timeoff"] as Boolean? ?: false
        val isAbleToViewChat = userData["able_to_view_chat"] as Boolean? ?: false
        // For example, 3.0 becomes 3. A missing or non-number count becomes 0.
        val unreadMessageCount = (userData["unread_message_count"] as? Double)?.toInt() ?: 0
        val isAbleToManageCrisis = userData["able_to_manage_crisis"] as Boolean? ?: false

        // Only the server flag is read here. The build setting is combined with it on the next
        // lines.
        val isAbleToDebugFlag = if (userData["able_to_debug"] != null)
            userData["able_to_debug"] as Boolean
        else
            false
        // String.toBoolean gives true only for "true", ignoring case. Any other resource text
        // gives false.
        val isDebugEnabled = MyApplication.instance.getString(R.string.ENABLE_DEBUG).toBoolean()
        // Debug access follows the server flag or the build debug setting
        val isAbleToDebug = isAbleToDebugFlag || isDebugEnabled

        // Use `faceid_image` from the top-level data
        val faceIdImage = userData["faceid_image"] as? String?

        // Use `profile_image` from the top-level data
        val profileImage = userData["profile_image"]

        // Use `helper_center_link` from the top-level data
        val helperCenterLink = userData["helper_center_link"] as? String

        // Save the user-related properties to UserSession
        UserSession.ableToViewDashboard = isAbleToViewDashboard
        UserSession.ableToDoPunch = isAbleToDoPunch
        UserSession.ableToViewSchedule = isAbleToViewSchedule
        UserSession.ableToViewSheet = isAbleToViewSheet
        UserSession.ableToViewTimeoff = isAbleToViewTimeoff
        UserSession.ableToViewBenefit = isAbleToViewBenefit
        UserSession.ableToManageSchedule = isAbleToManageSchedule
        UserSession.ableToManageSheet = isAbleToManageTimesheet
        UserSession.ableToManageTimeoff = isAbleToManageTimeoff
        UserSession.ableToViewChat = isAbleToViewChat
        UserSession.unreadMessageCount = unreadMessageCount
        UserSession.ableToManageCrisis = isAbleToManageCrisis
        UserSession.ableToDebug = isAbleToDebug
        UserSession.faceIdImage = faceIdImage
        // The ",mobile" suffix is appended to whatever helper_center_link holds.
        UserSession.helpCenterLink = "$helperCenterLink,mobile"

        // Override the permissions for employers to ensure they cannot view benefits
        if (UserSession.entityType == "employer") {
            UserSession.ableToViewBenefit = false
        }

        // Save the session to preferences
        UserSession.saveToPreferences()
        val appDataRepo = AppDataRepository()
        appDataRepo.saveUserSession(UserSession.toSessionSnapshot())
        EventBus.post(SessionSavedEvent())

        // Employee save as json
        employeeDebugData = GsonBuilder().create().toJson(userData)

        // Employee fields live in the nested "ta_data" map. A missing map gives empty values
        // throughout.
        val rawData = userData["ta_data"] as Map<String, Any>? ?: emptyMap()

        // Safely parse data with default values
        company_id = (rawData["company_id"] as? Double)?.toInt()
        company_employee_id = rawData["company_employee_id"] as? String ?: ""
        fname = rawData["fname"] as? String ?: ""
        lname = rawData["lname"] as? String ?: ""
        pincode = rawData["pincode"] as? String

        // Flags arrive as numbers and go through isOne, so only 1.0 counts as true.
        photo_required_from_clock = rawData["photo_required_from_clock"].isOne()
        photo_required_from_mobile = rawData["photo_required_from_mobile"].isOne()

        location_required_from_clock = rawData["location_required_from_clock"].isOne()
        location_required_from_mobile = rawData["location_required_from_mobile"].isOne()
        is_continuous_tracking_enabled =
            rawData["is_continuous_tracking_enabled"].isOne()

        job_capture = (rawData["job_capture"] as? Double)?.toInt()
        break_capture = rawData["break_capture"].isOne()

        // These two become "" and never null on this path, unlike in restoreEmployeeFrom.
        last_punch_status = getStringForField(rawData, "last_punch_status")
        last_punch_uuid = getStringForField(rawData, "last_punch_uuid")

        // Epoch seconds with a default of 0, which is needed by the !! comparisons and arithmetic
        // further down.
        last_punch_time = (rawData["last_punch_time"] as? Double)?.toLong() ?: 0L

        last_punch_address = rawData["last_punch_address"] as? String
        last_punch_latitude = rawData["last_punch_latitude"] as? Double
        last_punch_longitude = rawData["last_punch_longitude"] as? Double
        last_punch_timezone = rawData["last_punch_timezone"] as? String

        // Both times default to 0. A start of 0 makes scheduleReminderNotifications return early.
        work_duration = (rawData["work_duration"] as Double?)?.toLong() ?: 0L

        work_start_time = (rawData["work_start_time"] as Double?)?.toLong() ?: 0L

        max_work_segment = rawData["max_work_segment"] as? Double
        max_break_segment = rawData["max_break_segment"] as? Double
        job_by_group = (rawData["job_by_group"] as? Double)?.toInt()

        job_list = rawData["jobs"] as? String
        break_list = rawData["breaks"] as? String

        last_job_name = rawData["last_job"] as? String
        last_job_id = rawData["last_job_id"] as? String
        last_job_path = rawData["last_job_path"] as? String
        // Only grouped jobs refresh the path list. Flat jobs keep the previous list.
        if (job_by_group == 1) {
            last_job_path_list = parseLastJobPath()
        }
        last_break = rawData["last_break"] as? String
        last_break_id = rawData["last_break_id"] as? String

        faceid_image = rawData["faceid_image"] as? String
        profile_image = rawData["profile_image"] as? String

        // All three values default to "", which parseLastCustomFieldValues turns into an empty
        // map.
        customFieldsList = getStringForField(rawData, "custom_fields_setting_str")
        lastCustomFieldValueList = getStringForField(rawData, "last_custom_fields_value")

        // Non-null by construction, which the !! further down depends on.
        lastWorkPunchCustomFieldValueList = getStringForField(rawData, "last_work_custom_fields")

        scheduled_restriction = rawData["scheduled_restriction"].isOne()
        next_shifts = rawData["next_shifts"] as? String
        last_shifts = rawData["last_shifts"] as? String
        early_clock_in_threshold =
            (rawData["early_clock_in_threshold"] as? Double)?.toLong() ?: 0L

        available_punch_operations = rawData["available_punch_operations"] as? String
        // For example, "clock_in,break" adds the entries clock_in→clock_in and break→break.
        createAvailablePunchOperationsMap()
        nearest_shifts = rawData["nearest_shifts"] as? String
        enforce_break_configs = rawData["enforce_break_configs"] as? String

        // Definitions must be parsed before the saved values are parsed below.
        customFieldsMap = parseCustomFields()

        // The stored row is looked up by company_employee_id, which is "" when the server sent
        // none.
        val database = AppDataBase.getDatabase(MyApplication.instance.applicationContext)
        val employee = database!!.employeeDao().fetchEmployeeById(company_employee_id ?: "")

        if (employee != null) {
            // Server values replace the in-memory last-values map only when the server punch is at
            // least as new as the stored one. For example, server time 1000 and stored time 1200
            // keep the existing map, which was set by a newer local punch.
            if (last_punch_time!! >= employee.last_punch_time!!) {
                lastCustomFieldValuesMap = parseLastCustomFieldValues(
                    lastCustomFieldValueList ?: "",
                    last_punch_status ?: ""
                )
            }
        } else {
            // With no stored row there is nothing local to compare with, so the server values are
            // used.
            lastCustomFieldValuesMap = parseLastCustomFieldValues(
                lastCustomFieldValueList ?: "",
                last_punch_status ?: ""
            )
        }

        // During a break or after clock-out, the existing pre-break snapshot (lastPunchInfo) is
        // re-parsed with the new definitions. During work, the current punch becomes the snapshot,
        // using the server's last_work_custom_fields.
        if (last_punch_status == "break" || last_punch_status == "clock_out") {
            if (lastPunchBeforeBreakPunchType != null) {
                lastPunchBeforeBreakCustomFieldValuesMap =
                    parseLastCustomFieldValues(lastPunchInfo, lastPunchBeforeBreakPunchType!!)
            }
        } else {
            // The `else` branch also covers an empty status, because getStringForField returned
            // "".
            lastPunchBeforeBreakJobId = last_job_id
            lastPunchBeforeBreakPunchType = last_punch_status
            lastPunchBeforeBreakCustomFieldValuesMap =
                parseLastCustomFieldValues(lastWorkPunchCustomFieldValueList!!, lastPunchBeforeBreakPunchType!!)
        }

        // An empty or bad shift string gives the all-zero placeholder shift.
        nearestEmployeeShift = parseNearestShifts(nearest_shifts)
        // Only one job list is refreshed. With grouped jobs, employeeJobList and jobsMap keep
        // their previous contents, and createJobsValueMap then runs on that old list.
        if (job_by_group != 1) {
            employeeJobList = parseJobs()
        } else {
            employeeGroupJobList = parseGroupJobs()
        }

        employeeBreakList = parseBreaks()

        // Adds the display paths of leaf jobs without clearing first, so ids from earlier lists
        // remain.
        createJobsValueMap(employeeJobList)

        jobCustomField = CustomField(
            "job_id",
            MyApplication.instance.resources.getString(R.string.job_text),
            "job",
            1,
            "",
            "clock_in",
            employeeJobList,
            false,
            "",
            "",
            "",
            ""
        )

        breakCustomField = CustomField(
            "break_id",
            MyApplication.instance.resources.getString(R.string.break_text),
            "break",
            1,
            "",
            "clock_in",
            employeeBreakList,
            false,
            "",
            "",
            "",
            ""
        )

        // Runs after the UserSession flags were set above, so the tabs reflect this payload.
        setTabBarOptions()

        // Converts the wall-clock punch time onto the elapsedRealtime scale. For example, with
        // elapsed 5000 s, now 1,000,000 s and punch 999,400 s, the result is 5000 − 600 = 4400.
        val elapsedSeconds = (SystemClock.elapsedRealtime() / 1000).toInt()
        val punchSeconds = System.currentTimeMillis() / 1000
        last_punch_elapsed_time = elapsedSeconds - (punchSeconds - last_punch_time!!)

        // Must come after the line above, because checkEnforceBreakTime compares
        // last_punch_elapsed_time with elapsedRealtime.
        employeeBreakConfigList = parseBreakConfigs(enforce_break_configs)
        checkEnforceBreakTime()

        // Reminders are scheduled once per work start. The first call has last_work_start_time
        // null, so it always schedules. The start and duration are then recorded so that identical
        // payloads do not schedule again.
        if (work_start_time != last_work_start_time) {
            scheduleReminderNotifications()
            last_work_start_time = work_start_time!!
            last_work_duration = work_duration!!
        }

        // check for name if its new employee save username too
        if ((fname != null && fname!!.isEmpty()) && (lname != null && lname!!.isEmpty())) {
            fname = UserSession.firstName
            lname = UserSession.lastName
        }

        // An empty id likewise falls back to the session's id.
        if (company_employee_id != null && company_employee_id!!.isEmpty()) {
            company_employee_id = UserSession.companyEmployeeId
        }

        AppUtils.setCrashlyticsUser()

        AppUtils.logEvent(
            MyApplication.instance.resources.getString(R.string.category_model),
            MyApplication.instance.resources.getString(R.string.configemployeewithdata),
            MyApplication.instance.resources.getString(R.string.GH_MODEL_EMPLOYEE),
            0L
        )
    }

    /**
     * Builds a new Employee row from the current state. The constructor arguments are positional,
     * so their order has to match the constructor. A null company_employee_id is stored as "".
     */
    fun createEmployee(): Employee {
        AppUtils.logEvent(
            MyApplication.instance.resources.getString(R.string.category_model),
            MyApplication.instance.resources.getString(R.string.createemployee),
            MyApplication.instance.resources.getString(R.string.GH_MODEL_EMPLOYEE),
            0L
        )

        // lastPunchInfo and lastCustomFieldValueList are passed in with the other fields, so the
        // pre-break snapshot and last values can be restored later.
        return Employee(
            company_employee_id ?: "",
            company_id,
            fname,
            lname,
            photo_required_from_mobile,
            location_required_from_mobile,
            job_list,
            job_capture,
            break_list,
            break_capture,
            faceid_image,
            faceid_image_data,
            max_work_segment,
            max_break_segment,
            last_break,
            last_break_id,
            last_job_name,
            last_job_id,
            last_job_path,
            last_punch_address,
            last_punch_latitude,
            last_punch_longitude,
            last_punch_timezone,
            last_punch_status,
            last_punch_time,
            work_duration,
            work_start_time,
            last_work_duration,
            last_work_start_time,
            last_punch_elapsed_time,
            punch_faceid_image_data,
            profile_image,
            profile_image_data,
            lastPunchInfo,
            lastCustomFieldValueList,
            scheduled_restriction,
            next_shifts,
            last_shifts,
            nearest_shifts,
            early_clock_in_threshold,
            customFieldsList,
            enforce_break_configs,
            employeeDebugData,
            is_continuous_tracking_enabled,
            last_punch_uuid
        )
    }

    /**
     * Copies the current state onto an existing row and re-derives shifts, custom fields, jobs,
     * breaks and break configs from the raw strings. lastPunchInfo, lastCustomFieldValueList and
     * pincode are not written here. checkEnforceBreakTime and createJobsValueMap are not called.
     */
    fun updateEmployee(employee: Employee): Employee {
        // Requires company_employee_id to be set. After cleanEmployee it is null and the !!
        // throws.
        employee.company_employee_id = company_employee_id!!
        employee.company_id = company_id
        employee.fname = fname
        employee.lname = lname
        employee.photo_required_from_mobile = photo_required_from_mobile
        employee.location_required_from_mobile = location_required_from_mobile
        employee.is_continuous_tracking_enabled = is_continuous_tracking_enabled
        employee.job_name = job_list
        employee.job_capture = job_capture
        employee.break_name = break_list
        employee.break_capture = break_capture
        employee.faceid_image = faceid_image
        employee.faceid_image_data = faceid_image_data
        employee.profile_image = profile_image
        employee.profile_image_data = profile_image_data
        employee.max_work_segment = max_work_segment
        employee.max_break_segment = max_break_segment
        employee.last_break = last_break
        employee.last_break_id = last_break_id
        employee.last_job_name = last_job_name
        employee.last_job_id = last_job_id
        employee.last_job_path = last_job_path
        employee.last_punch_address = last_punch_address
        employee.last_punch_latitude = last_punch_latitude
        employee.last_punch_longitude = last_punch_longitude
        employee.last_punch_timezone = last_punch_timezone
        employee.last_punch_status = last_punch_status
        employee.last_punch_uuid = last_punch_uuid
        employee.last_punch_time = last_punch_time
        employee.work_duration = work_duration
        employee.work_start_time = work_start_time
        employee.last_work_duration = last_work_duration
        employee.last_work_start_time = last_work_start_time
        employee.last_punch_elapsed_time = last_punch_elapsed_time
        employee.punch_faceid_image_data = punch_faceid_image_data
        employee.last_shifts = last_shifts
        employee.next_shifts = next_shifts
        employee.nearest_shifts = nearest_shifts
        employee.scheduled_restriction = scheduled_restriction
        employee.early_clock_in_threshold = early_clock_in_threshold
        employee.custom_fields_setting_str = customFieldsList
        employee.enforce_break_configs = enforce_break_configs
        employee.employee_debug_data = employeeDebugData

        // parseJobs runs regardless of job_by_group, so jobsMap and employeeJobList are rebuilt
        // from job_list in the flat format.
        nearestEmployeeShift = parseNearestShifts(nearest_shifts)
        customFieldsMap = parseCustomFields()
        employeeJobList = parseJobs()
        employeeBreakList = parseBreaks()
        // Reads the config string that was just copied onto the row, which is the same value as
        // enforce_break_configs.
        employeeBreakConfigList = parseBreakConfigs(employee.enforce_break_configs)

        return employee
    }

    /**
     * Sends up to two reminders: a punch-in reminder when the work start is still ahead, and a
     * punch-out reminder when the work end minus 15 minutes is still ahead. Start and duration are
     * read as milliseconds. The first argument to sendNotification is 3000 unless one of the cases
     * below replaces it.
     */
    private fun scheduleReminderNotifications() {
        if (work_start_time == null || work_duration == null) {
            return
        }

        val workStartTime = work_start_time!!
        val workDuration = work_duration!!

        // A start of 0 means no scheduled work, which is the configEmployeeWithData default.
        if (workStartTime <= 0) {
            return
        }

        // DateTime(long) treats the value as epoch milliseconds.
        var scheduledClockIn = DateTime(workStartTime)
        var reminderOffset = 3000L

        // Only a start in the future gets a punch-in reminder.
        if (scheduledClockIn.isAfter(DateTimeUtils.currentTimeMillis())) {
            // When the start is less than 15 minutes away, the offset becomes 900,000. For
            // example, a start 10 minutes from now gives 900,000, and a start 2 hours from now
            // keeps 3000.
            if (scheduledClockIn.isBefore(DateTime().plusMillis(NOTIFICATION_OFFSET_MILLISECOND.toInt()))) {
                reminderOffset = NOTIFICATION_OFFSET_MILLISECOND
            }
            NotificationHelper.sendNotification(
                reminderOffset,
                NotificationType.PUNCH_IN_REMINDER,
                MyApplication.instance.getString(R.string.app_name),
                MyApplication.instance.getString(R.string.punch_in_reminder_text),
                R.drawable.app_icon
            )
        }

        // No clock out reminder if work duration is 0
        if (workDuration <= 0L) {
            return
        }

        // For example, a start at 09:00 with a duration of 28,800,000 ms (8 h) gives an end of
        // 17:00. Minus 15 minutes, that is 16:45.
        var scheduledClockOut: DateTime = scheduledClockIn.plusMillis(workDuration.toInt())
        // The clock out reminder is based on the end of work minus the notification offset
        scheduledClockOut = scheduledClockOut.minusMillis(NOTIFICATION_OFFSET_MILLISECOND.toInt())
        reminderOffset = 3000L

        // If 16:45 is still ahead, the offset becomes 28,800,000 − 900,000 = 27,900,000.
        if (scheduledClockOut.isAfter(DateTimeUtils.currentTimeMillis())) {
            if (DateTime.now().millis < scheduledClockOut.millis) {
                reminderOffset = workDuration -NOTIFICATION_OFFSET_MILLISECOND
            }

            NotificationHelper.sendNotification(
                reminderOffset,
                NotificationType.PUNCH_OUT_REMINDER,
                MyApplication.instance.getString(R.string.app_name),
                MyApplication.instance.getString(R.string.punch_out_reminder_text),
                R.drawable.app_icon
            )
        }
    }

    /**
     * Rebuilds the tab list in a fixed order from the current UserSession flags. Chat, manage and
     * debug permissions are not added here.
     */
    fun setTabBarOptions() {
        tabBarOptions = ArrayList()

        if (UserSession.ableToViewDashboard) {
            tabBarOptions?.add(Permission.able_to_view_dashboard)
        }
        if (UserSession.ableToDoPunch) {
            tabBarOptions?.add(Permission.able_to_do_punch)
        }
        if (UserSession.ableToViewSchedule) {
            tabBarOptions?.add(Permission.able_to_view_schedule)
        }
        if (UserSession.ableToViewSheet) {
            tabBarOptions?.add(Permission.able_to_view_sheet)
        }
        if (UserSession.ableToViewTimeoff) {
            tabBarOptions?.add(Permission.able_to_view_timeoff)
        }
        if (UserSession.ableToViewBenefit) {
            tabBarOptions?.add(Permission.able_to_view_benefit)
        }
    }

    /**
     * True only when the value is a Double that truncates to 1, so 1.0
     * gives true while 0.0, 2.0, null or a Boolean give false. Gson decodes untyped JSON numbers
     * as Double, which is why the flags are cast that way.
     */
    private fun Any?.isOne() = this as? Double != null && (this as? Double)?.toInt() == 1

    /**
     * Only level 2 counts as required. Level 1 means the job is captured but optional.
     */
    fun isJobCaptureRequired(): Boolean {
        return job_capture == 2 // required
    }

    /**
     * Either capture level turns job capture on.
     */
    fun doCaptureJob(): Boolean {
        return job_capture == 1 || job_capture == 2
    }

    fun doCaptureLocation(): Boolean {
        return location_required_from_mobile ?: false
    }

    fun doCaptureBreak(): Boolean {
        return break_capture ?: false
    }

    /**
     * Unlike location and break capture, photo capture defaults to true when the setting is
     * unknown.
     */
    fun doCapturePhoto(): Boolean {
        return photo_required_from_mobile ?: true
    }

    /**
     * True when any field defined for the punch type has the type "file". An unknown punch type
     * has no fields and gives false.
     */
    fun isStoragePermissionRequired(punchType: String): Boolean {
        var needed = false
        for (field in getCustomFieldsByPunchType(punchType)) {
            if (field.field_type == "file") {
                needed = true
            }
        }
        return needed
    }

    // Continuous tracking applies only while the status is NOT break and NOT clock_out
    fun isContinuousTracking(): Boolean {
        // A null or "" status counts as clocked in, so tracking depends on the enabled flag alone
        // in that case.
        return (is_continuous_tracking_enabled ?: false) && isClockedIn()
    }

    /**
     * Null and "" both count as clocked in. Only "break" and "clock_out" count as not clocked in.
     */
    fun isClockedIn(): Boolean {
        return last_punch_status != "break" && last_punch_status != "clock_out"
    }

    fun getCompanyEmployeeId(): String {
        return company_employee_id ?: ""
    }

    /**
     * With both names null the result is a single space.
     */
    fun getName(): String {
        return (fname ?: "") + " " + (lname ?: "")
    }

    /**
     * Returns null when no data is stored. BitmapFactory also returns null for bytes that are not
     * an image.
     */
    fun getProfileImage(): Bitmap? {
        profile_image_data?.let {
            val decodedBytes: ByteArray = Base64.decode(it, Base64.DEFAULT)
            return BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.size)
        }
        return null
    }

    fun setProfileImage(imageData: String?) {
        profile_image_data = imageData
        UserSession.saveProfileImage(imageData)
    }

    fun getFaceIdImage(): Bitmap? {
        faceid_image_data?.let {
            val decodedBytes: ByteArray = Base64.decode(it, Base64.DEFAULT)
            return BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.size)
        }
        return null
    }

    /**
     * Prefers the photo taken at the last punch and falls back to the face ID image. The face ID
     * image is decoded up front even when the punch photo is returned.
     */
    fun getPunchImage(): Bitmap? {
        var faceIdBitmap = getFaceIdImage()
        var decodedBytes: ByteArray
        punch_faceid_image_data?.let {
            decodedBytes = Base64.decode(it, Base64.DEFAULT)
            return BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.size)
        }
        return faceIdBitmap
    }

    fun getJobs(): List<EmployeeJob> {
        return employeeJobList
    }

    fun getGroupJobs(): List<EmployeeGroupJob> {
        return employeeGroupJobList
    }

    fun getLastJobPathList(): List<String> {
        return last_job_path_list
    }

    /**
     * Returns an empty list when the path is null or not a JSON array of strings.
     */
    private fun parseLastJobPath(): List<String> {
        try {
            if (last_job_path != null) {
                val gson = GsonBuilder().create()
                val type = object : TypeToken<List<String>>() {}.type
                return gson.fromJson<List<String>>(last_job_path, type)
            }
        } catch (e: Exception) {

        }
        return Collections.emptyList<String>()
    }

    /**
     * Sorts the jobs by job_name and rebuilds jobsMap with every leaf marked visible. Parse errors
     * give an empty list, and jobsMap stays cleared if the error happens after the clear.
     */
    private fun parseJobs(): List<EmployeeJob> {
        try {
            if (job_list != null) {
                val gson = GsonBuilder()
                    .registerTypeAdapter(EmployeeJob::class.java, EmployeeJobAdapter())
                    .create()
                val type = object : TypeToken<List<EmployeeJob>>() {}.type
                val employeeJobList =
                    gson.fromJson<List<EmployeeJob>>(job_list, type).sortedBy { it.job_name }
                // jobsMap is cleared before indexing, so it holds only leaves from this list.
                jobsMap.clear()
                for (employeeJob in employeeJobList) {
                    searchEmployeeJob(employeeJob, true)
                }
                return employeeJobList
            }
        } catch (e: Exception) {

        }
        return emptyList<EmployeeJob>()
    }

    /**
     * Returns an empty list for null, blank or malformed input. It does not treat "[]" specially,
     * since that parses to an empty list anyway.
     */
    private fun parseShifts(shiftsList: String?): List<EmployeeShift> {
        try {
            if (shiftsList.isNullOrBlank()) {
                return Collections.emptyList()
            }
            val gson = GsonBuilder().create()
            val type = object : TypeToken<List<EmployeeShift>>() {}.type
            return gson.fromJson<List<EmployeeShift>>(shiftsList, type)
        } catch (e: Exception) {
        }

        return Collections.emptyList<EmployeeShift>()
    }

    /**
     * The placeholder has zero timestamps. isScheduledAfter24Hours reads a zero expanded start as
     * "no upcoming shift", and isScheduledNow needs it to be at least 1.
     */
    private fun parseNearestShifts(nearest_shifts: String?): EmployeeShift {
        try {
            if (nearest_shifts.isNullOrBlank() || nearest_shifts == "[]") {
                return EmployeeShift("", "", 0, 0, 0, 0, 0, 0, 0)
            }
            val gson = GsonBuilder().create()
            return gson.fromJson(nearest_shifts, EmployeeShift::class.java)
        } catch (e: Exception) {
        }

        return EmployeeShift("", "", 0, 0, 0, 0, 0, 0, 0)
    }

    /**
     * The literal text "null" is also treated as empty, along with blank strings and "[]".
     */
    private fun parseBreakConfigs(enforce_break_configs: String?): List<EmployeeBreakConfig> {
        try {
            if (enforce_break_configs.isNullOrBlank() || enforce_break_configs == "[]" || enforce_break_configs == "null") {
                return emptyList()
            }
            val gson = GsonBuilder().create()
            val type = object : TypeToken<List<EmployeeBreakConfig>>() {}.type
            return gson.fromJson<List<EmployeeBreakConfig>>(enforce_break_configs, type)
        } catch (e: Exception) {
        }

        return emptyList()
    }

    /**
     * Sets isBreakEnforced from the config list. breakTimeup is changed only while the employee is
     * on a break that has an enforced duration; otherwise it keeps its previous value. For
     * example, a punch at elapsed 4400 s with 15 minutes gives 4400 + 900 = 5300. Against elapsed
     * now 5000 that is false, so the time is not up yet.
     */
    private fun checkEnforceBreakTime() {
        isBreakEnforced = !employeeBreakConfigList.isEmpty()
        // Needs last_punch_elapsed_time to be non-null here, because of the !! on the next line.
        if (isCurrentBreakEnforced() && last_punch_status == "break") {
            breakTimeup = (last_punch_elapsed_time!! + (getCurrentBreakDuration() * 60L) <
                    (SystemClock.elapsedRealtime() / 1000).toInt())
        }
    }

    /**
     * Splits on commas without trimming, so " break" and "break" become different keys.
     */
    private fun createAvailablePunchOperationsMap() {
        available_punch_operations?.let {
            it.split(",")
                .forEach {
                    avaliablePunchOperationsMap[it] = it
                }
        }
    }

    /**
     * Indexes leaves only. A job with children is not stored itself; its descendant leaves are
     * stored instead.
     */
    private fun searchEmployeeJob(employeeJob: EmployeeJob, visible: Boolean) {
        if (employeeJob.children.isNotEmpty()) {
            searchEmployeeJobHelper(employeeJob, visible)
        } else {
            employeeJob.visible = visible
            jobsMap[employeeJob.job_id] = employeeJob
        }
    }

    /**
     * Recurses down to the leaves, giving each one the same visibility and storing it under its
     * job_id.
     */
    private fun searchEmployeeJobHelper(employeeJob: EmployeeJob?, visible: Boolean) {
        if (employeeJob == null) {
            return
        }

        if (employeeJob.children.isNullOrEmpty()) {
            employeeJob.visible = visible
            jobsMap[employeeJob.job_id] = employeeJob
        } else {
            for (child in employeeJob.children) {
                searchEmployeeJobHelper(child, visible)
            }
        }
    }

    /**
     * Sorts the grouped jobs by job name. For jobs with a parent it inserts "parent > job" at the
     * front of their groups list, so for example parent "Site" and job "Cleaning" gain "Site >
     * Cleaning" at index 0. Any error gives an empty list.
     */
    private fun parseGroupJobs(): List<EmployeeGroupJob> {
        try {
            if (job_list != null) {
                val gson = GsonBuilder().create()
                val type = object : TypeToken<List<EmployeeGroupJob>>() {}.type
                val employeeJobGroupList = gson.fromJson<List<EmployeeGroupJob>>(job_list, type)
                    .sortedBy { it.job }
                // Each call decodes fresh objects from job_list, so the insert does not pile up
                // across parses.
                for (job in employeeJobGroupList){
                    if(job.parent.isNotEmpty()){
                        job.groups.add(0, "${job.parent} > ${job.job}")
                    }
                }
                return employeeJobGroupList
            }
        } catch (e: Exception) {

        }

        return emptyList()
    }

    /**
     * A top-level leaf maps to its own name. Jobs with children are walked by the helper, starting
     * from an empty path.
     */
    private fun createJobsValueMap(employeeJobList: List<EmployeeJob>) {
        for (employeeJob in employeeJobList) {
            if (employeeJob.children != null && employeeJob.children.isNotEmpty()) {
                createJobsIdMapHelper(employeeJob, "")
            } else {
                jobsValueMap[employeeJob.job_id] = employeeJob.job_name
            }
        }
    }

    /**
     * Builds the path down from the top. For example, Site → Floor 1 → Room 3 stores Room 3's id
     * as "Site > Floor 1 > Room 3", and the parents themselves get no entry.
     */
    private fun createJobsIdMapHelper(employeeJob: EmployeeJob?, parentPath: String?) {
        if (employeeJob == null) {
            return
        }
        var parent_job_name: String
        if (parentPath.isNullOrEmpty()) {
            parent_job_name = employeeJob.job_name
        } else {
            parent_job_name = parentPath + " > " + employeeJob.job_name
        }

        if (employeeJob.children.isNullOrEmpty()) {
            jobsValueMap[employeeJob.job_id] = "$parent_job_name"
        } else {
            for (child in employeeJob.children) {
                createJobsIdMapHelper(child, parent_job_name)
            }
        }
    }

    /**
     * Unknown ids give "".
     */
    fun getJobPathById(fieldId: String): String {
        return jobsValueMap[fieldId] ?: ""
    }

    /**
     * Returns the value for the key from a flat JSON object, or "" when the key is absent or the
     * input is null or empty. This helper has no try/catch, so a Gson parse error reaches the
     * caller.
     */
    private fun findCustomFieldValue(key: String, jsonString: String?): String {

        var searchValue: String = ""

        if (jsonString != null && !jsonString.isEmpty()) {
            var gson = GsonBuilder().create()
            var type = object : TypeToken<Map<String, String>>() {}.type
            val lastValuesMap = gson.fromJson<Map<String, String>>(jsonString, type)

            for (map in lastValuesMap) {
                if (map.key == key) {
                    searchValue = map.value
                }
            }
        }
        return searchValue
    }

    /**
     * Returns true when any field in the list has the given field_id. The loop scans the whole
     * list even after a match.
     */
    private fun isFieldInList(fieldId: String, list: List<CustomField>): Boolean {
        var fieldFound = false
        for (field in list) {
            if (fieldId == field.field_id) {
                fieldFound = true
            }
        }
        return fieldFound
    }

    /**
     * Turns saved values (field id → string, or list of files) into CustomFieldValue entries for
     * one punch type. Keys with no definition for that type are skipped, such as "job_id" and
     * "punch_type" in lastPunchInfo. Fields with a null is_required are skipped too. A cast error
     * stops the loop, and the entries built up to that point are returned.
     */
    private fun parseLastCustomFieldValues(jsonString: String, punchType: String): MutableMap<String, CustomFieldValue> {

        var lastCustomFieldValuesMapByPunchType: MutableMap<String, CustomFieldValue> = LinkedHashMap()
        try {
            if (null != jsonString && !jsonString.isEmpty()) {
                var gson = GsonBuilder().create()
                var type = object : TypeToken<Map<String, Any>>() {}.type
                val lastValuesMap: Map<String, Any>? = gson.fromJson<Map<String, Any>?>(jsonString, type)

                if (null != lastValuesMap) {
                    for (map in lastValuesMap) {

                        // Definitions are looked up per punch type, so the same saved JSON gives
                        // different results under "clock_in" and "break".
                        val field = getCustomFieldById(map.key, punchType)

                        if (null != field) {

                            val fieldValue = field.is_required?.let {

                                var groupPath = ""
                                field.field_type?.let { fieldType ->
                                    if (fieldType == "group") {
                                        // group value saved is id
                                        val searchValue = map.value as String
                                        // Group fields store the selected leaf group id. It is
                                        // resolved through customFieldsValueMap to get the display
                                        // path, which stays "" if the id is unknown.
                                        val customField = getCustomFieldValueById(searchValue)
                                        if (null != customField) {
                                            groupPath = customField?.path.orEmpty()
                                        }
                                    }
                                }
                                CustomFieldValue(field.field_id!!, field.field_type!!, field.field_name!!, groupPath, "", field.is_required!!, false, field.files as MutableList<CustomFieldFile>)

                            }

                            // For file fields, the saved file list replaces the template files.
                            // Every other type takes the saved value as a String.
                            if (null != fieldValue) {
                                if (field.field_type == "file") {
                                    fieldValue.files = convertCustomFieldFiles(map.value as List<*>)
                                } else {
                                    fieldValue.value = map.value as String
                                }

                                lastCustomFieldValuesMapByPunchType[field.field_id!!] = fieldValue
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {

        }
        // Insertion order follows the saved JSON.
        return lastCustomFieldValuesMapByPunchType
    }

    /**
     * Each element has to be a map with file_name and cf_file_id, and missing keys become "". A
     * non-map element ends the conversion, keeping the files converted before it.
     */
    private fun convertCustomFieldFiles(files: List<*>): MutableList<CustomFieldFile> {
        val customFieldFiles = ArrayList<CustomFieldFile>()
        try {
            files?.let {
                for (file in it) {
                    val fileMap = file as Map<String, String>
                    val fileName = fileMap["file_name"] ?: ""
                    val cfId = fileMap["cf_file_id"] ?: ""
                    customFieldFiles.add(CustomFieldFile(fileName, cfId))
                }
            }
        } catch (e: Exception) {

        }
        return customFieldFiles
    }

    /**
     * Decodes a JSON array of files with CustomFieldFileAdapter. A null input or a parse error
     * gives an empty list.
     */
    private fun parseCustomFieldFiles(files: String?): List<CustomFieldFile>? {
        try {
            if (files != null) {
                val gson = GsonBuilder()
                    .registerTypeAdapter(CustomFieldFile::class.java, CustomFieldFileAdapter())
                    .create()
                var type = object : TypeToken<List<CustomFieldFile>>() {}.type
                val customFieldFileList = gson.fromJson<List<CustomFieldFile>>(files, type)
                return customFieldFileList
            }
        } catch (e: Exception) {

        }
        return emptyList<CustomFieldFile>()
    }

    /**
     * Decodes customFieldsList, a JSON object of punch type → array of definitions, with
     * CustomFieldAdapter. It then indexes all fields into customFieldsValueMap. Any error gives an
     * empty map and skips the indexing, because indexing runs only after all keys have parsed.
     */
    private fun parseCustomFields(): Map<String, List<CustomField>> {
        try {
            val customFieldsStr = customFieldsList
            // Null, "" and "[]" give an empty map without touching customFieldsValueMap.
            if (customFieldsStr.isNullOrEmpty() || customFieldsStr == "[]") {
                return LinkedHashMap()
            }
            val customFieldForTypeMap = LinkedHashMap<String, List<CustomField>>()
            val gson = GsonBuilder()
                .registerTypeAdapter(CustomField::class.java, CustomFieldAdapter())
                .create()

            val jsonObject = JsonParser.parseReader(StringReader(customFieldsStr)).asJsonObject

            val allFieldsList = ArrayList<CustomField>()

            // For example, {"clock_in":[f1,f2],"break":[]} yields only a clock_in entry, because
            // the map is written inside the element loop.
            for (key in jsonObject.keySet()) {
                val value = jsonObject[key] as JsonArray?
                val customFields = ArrayList<CustomField>()

                if (value != null) {
                    for (jsonElement in value) {
                        val customField = gson.fromJson(jsonElement, CustomField::class.java)
                        customFields.add(customField!!)
                        allFieldsList.add(customField)
                        customFieldForTypeMap[key] = customFields
                    }
                }
            }

            // Runs once over the fields of all punch types, so a field id shared between types
            // keeps the last definition seen.
            createCustomFieldsValueMap(allFieldsList)

            return customFieldForTypeMap

        } catch (e: Exception) {
            // A non-object root or a non-array value ends up here.
            return LinkedHashMap()
        }
    }

    /**
     * Fields whose options form a CustomFieldGroup are indexed by their leaf group ids. All other
     * fields are indexed by field_id. Both share customFieldsValueMap, so an equal id overwrites
     * the earlier entry.
     */
    private fun createCustomFieldsValueMap(allFieldsList: List<CustomField>) {
        for (customField in allFieldsList) {
            val options = customField.options

            // Only group-typed options are walked. Any other options value is ignored and the
            // field itself gets one entry.
            if (options is CustomFieldGroup) {
                createCustomFieldsIdMapHelper(
                    options,
                    customField.field_id,
                    customField.field_type,
                    customField.field_name,
                    customField.is_required,
                    "",
                    customField.day_level,
                    customField.files as MutableList<CustomFieldFile>
                )
            } else {
                customFieldsValueMap[customField.field_id] = CustomFieldValue(
                    customField.field_id,
                    customField.field_type,
                    customField.field_name,
                    "",
                    "",
                    customField.is_required,
                    customField.day_level,
                    customField.files as MutableList<CustomFieldFile>
                )
            }
        }
    }

    /**
     * Every leaf group inherits the parent field's id, type, name, required level, day level and
     * files. The path is joined with " > " and the value is the leaf's own name. For example,
     * Region → City → Store stores Store's group_id with path "Region > City > Store" and value
     * "Store".
     */
    private fun createCustomFieldsIdMapHelper(
        customFieldGroup: CustomFieldGroup,
        fieldId: String,
        fieldType: String,
        fieldName: String,
        is_required: Int,
        parentPath: String,
        day_level: Boolean,
        files: MutableList<CustomFieldFile>
    ) {
        var parent_group_name: String

        if (parentPath.isNullOrEmpty()) {
            parent_group_name = customFieldGroup.group_name
        } else {
            parent_group_name = parentPath + " > " + customFieldGroup.group_name
        }

        val children = customFieldGroup.children

        // Only leaves get entries, and inner groups only extend the path.
        if (children.isNullOrEmpty()) {
            customFieldsValueMap[customFieldGroup.group_id] = CustomFieldValue(
                fieldId,
                fieldType,
                fieldName,
                parent_group_name,
                customFieldGroup.group_name,
                is_required,
                day_level,
                files
            )
        } else {
            for (child in children) {
                createCustomFieldsIdMapHelper(
                    child,
                    fieldId,
                    fieldType,
                    fieldName,
                    is_required,
                    parent_group_name,
                    day_level,
                    files
                )
            }
        }
    }

    /**
     * Checks the punch type's required fields against the user's in-progress bucket for that type.
     */
    fun areRequiredCustomFieldsByTypeEmpty(punchType: String): Boolean {
        val fields: List<CustomField> = getCustomFieldsByPunchType(punchType)
        return areRequiredCustomFieldsEmpty(fields, currentCustomFieldValuesMap[punchType])
    }

    /**
     * Returns true as soon as a field with is_required == 2 has no value or an empty value. Level
     * 1 fields, such as the synthetic job and break fields, are never checked. A null values map
     * makes every required field count as empty.
     */
    fun areRequiredCustomFieldsEmpty(fieldsList: List<CustomField>, customFieldValuesMap: Map<String, CustomFieldValue>?): Boolean {
        for (customField in fieldsList) {
            val customFieldValue = customFieldValuesMap?.get(customField.field_id)

            // Level 2 is the only level treated as mandatory.
            if (customField.is_required == 2) {
                if (customFieldValue == null || customFieldValue!!.value.isEmpty()) {
                    return true
                }
            }
        }
        return false
    }

    /**
     * Empties each bucket but keeps the five punch-type keys, so
     * getCurrentCustomFieldValuesMapByPunchType still returns live maps afterwards.
     */
    fun clearCustomFieldValues() {
        for (map in currentCustomFieldValuesMap) {
            map.value.clear()
        }
    }

    /**
     * An unknown punch type gives a new empty list.
     */
    fun getCustomFieldsByPunchType(type: String): List<CustomField> {
        return customFieldsMap.get(type) ?: ArrayList<CustomField>()
    }

    /**
     * Returns the first definition with this id within the given punch type, or null.
     */
    fun getCustomFieldById(id: String, punchType: String): CustomField? {

        val customFields = getCustomFieldsByPunchType(punchType)
        for (field in customFields) {
            if (field.field_id == id) {
                return field
            }
        }
        return null
    }

    /**
     * Returns the first entry whose value matches, ignoring case, in the map's insertion order.
     * For group leaves the value is the leaf name.
     */
    fun getCustomFieldValueByValue(searchValue: String): CustomFieldValue? {
        for (entry in customFieldsValueMap) {
            if (entry.value.value.equals(searchValue, ignoreCase = true)) {
                return entry.value
            }
        }
        return null
    }

    /**
     * Maps a displayed path back to its key, which is the leaf group id for groups. Matching
     * ignores case.
     */
    fun getCustomFieldValueIdByValue(searchValue: String): String? {
        for (entry in customFieldsValueMap) {
            if (entry.value.path.equals(searchValue, ignoreCase = true)) {
                return entry.key
            }
        }
        return null
    }

    /**
     * Ignores case, unlike a plain map lookup, which is why the map is scanned.
     */
    fun getCustomFieldValueById(searchId: String): CustomFieldValue? {
        for (entry in customFieldsValueMap) {
            if (entry.key.equals(searchId, ignoreCase = true)) {
                return entry.value
            }
        }
        return null
    }

    fun getBreaks(): List<EmployeeBreak> {
        return employeeBreakList
    }

    /**
     * Sorted by break_type. Null, empty or malformed input gives an empty list.
     */
    private fun parseBreaks(): List<EmployeeBreak> {
        try {
            if (!break_list.isNullOrEmpty()) {
                val gson = GsonBuilder().create()
                val type = object : TypeToken<List<EmployeeBreak>>() {}.type
                val employeeBreakList = gson.fromJson<List<EmployeeBreak>>(break_list, type)
                    .sortedBy { it.break_type }
                return employeeBreakList
            }
        } catch (e: Exception) {

        }
        return Collections.emptyList()
    }

    /**
     * Only a null status falls back to "clock_out". A "" status is returned as is.
     */
    fun getLastPunchStatus(): String {
        return last_punch_status ?: "clock_out"
    }

    fun getLastPunchUUID(): String {
        return last_punch_uuid ?: ""
    }

    fun getLastPunchTime(): Long {
        return last_punch_time ?: 0
    }

    /**
     * Hours to seconds: for example, 8.0 becomes 28,800.0. Null gives 0.0.
     */
    fun getMaxWorkSegment(): Double {
        return (max_work_segment ?: 0.0) * 3600
    }

    fun getMaxBreakSegment(): Double {
        return (max_break_segment ?: 0.0) * 3600
    }

    /**
     * For example, "Jane" and "Doe" give "J D". A missing first name gives " D".
     */
    fun getInitials(): String {
        return "" + (if (!fname.isNullOrEmpty()) fname!![0] else "") + " " +
                (if (!lname.isNullOrEmpty()) lname!![0] else "")
    }

    fun isBreakStatus(): Boolean {
        return last_punch_status == "break"
    }

    fun isWorkStatus(): Boolean {
        return last_punch_status != "break" && last_punch_status != "clock_out"
    }

    fun isCheckExceedWorkStaus(): Boolean {
        return max_work_segment != null && max_work_segment != 0.0
    }

    fun isCheckExceedBreakStaus(): Boolean {
        return max_break_segment != null && max_break_segment != 0.0
    }

    fun isScheduledRestricted(): Boolean {
        return scheduled_restriction ?: false
    }

    /**
     * Timestamps are epoch seconds. The result is true when the next expanded start is at least
     * 86,400 s away, and also when it is 0 because no shift is known.
     */
    fun isScheduledAfter24Hours(): Boolean {
        val oneDayFromNow: Long = (System.currentTimeMillis() / 1000) + 86400
        return nearestEmployeeShift!!.next_shift_expanded_start_timestamp >= oneDayFromNow || nearestEmployeeShift!!.next_shift_expanded_start_timestamp == 0L
    }

    /**
     * True inside the last shift's [start, end) window, or once the next shift's expanded start
     * has passed. The `1 <=` check keeps the all-zero placeholder shift from matching.
     */
    fun isScheduledNow(): Boolean {
        val currentTimeInSeconds = System.currentTimeMillis() / 1000
        with (nearestEmployeeShift!!) {
            // For example, with now = 5000, a last shift from 4000 to 6000 matches. A last shift
            // from 1000 to 2000 together with a next expanded start of 4500 also matches.
            if (last_shift_start_timestamp <= currentTimeInSeconds && last_shift_end_timestamp > currentTimeInSeconds) {
                return true
            } else if (1 <= next_shift_expanded_start_timestamp && currentTimeInSeconds >= next_shift_expanded_start_timestamp) {
                return true
            }
            return false
        }
    }

    /**
     * True when the current break id has a config with a positive enforced duration. A null
     * last_break_id is compared as "".
     */
    fun isCurrentBreakEnforced(): Boolean {
        if (isBreakEnforced) {
            for (breakConfig in employeeBreakConfigList) {
                if (breakConfig.break_id == (last_break_id ?: "") && breakConfig.enforce_break_duration > 0) {
                    // Only need to see if it is enforced
                    return true
                }
            }
        }
        return false
    }

    /**
     * Returns the enforced minutes from the first config that matches the current break, or 0.
     * checkEnforceBreakTime multiplies this by 60.
     */
    fun getCurrentBreakDuration(): Int {
        var duration = 0

        if (isBreakEnforced) {
            for (breakConfig in employeeBreakConfigList) {
                if (breakConfig.break_id == (last_break_id ?: "")) {
                    duration = breakConfig.enforce_break_duration
                    break
                }
            }
        }
        return duration
    }

    /**
     * Returns the break_type of the current break, or "" when no break matches.
     */
    fun getCurrentBreakType(): String {
        var break_type: String = ""
        for (employeeBreak in employeeBreakList) {
            if (employeeBreak.break_id == (last_break_id ?: "")) {
                break_type = employeeBreak.break_type
                break
            }
        }
        return break_type
    }

    /**
     * The three shift getters convert seconds to milliseconds, for example 1,700,000,000 →
     * 1,700,000,000,000.
     */
    fun getNearestShiftStartTime(): Long {
        return nearestEmployeeShift!!.next_shift_start_timestamp * 1000
    }

    fun getNearestShiftClockInStartTime(): Long {
        return nearestEmployeeShift!!.next_shift_expanded_start_timestamp * 1000
    }

    fun getNearestShiftEndTime(): Long {
        return nearestEmployeeShift!!.next_shift_end_timestamp * 1000
    }

    /**
     * Returns the live map, not a copy.
     */
    fun getAvailablePunchOperations(): Map<String, String> {
        return avaliablePunchOperationsMap
    }

    /**
     * Adopts the stored row's last punch when it is newer than the in-memory one, then clears the
     * max-time flag for some statuses. It then forces a clock-out in memory once the current
     * segment exceeds its limit, and finally recomputes last_punch_elapsed_time.
     */
    fun checkLastPunch(employee: Employee) {
        // Null times count as 0, so any stored punch time beats an unset in-memory one.
        if ((last_punch_time ?: 0) < (employee.last_punch_time ?: 0)) {
            last_punch_time = employee.last_punch_time
            last_punch_status = employee.last_punch_status
            last_punch_longitude = employee.last_punch_longitude
            last_punch_latitude = employee.last_punch_latitude
            last_punch_timezone = employee.last_punch_timezone
            last_punch_address = employee.last_punch_address
            lastPunchInfo = employee.last_work_custom_fields ?: ""

            lastWorkPunchCustomFieldValueList = employee.last_work_custom_fields
            lastCustomFieldValueList = employee.last_custom_fields_value

            lastCustomFieldValuesMap =
                parseLastCustomFieldValues(lastCustomFieldValueList ?: "", last_punch_status ?: "")

            // Rebuilds the pre-break snapshot from the values just adopted. It takes effect only
            // when the adopted status is a work status.
            saveLastPunchBeforeBreakInfo()

            if (isCurrentBreakEnforced() && last_punch_status == "break") {
                breakTimeup = false
            }

            // Job fields are copied only for clock_in and transfer, and break fields only for
            // break. Other statuses keep the in-memory job and break.
            if (last_punch_status == "clock_in" || last_punch_status == "transfer") {
                last_job_name = employee.last_job_name
                last_job_id = employee.last_job_id
                last_job_path = employee.last_job_path
            } else if (last_punch_status == "break") {
                last_break = employee.last_break
                last_break_id = employee.last_break_id
            }
        }

        // The max-time flag is cleared only for these statuses. break and clock_in leave it as it
        // is.
        if (last_punch_status == "clock_out" || last_punch_status == "transfer" || last_punch_status == "resume_work") {
            AppUtils.setMaxTimeExceeded(false)
        }

        if (last_punch_time == null) {
            return
        }

        val punchTime = last_punch_time !!
        // A break is measured against max_break_segment and every other status against
        // max_work_segment.
        var maxSegment: Double?

        if (last_punch_status == "break") {
            maxSegment = max_break_segment
        } else {
            maxSegment = max_work_segment
        }

        if (maxSegment == null) {
            return
        }

        if (maxSegment == 0.0) {
            return  // 0 means no limit
        }

        // For example, a punch at 1000 with an 8.0-hour limit gives 1000 + 28,800 = 29,800. If now
        // is later than that, the status becomes clock_out at the current time. This change is in
        // memory only.
        if (punchTime + (maxSegment * 3600) < System.currentTimeMillis() / 1000) {
            last_punch_status = "clock_out"
            last_punch_time = System.currentTimeMillis() / 1000
        }
        // Uses the possibly replaced last_punch_time, so a forced clock-out gives the current
        // elapsed time.
        val punchElapsedTime: Long =
            (SystemClock.elapsedRealtime() / 1000).toInt() - ((System.currentTimeMillis() / 1000) - last_punch_time!!)
        last_punch_elapsed_time = punchElapsedTime
    }

    /**
     * Marks the face ID image as updated when its name changed or when the row has no data for a
     * known image. The row's data is always adopted and the session is persisted.
     */
    fun checkFaceIdImage(employee: Employee) {
        if (employee.faceid_image != faceid_image || (employee.faceid_image_data == null && faceid_image != null)) {
            faceid_image_updated = true
        }
        faceid_image_data = employee.faceid_image_data
        UserSession.faceIdImage = faceid_image_data
        UserSession.saveToPreferences()
        val appDataRepo = AppDataRepository()
        appDataRepo.saveUserSession(UserSession.toSessionSnapshot())
    }

    /**
     * Same rule as checkFaceIdImage. The image data is saved through UserSession.saveProfileImage
     * only.
     */
    fun checkProfileImage(employee: Employee) {
        if (employee.profile_image != profile_image || (employee.profile_image_data == null && profile_image != null)) {
            profile_image_updated = true
        }
        profile_image_data = employee.profile_image_data
        UserSession.saveProfileImage(profile_image_data)
    }

    /**
     * Resets the employee fields and custom-field state and turns off the max-time flag. jobsMap,
     * jobsValueMap, the parsed job, break and shift lists, the break configs, isBreakEnforced,
     * avaliablePunchOperationsMap and last_job_path_list are not reset here.
     */
    fun cleanEmployee() {
        company_id = null
        company_employee_id = null
        fname = null
        lname = null
        pincode = null

        location_required_from_clock = null
        photo_required_from_clock = null
        job_capture = null
        break_capture = null

        last_punch_status = null
        last_punch_uuid = null
        last_punch_time = null

        work_duration = null
        work_start_time = null
        last_work_duration = null
        last_work_start_time = null
        last_punch_elapsed_time = null

        max_work_segment = null
        max_break_segment = null

        job_list = null
        break_list = null

        last_job_name = null
        last_job_id = null
        last_job_path = null
        last_break = null
        last_break_id = null

        faceid_image = null
        faceid_image_data = null
        punch_faceid_image_data = null
        faceid_image_updated = false
        profile_image = null
        profile_image_data = null
        profile_image_updated = false

        photo_required_from_clock = null
        photo_required_from_mobile = null
        location_required_from_clock = null
        location_required_from_mobile = null

        is_continuous_tracking_enabled = null
        tabBarOptions = null
        lastPunchInfo = ""

        customFieldsList = null
        employeeDebugData = ""
        customFieldsMap = emptyMap()
        customFieldsValueMap.clear()
        lastCustomFieldValuesMap = emptyMap()
        lastPunchBeforeBreakCustomFieldValuesMap.clear()
        lastPunchBeforeBreakJobId = null
        lastPunchBeforeBreakPunchType = null
        last_shifts = null
        next_shifts = null
        nearest_shifts = null
        scheduled_restriction = null
        early_clock_in_threshold = null
        enforce_break_configs = null

        breakTimeup = true
        AppUtils.setMaxTimeExceeded(false)

        // Empties the input buckets but keeps their five keys.
        clearCustomFieldValues()
    }

    /**
     * Runs only for work statuses. It flattens lastCustomFieldValuesMap to id → string, adds
     * job_id and punch_type, stores the result as lastPunchInfo, and re-parses it into the
     * snapshot map. For example, {"cf1":"A"} with job 7 and clock_in gives
     * {"cf1":"A","job_id":"7","punch_type":"clock_in"}.
     */
    fun saveLastPunchBeforeBreakInfo() {
        if (last_punch_status != "clock_out" && last_punch_status != "break") {
            val fieldsMap = LinkedHashMap<String, String>()
            lastPunchInfo = ""
            for (fieldValue in lastCustomFieldValuesMap) {
                fieldsMap[fieldValue.key] = fieldValue.value.value
            }
            fieldsMap["job_id"] = last_job_id ?: ""
            fieldsMap["punch_type"] = last_punch_status ?: ""

            // Stored as JSON so that it survives a restart through the Employee row and
            // restoreEmployeeFrom.
            lastPunchInfo = GsonBuilder().create().toJson(fieldsMap)

            lastPunchBeforeBreakJobId = last_job_id
            lastPunchBeforeBreakPunchType = last_punch_status
            lastPunchBeforeBreakCustomFieldValuesMap =
                parseLastCustomFieldValues(lastPunchInfo, lastPunchBeforeBreakPunchType!!)
        }
    }

    /**
     * Serializes the last values back into the saved format: a file list for file fields and the
     * value string for all other fields. An empty map gives "".
     */
    private fun getLastCustomFieldValuesFromMap(): String {
        val fieldValues = LinkedHashMap<String, Any>()

        for (entry in lastCustomFieldValuesMap.entries) {
            if (entry.value.type == "file") {
                fieldValues[entry.key] = entry.value.files
            } else {
                fieldValues[entry.key] = entry.value.value
            }
        }
        if (!fieldValues.isEmpty()) {
            return GsonBuilder().create().toJson(fieldValues)
        }
        return ""
    }

    /**
     * Applies a punch made on this device. It copies the punch's status, job, break, location,
     * photo, times and uuid, and decodes its custom fields. Work punches also refresh the
     * pre-break snapshot. The max-time flag is always cleared.
     */
    fun updateEmployeeStatusWithPunch(punch: Punch) {
        last_punch_status = punch.punchType
        last_job_id = punch.jobId
        last_job_name = punch.jobName
        last_job_path = punch.jobPath
        last_break_id = punch.breakId
        last_break = punch.breakName

        last_punch_time = punch.punchTime
        last_punch_latitude = punch.latitude
        last_punch_longitude = punch.longitude
        last_punch_timezone = punch.timezone
        punch_faceid_image_data = punch.image
        last_punch_elapsed_time = punch.punchElapsedTime
        last_punch_uuid = punch.uuid

        // punch.customFields is a JSON object of field id → CustomFieldValue, the same shape as
        // the maps used here.
        lastCustomFieldValuesMap =
            GsonBuilder().create().fromJson(
                punch.customFields,
                object : TypeToken<Map<String, CustomFieldValue>>() {}.type
            )

        // Keeps the string form in step with the new map, so createEmployee stores the same
        // values.
        lastCustomFieldValueList = getLastCustomFieldValuesFromMap()

        // Break and clock_out punches keep the earlier snapshot, so the work values can be
        // restored when work resumes.
        if (last_punch_status != "clock_out" && last_punch_status != "break") {
            lastPunchBeforeBreakCustomFieldValuesMap =
                GsonBuilder().create().fromJson(
                    punch.customFields,
                    object : TypeToken<MutableMap<String, CustomFieldValue>>() {}.type
                )
        }

        // Starting an enforced break resets breakTimeup. checkEnforceBreakTime later turns it true
        // once the minutes pass.
        if (isCurrentBreakEnforced() && last_punch_status == "break") {
            breakTimeup = false
        }

        AppUtils.setMaxTimeExceeded(false)

        AppUtils.logEvent(
            MyApplication.instance.resources.getString(R.string.category_model),
            MyApplication.instance.resources.getString(R.string.updatemployeestatuswithpunch),
            MyApplication.instance.resources.getString(R.string.GH_MODEL_EMPLOYEE),
            0L
        )
    }

    /**
     * Returns the display path of the last job, or "" when no job is set or the id is not an
     * indexed leaf.
     */
    fun getLastJobPath(): String {
        if (last_job_id != null) {
            return getJobPathById(last_job_id!!)
        }
        return ""
    }

    /**
     * True when a required field for the punch type is still empty. It gives the same result as
     * areRequiredCustomFieldsByTypeEmpty.
     */
    fun areCustomFieldsRequired(punchType: String): Boolean {
        return areRequiredCustomFieldsByTypeEmpty(punchType)
    }

    fun getNumberOfCustomFields(punchType: String): Int {
        return getCustomFieldsByPunchType(punchType).size
    }

    /**
     * Checks whether the in-progress bucket is empty. An unknown punch type gives a detached empty
     * map and returns true.
     */
    fun areCustomFieldValuesEmpty(punchType: String): Boolean {
        return getCurrentCustomFieldValuesMapByPunchType(punchType).isEmpty()
    }

    /**
     * Returns the live bucket for the five pre-created types, or a new map that is not stored
     * anywhere.
     */
    fun getCurrentCustomFieldValuesMapByPunchType(punchType: String): MutableMap<String, CustomFieldValue> {
        return currentCustomFieldValuesMap[punchType] ?: LinkedHashMap()
    }

    /**
     * Copies the pre-break snapshot into the punch type's bucket, overwriting values with the same
     * ids. It then clears the snapshot, so it is applied only once. An empty snapshot leaves
     * everything unchanged and posts nothing.
     */
    fun updateCurrentValuesMapWithLastPunchValues(punchType: String) {
        val currentMap = getCurrentCustomFieldValuesMapByPunchType(punchType)
        if (!lastPunchBeforeBreakCustomFieldValuesMap.isEmpty()) {
            for (map in lastPunchBeforeBreakCustomFieldValuesMap) {
                currentMap[map.key] = map.value
            }
            // Posts the snapshot's job from jobsMap to PunchManager's job LiveData. The value is
            // null when the id is null or not an indexed leaf.
            PunchManager.getJobLiveData().postValue(jobsMap[lastPunchBeforeBreakJobId])
            lastPunchBeforeBreakCustomFieldValuesMap.clear()
        }
    }
}
