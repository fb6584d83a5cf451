/*
 * Holds the signed-in user's identity, tokens, active company context, permissions and flags in a
 * process-wide singleton, and keeps them in step with the "LoginInfo" SharedPreferences file.
 * applyLoginData fills the fields from a login response map, builds accessList with one UserAccess
 * per company, makes the first entry the active context and saves it; loadFromPreferences later
 * rebuilds the same state from the saved keys. applyUserAccess and updateEmployeeId change the
 * active company or employee id and recompute deviceBearerToken from the device id and the new
 * companyEmployeeId. clearSession wipes memory and preferences but writes back the server settings
 * and version code. resetFlags clears the in-memory session flags, which saveToPreferences does
 * not write.
 */
package com.norvinia.time_and_attendance.data.session

import android.content.Context.MODE_PRIVATE
import com.norvinia.time_and_attendance.R
import com.norvinia.time_and_attendance.application.MyApplication
import com.norvinia.time_and_attendance.data.database.AppDataRepository
import com.norvinia.time_and_attendance.data.employee.GhModelEmployee
import com.norvinia.time_and_attendance.data.punch.PunchManager
import com.norvinia.time_and_attendance.punchlocation.PunchLocationManager
import com.norvinia.time_and_attendance.util.AppUtils
import com.norvinia.time_attendance.timer.PunchTimerManager
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken

object UserSession {

    // ── Identity ─────────────────────────────────────────────────────────────
    var entityId: String? = null
        private set
    /**
     * Unlike the other identity fields, entityType has a public setter; applyLoginData compares it
     * with "employer" to decide which id goes into ghEmployerId.
     */
    var entityType: String? = null
    var firstName: String? = null
        private set
    var lastName: String? = null
        private set
    var uuid: String? = null
        private set
    var maskPhone: String? = null
        private set

    // ── Auth tokens ──────────────────────────────────────────────────────────
    var ghAccessToken: String? = null
        private set
    var ghSignature: String? = null
        private set
    var ghAuthorization: String? = null
        private set
    var deviceBearerToken: String? = null
        private set

    // ── Current company context ───────────────────────────────────────────────
    var companyEmployeeId: String? = null
    /**
     * For an employer entity this is the access entry's gh_employer_id, otherwise its
     * company_employee_id read as an Int; when that cast fails, the stored UserAccess gets 0.
     */
    var ghEmployerId: Int? = null
        private set
    var companyName: String? = null
        private set

    /**
     * Holds one entry per company from the login response; entry 0 becomes the active context at
     * login, and the list is saved as JSON under the "access" key.
     */
    var accessList: MutableList<UserAccess> = mutableListOf()
        private set

    // ── Permissions ──────────────────────────────────────────────────────────
    var ableToViewDashboard: Boolean = false
    /**
     * The permission flags are written by saveToPreferences and read by loadFromPreferences, but
     * applyLoginData and applyUserAccess do not set them; the keys for the first six equal the
     * Permission enum names.
     */
    var ableToDoPunch: Boolean = false
    var ableToViewSchedule: Boolean = false
    var ableToViewSheet: Boolean = false
    var ableToViewTimeoff: Boolean = false
    var ableToViewBenefit: Boolean = false
    var ableToManageSchedule: Boolean = false
    var ableToManageSheet: Boolean = false
    var ableToManageTimeoff: Boolean = false
    var ableToViewChat: Boolean = false
    var ableToManageCrisis: Boolean = false
    var ableToDebug: Boolean = false

    // ── MFA / Security ───────────────────────────────────────────────────────
    var mfaEnabled: Boolean = false
        private set
    /**
     * Set only from the login map's mfa_setup and not written to preferences, so after a restore
     * from preferences it keeps its default of 0.
     */
    private var mfaSetup: Int = 0
    var locked: Boolean = false
    var autoLogoutEnabled: Boolean = false
        private set
    /**
     * Starts true, and resetFlags sets it back to true, unlike every other flag that resetFlags
     * touches.
     */
    var sessionActive: Boolean = true

    // ── Profile / Misc ───────────────────────────────────────────────────────
    var profileImage: String? = null    // base64 of the employee's profile photo
        private set
    var helpCenterLink: String? = null
    var unreadMessageCount: Int = 0
    /**
     * Holds the Gson JSON of the whole login map, tokens included; it is persisted under
     * session_debug_data and copied into the snapshot.
     */
    private var sessionDebugData: String = ""

    // ── Session flags ─────────────────────────────────────────────────────────
    var clockedIn: Boolean = false
    var onLeave: Boolean = false
    var breakActive: Boolean = false
    var overtimeApproved: Boolean = false
    var offline: Boolean = false
    var crisisModeActive: Boolean = false
    var syncBlocked: Boolean = false
        private set
    var pendingSync: Boolean = false
    var scheduleLoaded: Boolean = false
    var timesheetLoaded: Boolean = false
    var locationTracked: Boolean = false
    var notificationsEnabled: Boolean = false

    // ── Face ID ───────────────────────────────────────────────────────────────
    var faceIdImage: String? = null

    // ─────────────────────────────────────────────────────────────────────────
    // Login
    // ─────────────────────────────────────────────────────────────────────────

    fun applyLoginData(data: Map<String, Any>) {
        // Missing or non-String values fall back to "" for entityId and uuid, but leave entityType
        // and the names null.
        entityId        = data["entity_id"] as? String ?: ""
        entityType      = data["entity_type"] as? String
        firstName       = data["fname"] as? String
        lastName        = data["lname"] as? String
        uuid            = data["uuid"] as? String ?: ""
        // When mask_phone is absent or not a String, a fixed masked placeholder is stored instead.
        maskPhone       = data["mask_phone"] as? String ?: "+1 (***) ***-xxxx"
        // as? Int gives 0 for a value of any other type, such as a Long or a Double.
        mfaSetup        = data["mfa_setup"] as? Int ?: 0
        mfaEnabled      = data["is_mfa_enabled"] as? Boolean ?: false
        autoLogoutEnabled = data["is_auto_logout_enabled"] as? Boolean ?: false
        // Serialized before the access entries are processed, so the string holds every key of
        // data, the tokens included.
        sessionDebugData  = GsonBuilder().create().toJson(data)

        // This cast is unchecked: if "access" is missing or not an ArrayList it throws, and
        // nothing below runs, although the fields above are already set.
        val accessArr = data["access"] as ArrayList<*>
        // Each entry overwrites companyName, the employer id and the three token fields; after the
        // loop they are set again, with companyEmployeeId and the names, from the first entry.
        accessArr.forEach { item ->
            val access = item as Map<String, Any>
            // Kept as Any here; the cast to String when building UserAccess throws if the value
            // has another type, and a missing key becomes "".
            val employeeId = access["company_employee_id"] ?: ""
            // The names come from the top-level map, so every UserAccess carries the same fname
            // and lname.
            val fName = data["fname"] as? String ?: ""
            val lName = data["lname"] as? String ?: ""
            companyName = access["company_name"] as? String
            ghAccessToken  = access["gh_access_token"] as? String
            ghSignature    = access["gh_signature"] as? String
            ghAuthorization = access["gh_authorization"] as? String
            // Read from the access entry, so each company keeps its own id.
            ghEmployerId = if (entityType == "employer")
                access["gh_employer_id"] as? Int
            else
                access["company_employee_id"] as? Int

            // Entries are appended to the existing list, which only clearSession empties; the !!
            // calls throw if an entry lacks any of the three token strings.
            accessList.add(
                UserAccess(
                    companyName ?: "",
                    employeeId as String,
                    ghEmployerId ?: 0,
                    ghAccessToken!!,
                    ghAuthorization!!,
                    ghSignature!!,
                    fName, lName
                )
            )
        }

        // Set up current company context from first access
        if (accessList.size > 0) {
            // Example: with entries A and B, the loop leaves B's tokens and company name in the
            // fields, and these lines restore A's, so A becomes the active company.
            companyEmployeeId   = accessList[0].company_employee_id
            ghEmployerId        = accessList[0].gh_employer_id
            ghAccessToken       = accessList[0].gh_access_token
            ghAuthorization     = accessList[0].gh_authorization
            ghSignature         = accessList[0].gh_signature
            companyName         = accessList[0].company_name
            // Recomputed from the device id and the first entry's employee id; the !! holds
            // because UserAccess.company_employee_id is a non-null String.
            deviceBearerToken   = AppUtils.hmacSha256(
                AppUtils.getDeviceId(), companyEmployeeId!!)
            // The names come from the entry, which copies the top-level fname and lname with ""
            // defaults, so they end as "" rather than null when those keys are missing.
            firstName = accessList[0].fname
            lastName  = accessList[0].lname
        }

        // Persist to SharedPreferences
        saveToPreferences()

        // Persist to AppDataRepository only when there is a single company
        if (accessList.size == 1) {
            // Example: a login with two access entries saves only to SharedPreferences, while one
            // with exactly one entry saves to both stores.
            AppDataRepository().saveUserSession(toSessionSnapshot())
        }

        // Log analytics
        AppUtils.logEvent(
            MyApplication.instance.resources.getString(R.string.category_model),
            MyApplication.instance.resources.getString(R.string.initusersession),
            MyApplication.instance.resources.getString(R.string.ghmodelusersession),
            accessList.size.toLong()
        )
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Restore from SharedPreferences
    // ─────────────────────────────────────────────────────────────────────────

    fun loadFromPreferences() {
        // Every read below uses the same "LoginInfo" file and keys that saveToPreferences writes.
        val sp = MyApplication.instance.applicationContext
            .getSharedPreferences("LoginInfo", MODE_PRIVATE)

        // Missing string keys become "", not null, so after a restore these fields hold empty
        // strings where clearSession would leave null.
        entityId         = sp.getString("entity_id", "")
        entityType       = sp.getString("entity_type", "")
        firstName        = sp.getString("fname", "")
        lastName         = sp.getString("lname", "")
        uuid             = sp.getString("uuid", "")
        maskPhone        = sp.getString("mask_phone", "")
        ghAccessToken    = sp.getString("gh_access_token", "")
        ghSignature      = sp.getString("gh_signature", "")
        ghAuthorization  = sp.getString("gh_authorization", "")
        companyEmployeeId = sp.getString("company_employee_id", "")
        deviceBearerToken = sp.getString("deviceBearerToken", "")
        // A missing key yields 0, the same value that clearSession and saveToPreferences use when
        // there is no employer id.
        ghEmployerId     = sp.getInt("gh_employer_id", 0)
        companyName      = sp.getString("company_name", "")
        ableToViewDashboard  = sp.getBoolean("able_to_view_dashboard", false)
        ableToDoPunch        = sp.getBoolean("able_to_do_punch", false)
        ableToViewSchedule   = sp.getBoolean("able_to_view_schedule", false)
        ableToViewSheet      = sp.getBoolean("able_to_view_sheet", false)
        ableToViewTimeoff    = sp.getBoolean("able_to_view_timeoff", false)
        ableToViewBenefit    = sp.getBoolean("able_to_view_benefit", false)
        ableToManageSchedule = sp.getBoolean("able_to_manage_schedule", false)
        ableToManageSheet    = sp.getBoolean("able_to_manage_sheet", false)
        ableToManageTimeoff  = sp.getBoolean("able_to_manage_timeoff", false)
        ableToViewChat       = sp.getBoolean("able_to_view_chat", false)
        unreadMessageCount   = sp.getInt("unread_message_count", 0)
        ableToManageCrisis   = sp.getBoolean("able_to_manage_crisis", false)
        ableToDebug          = sp.getBoolean("able_to_debug", false)
        sessionDebugData     = sp.getString("session_debug_data", "") ?: ""
        mfaEnabled           = sp.getBoolean("is_mfa_enabled", false)
        autoLogoutEnabled    = sp.getBoolean("is_auto_logout_enabled", false)
        // The default is null here, so an image that saveToPreferences removed by writing null
        // reads back as null, and getProfileBitmap then returns null.
        faceIdImage          = sp.getString("faceid_image", null)
        profileImage         = sp.getString("profile_image", null)
        helpCenterLink       = sp.getString("help_center_link", "")

        // An absent "access" key gives "", for which Gson returns null, so accessList falls back
        // to an empty list.
        val json = sp.getString("access", "")
        // Replaces the list object itself, unlike applyLoginData, which appends to it; the
        // TypeToken lets Gson build UserAccess objects rather than maps.
        accessList = GsonBuilder().create().fromJson<MutableList<UserAccess>>(
            json,
            object : TypeToken<List<UserAccess>>() {}.type
        ) ?: mutableListOf()

        // Ensure location is seeded
        PunchLocationManager.getLocationLiveData().postValue(AppUtils.getLastLocation())
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Clear
    // ─────────────────────────────────────────────────────────────────────────

    fun clearSession() {
        // Identity and token fields go to null, but ghEmployerId goes to 0, matching the default
        // that saveToPreferences and loadFromPreferences use.
        entityId = null;   entityType = null
        firstName = null;  lastName = null
        uuid = null;       maskPhone = null
        ghAccessToken = null; ghSignature = null
        // clear() empties the list in place, so a later applyLoginData call starts from no
        // entries.
        accessList.clear()
        deviceBearerToken = null
        ghAuthorization = null
        ghEmployerId = 0
        companyName = null

        ableToDoPunch = false; ableToViewSchedule = false
        ableToViewSheet = false; ableToViewTimeoff = false
        ableToViewDashboard = false; ableToViewBenefit = false
        ableToManageSchedule = false; ableToManageSheet = false
        ableToManageTimeoff = false; ableToViewChat = false
        ableToManageCrisis = false; ableToDebug = false
        sessionDebugData = ""; helpCenterLink = ""
        faceIdImage = null; profileImage = null
        unreadMessageCount = 0

        // Resets the in-memory session flags before the status timer and location tracking are
        // stopped.
        resetFlags()
        PunchTimerManager.stopStatusTimer()
        PunchLocationManager.stopTracking()

        // Clear SharedPreferences, keeping the server settings and version code
        val sp = MyApplication.instance.applicationContext
            .getSharedPreferences("LoginInfo", MODE_PRIVATE)
        // These values are read before the clear below, with resource defaults when a key was
        // never written, so all four are written back even if they were absent.
        val savedServerUrl = sp.getString("server_url", MyApplication.instance.getString(R.string.SERVER_URL))
        val savedAiServerUrl = sp.getString("aiserver_url", MyApplication.instance.getString(
            R.string.AI_URL))
        val savedPartnerId = sp.getString("partner_id", MyApplication.instance.getString(
            R.string.PARTNER_ID))
        val savedVersionCode = sp.getInt("version_code", 0)

        // commit() writes synchronously, so the wipe reaches disk before the kept settings are put
        // back in a second edit.
        sp.edit().clear().commit()

        sp.edit()
            .putString("server_url", savedServerUrl).putString("aiserver_url", savedAiServerUrl)
            .putString("partner_id", savedPartnerId).putInt("version_code", savedVersionCode)
            .commit()

        // Reset live data
        PunchManager.resetLiveData(true)

        GhModelEmployee.cleanEmployee()
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Helpers
    // ─────────────────────────────────────────────────────────────────────────

    fun getAccessCount(): Int = accessList.size

    /**
     * Touches only the in-memory flags and not preferences; every flag goes to false except
     * sessionActive, which goes to true.
     */
    fun resetFlags() {
        pendingSync        = false; locationTracked  = false
        breakActive        = false; clockedIn        = false
        onLeave            = false; notificationsEnabled = false
        offline            = false; scheduleLoaded   = false
        timesheetLoaded    = false; locked           = false
        overtimeApproved   = false; crisisModeActive = false
        syncBlocked        = false; sessionActive    = true
    }

    /**
     * Changes only the employee id and the bearer token, both in memory and in preferences;
     * ghEmployerId, the tokens and accessList keep their values.
     */
    fun updateEmployeeId(employeeID: String) {
        this.companyEmployeeId = employeeID
        // The !! cannot throw here because the field was just set from a non-null parameter; the
        // token is recomputed because it is derived from the employee id.
        deviceBearerToken = AppUtils.hmacSha256(AppUtils.getDeviceId(), this.companyEmployeeId!!)
        MyApplication.instance.applicationContext
            .getSharedPreferences("LoginInfo", MODE_PRIVATE).edit().apply {
                // Only these two keys are written, so every other saved key keeps its last value.
                putString("company_employee_id", companyEmployeeId)
                putString("deviceBearerToken", deviceBearerToken)
                commit()
            }
    }

    /**
     * Persists the current session fields to SharedPreferences.
     */
    fun saveToPreferences() {
        // Writes every persisted field in one editor and commits synchronously; the session flags,
        // mfaSetup and locked are not included.
        MyApplication.instance.applicationContext
            .getSharedPreferences("LoginInfo", MODE_PRIVATE).edit().apply {
                // A putString call with a null value removes the key, so null fields vanish from
                // the file and read back as the defaults in loadFromPreferences.
                putString("entity_id",           entityId)
                putString("entity_type",         entityType)
                putString("fname",               firstName)
                putString("lname",               lastName)
                putString("uuid",                uuid)
                putString("mask_phone",          maskPhone)
                putString("gh_access_token",     ghAccessToken)
                putString("gh_signature",        ghSignature)
                putString("gh_authorization",    ghAuthorization)
                putString("company_employee_id", companyEmployeeId)
                putString("deviceBearerToken",   deviceBearerToken)
                // A null employer id is saved as 0.
                putInt(   "gh_employer_id",      ghEmployerId ?: 0)
                putString("company_name",        companyName)
                putBoolean("able_to_view_dashboard",  ableToViewDashboard)
                putBoolean("able_to_do_punch",        ableToDoPunch)
                putBoolean("able_to_view_schedule",   ableToViewSchedule)
                putBoolean("able_to_view_sheet",      ableToViewSheet)
                putBoolean("able_to_view_timeoff",    ableToViewTimeoff)
                putBoolean("able_to_view_benefit",    ableToViewBenefit)
                putBoolean("able_to_manage_schedule", ableToManageSchedule)
                putBoolean("able_to_manage_sheet",    ableToManageSheet)
                putBoolean("able_to_manage_timeoff",  ableToManageTimeoff)
                putBoolean("able_to_view_chat",       ableToViewChat)
                putBoolean("able_to_manage_crisis",   ableToManageCrisis)
                putBoolean("able_to_debug",           ableToDebug)
                putString( "session_debug_data",      sessionDebugData)
                putBoolean("is_mfa_enabled",          mfaEnabled)
                putBoolean("is_auto_logout_enabled",  autoLogoutEnabled)
                // The whole accessList is stored as one JSON string, which loadFromPreferences
                // parses back with Gson.
                putString( "access",                  serializeAccessList())
                putInt(    "unread_message_count",    unreadMessageCount)
                putString( "faceid_image",            faceIdImage)
                putString( "profile_image",           profileImage)
                putString( "help_center_link",        helpCenterLink)
                // The Boolean result of commit() is ignored, so a failed write is not reported to
                // callers.
                commit()
            }
    }

    /**
     * Saves a new profile image (base64) and persists it to SharedPreferences.
     */
    fun saveProfileImage(base64: String?) {
        // Stored as given, including null, which saveToPreferences then removes from preferences.
        profileImage = base64
        // Both stores are written here whatever the number of companies, unlike applyLoginData,
        // which writes the repository only for a single company.
        saveToPreferences()
        // Also persist to AppDataRepository
        AppDataRepository().saveUserSession(toSessionSnapshot())
    }

    /**
     * Returns the saved profile image as a Bitmap, or null if none saved.
     */
    fun getProfileBitmap(): android.graphics.Bitmap? {
        // Returns null when no image is saved; Base64.decode throws IllegalArgumentException on
        // malformed input, and decodeByteArray returns null when the bytes are not a decodable
        // image.
        val encoded = profileImage ?: return null
        val bytes   = android.util.Base64.decode(encoded, android.util.Base64.DEFAULT)
        return android.graphics.BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
    }

    /**
     * Switches the active session to a different company's UserAccess,
     * then persists the updated state.
     */
    fun applyUserAccess(userAccess: UserAccess) {
        // Copies the chosen entry's ids, tokens and names and re-derives deviceBearerToken for the
        // new employee id. The permission flags are left unchanged.
        companyEmployeeId  = userAccess.company_employee_id
        // Computed right after companyEmployeeId is assigned, so the token matches the new
        // employee.
        deviceBearerToken  = AppUtils.hmacSha256(AppUtils.getDeviceId(), companyEmployeeId!!)
        ghEmployerId       = userAccess.gh_employer_id
        ghAccessToken      = userAccess.gh_access_token
        ghAuthorization    = userAccess.gh_authorization
        ghSignature        = userAccess.gh_signature
        companyName        = userAccess.company_name
        firstName          = userAccess.fname
        lastName           = userAccess.lname
        // Saves only to SharedPreferences; the AppDataRepository copy keeps its earlier content.
        saveToPreferences()
    }

    /** Converts the current in-memory session to a UserSessionSnapshot. */
    fun toSessionSnapshot() = UserSessionSnapshot(
        entity_id               = entityId ?: "",
        entity_type             = entityType ?: "",
        fname                   = firstName ?: "",
        lname                   = lastName ?: "",
        gh_access_token         = ghAccessToken ?: "",
        gh_authorization        = ghAuthorization ?: "",
        gh_signature            = ghSignature ?: "",
        company_employee_id     = companyEmployeeId ?: "",
        deviceBearerToken       = deviceBearerToken ?: "",
        gh_employer_id          = ghEmployerId,
        company_name            = companyName,
        user_access             = serializeAccessList(),
        able_to_view_dashboard  = ableToViewDashboard,
        able_to_do_punch        = ableToDoPunch,
        able_to_view_schedule   = ableToViewSchedule,
        able_to_view_sheet      = ableToViewSheet,
        able_to_view_timeoff    = ableToViewTimeoff,
        able_to_view_benefit    = ableToViewBenefit,
        able_to_manage_schedule = ableToManageSchedule,
        able_to_manage_timesheet = ableToManageSheet,
        able_to_manage_timeoff  = ableToManageTimeoff,
        able_to_view_chat       = ableToViewChat,
        unread_message_count    = unreadMessageCount,
        uuid                    = uuid,
        mask_phone              = maskPhone,
        able_to_manage_crisis   = ableToManageCrisis,
        able_to_debug           = ableToDebug,
        session_debug_data      = sessionDebugData,
        faceid_image            = faceIdImage,
        profile_image           = profileImage,
        help_center_link        = helpCenterLink
    )

    /** Serializes [accessList] to a JSON string. */
    private fun serializeAccessList(): String = GsonBuilder().create().toJson(accessList)

}

/**
 * A flat copy of the session that toSessionSnapshot builds for AppDataRepository.saveUserSession.
 * It has no fields for mfaEnabled, autoLogoutEnabled or the session flags. Its manage-sheet field
 * is named able_to_manage_timesheet, unlike the able_to_manage_sheet preference key.
 */
data class UserSessionSnapshot(
    val entity_id: String,
    val entity_type: String?,
    val fname: String?,
    val lname: String?,
    val gh_access_token: String?,
    val gh_authorization: String?,
    val gh_signature: String?,
    val company_employee_id: String?,
    val deviceBearerToken: String?,
    val gh_employer_id: Int?,
    val company_name: String?,
    val user_access: String?,
    val able_to_view_dashboard: Boolean?,
    val able_to_do_punch: Boolean?,
    val able_to_view_schedule: Boolean?,
    val able_to_view_sheet: Boolean?,
    val able_to_view_timeoff: Boolean?,
    val able_to_view_benefit: Boolean?,
    val able_to_manage_schedule: Boolean?,
    val able_to_manage_timesheet: Boolean?,
    val able_to_manage_timeoff: Boolean?,
    val able_to_view_chat: Boolean?,
    val unread_message_count: Int?,
    val uuid: String?,
    val mask_phone: String?,
    val able_to_manage_crisis: Boolean?,
    val able_to_debug: Boolean?,
    val session_debug_data: String?,
    val faceid_image: String?,
    val profile_image: String?,
    val help_center_link: String?
)
