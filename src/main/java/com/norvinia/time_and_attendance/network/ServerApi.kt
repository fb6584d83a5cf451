/*
 * Wraps the app's backend calls in one singleton that turns app state into HTTP requests and
 * writes some replies back to the local database. initServices must run first, because it builds
 * mainService and ghServiceAIAPI from stored or default base URLs and every request method
 * dereferences them with !!. Each request method calls AppUtils.logEvent, packs a form map or
 * multipart parts from its arguments, UserSession and the shared GhModelEmployee state, and most
 * return the service's Observable unsubscribed for the caller. updateEmployee and getProfileImage
 * subscribe on their own and hand successful replies to saveEmployee or saveProfileImage.
 * getEmployeeData blocks its caller while it builds a device heartbeat from unsynced punches in
 * the database.
 */
package com.norvinia.time_and_attendance.network

import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap
import android.os.Build
import androidx.core.os.ConfigurationCompat
import com.norvinia.time_and_attendance.R
import com.norvinia.time_and_attendance.network.exception.AppException
import com.norvinia.time_and_attendance.application.MyApplication
import com.norvinia.time_and_attendance.data.database.AppDataBase
import com.norvinia.time_and_attendance.data.employee.CustomFieldValue
import com.norvinia.time_and_attendance.data.employee.Employee
import com.norvinia.time_and_attendance.data.employee.GhModelEmployee
import com.norvinia.time_and_attendance.data.location.TrackedLocation
import com.norvinia.time_and_attendance.data.punch.Punch
import com.norvinia.time_and_attendance.data.session.UserSession
import com.norvinia.time_and_attendance.events.errors.DefaultCountError
import com.norvinia.time_and_attendance.events.errors.EmployeeUpdatedEvent
import com.norvinia.time_and_attendance.events.errors.ProfileImageUpdatedEvent
import com.norvinia.time_and_attendance.util.AppUtils
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers
import java.io.ByteArrayOutputStream
import java.io.File
import java.lang.reflect.Type
import java.util.Locale
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

object ServerApi {
    /**
     * Delegates to buildPunchBuffer. getEmployeeData uses it to fill the heartbeat's
     * unsaved_punches entry.
     */
    fun getPunchBuffer(companyEmployeeId: String?): String {
        return buildPunchBuffer(companyEmployeeId)
    }

    /**
     * Stays null until initServices runs. Every method below that calls it uses !!, so a request
     * made before initServices throws NullPointerException at call time.
     */
    var mainService: ApiService? = null
    /**
     * In this object only getProfileImage uses this client, and it sends a Bearer device token
     * instead of the Basic header used with mainService.
     */
    var ghServiceAIAPI: ApiService? = null

    /**
     * Holds the heartbeat JSON most recently built by getEmployeeData. That method sends its own
     * local copy, so the request does not depend on this shared field.
     */
    private var heartbeat: String? = null

    fun setHeartbeat(heartbeat: String?) {
        this.heartbeat = heartbeat
    }

    /**
     * Base URLs come from the "LoginInfo" preferences, falling back to the SERVER_URL and AI_URL
     * string resources when no value is stored. Calling this again rebuilds both clients, so a
     * changed stored URL only takes effect after another call.
     */
    fun initServices() {
        val sharedPref = MyApplication.instance.applicationContext
            .getSharedPreferences("LoginInfo", Context.MODE_PRIVATE)
        val server_url = sharedPref.getString("server_url", MyApplication.instance.getString(
            R.string.SERVER_URL)
        )
        val aiserver_url = sharedPref.getString("aiserver_url", MyApplication.instance.getString(
            R.string.AI_URL)
        )
        // Both clients are rebuilt together so they always point at the URL pair read in this same
        // call.
        ghServiceAIAPI = ApiClient.buildRetrofit(aiserver_url!!).create(ApiService::class.java)
        mainService = ApiClient.buildRetrofit(server_url!!).create(ApiService::class.java)


    }

    /**
     * Sends the credentials as a plain form map with no Authorization header, since the session's
     * authorization is not yet known at login.
     */
    fun login(username: String, password: String, partner: String): Observable<ApiResponse> {
        AppUtils.logEvent(MyApplication.instance.resources.getString(R.string.category_data),
            MyApplication.instance.resources.getString(R.string.login),
            MyApplication.instance.resources.getString(R.string.ghdataservice), 0L)
        val fields: MutableMap<String, String> = HashMap()
        fields["username"] = username
        fields["password"] = password
        fields["partner"] = partner
        return mainService!!.login(fields)
    }

    /**
     * Like login, this sends no Authorization header; only the email address goes in the form.
     */
    fun resetPassword(emailAddress: String): Observable<ApiResponse> {
        AppUtils.logEvent(MyApplication.instance.resources.getString(R.string.category_data),
            MyApplication.instance.resources.getString(R.string.resetpassword),
            MyApplication.instance.resources.getString(R.string.ghdataservice), 0L)
        val fields: MutableMap<String, String> = HashMap()
        fields["email"] = emailAddress
        return mainService!!.requestPasswordReset(fields)
    }

    /**
     * Builds the heartbeat synchronously before building the request. The Completable runs on the
     * io scheduler, but blockingAwait parks the calling thread until the database reads finish, so
     * the caller waits even though it only gets back an unsubscribed Observable.
     */
    fun getEmployeeData(employeeID: String): Observable<ApiResponse> {
        AppUtils.logEvent(MyApplication.instance.resources.getString(R.string.category_data),
            MyApplication.instance.resources.getString(R.string.getemployeedata),
            MyApplication.instance.resources.getString(R.string.ghdataservice), 0L)
        val fields: MutableMap<String, String> = HashMap()
        // The same id fills both the target key and the auth key, so the server sees the employee
        // as both the subject and the requester.
        fields["company_employee_id"] = employeeID
        fields["auth_company_employee_id"] = employeeID


        // Build the device status heartbeat before the request, blocking until it is done
        var callHeartbeat: String? = null
        // create runs its block only on subscription; blockingAwait subscribes it and waits for
        // onComplete or an error.
        Completable.create {
            val checkStatusData = HashMap<String, String>()

            // Setup Local DB
            val database: AppDataBase? = AppDataBase.getDatabase(MyApplication.instance.applicationContext)
            // This count feeds num_of_punch_not_synced. getPunchBuffer below queries the same
            // unsynced punches a second time to build the text buffer.
            val unSyncedPunches: List<Punch>? = database?.punchDao()?.getUnsyncedPunches(employeeID)

            // Kotlin's toString on a null value yields the text "null", so a missing company id is
            // sent as that word rather than as an empty string.
            checkStatusData["company_id"] = GhModelEmployee.company_id.toString()
            // The session fields fall back to empty strings, so the heartbeat always carries these
            // keys.
            checkStatusData["entity_id"] = UserSession.entityId ?: ""
            checkStatusData["entity_type"] = UserSession.entityType ?: ""
            checkStatusData["company_employee_id"] = UserSession.companyEmployeeId ?: ""
            // Joins four Build fields with hyphens, giving one string of the form
            // manufacturer-brand-device-model.
            checkStatusData["device_name"] = Build.MANUFACTURER + "-" + Build.BRAND + "-" + Build.DEVICE + "-" + Build.MODEL
            checkStatusData["system_name"] = "Android"
            checkStatusData["system_version"] = Build.VERSION.RELEASE
            // Embeds the whole newline-separated punch buffer as one string value inside the
            // heartbeat JSON.
            checkStatusData["unsaved_punches"] = getPunchBuffer(employeeID)
            // Time is taken in epoch milliseconds at the moment the heartbeat is built, not when
            // the request is sent.
            checkStatusData["timestamp"] = System.currentTimeMillis().toString()
            // With three unsynced punches this gives "3". If the database or DAO is null, the safe
            // call yields null and toString gives "null".
            checkStatusData["num_of_punch_not_synced"] = unSyncedPunches?.size.toString()

            // Stored rather than returned; getEmployeeData reads this call's copy once the
            // Completable has finished.
            callHeartbeat = GsonBuilder().create().toJson(checkStatusData)
            // Also stores the copy in the shared heartbeat field. The request itself uses
            // callHeartbeat.
            setHeartbeat(callHeartbeat)

            // Completing releases blockingAwait. Code that throws before this point makes
            // blockingAwait rethrow instead.
            it.onComplete()
        }
            .doOnError { }
            .subscribeOn(Schedulers.io())
            .blockingAwait()


        // The heartbeat is passed through a local of this call set inside the Completable, so a
        // concurrent call cannot swap it; blockingAwait above guarantees it is written before this
        // read. An exception while building it is rethrown by blockingAwait, so getEmployeeData
        // throws instead of returning an Observable.
        fields["heartbeat"] = callHeartbeat ?: ""

        // Reads the first system locale through Resources.getSystem(), so it follows the device
        // settings rather than any app-level locale override. For en-US this gives "en".
        val lang: String = ConfigurationCompat.getLocales(Resources.getSystem().configuration).get(0).language

        fields["language"] = lang

        // The country is lowercased with the default locale. For en-US it becomes "us".
        val countryCode: String = ConfigurationCompat.getLocales(Resources.getSystem().configuration).get(0).country.lowercase(Locale.getDefault())
        fields["country_code"] = countryCode

        // UserSession.ghAuthorization!! is evaluated here, so a missing session authorization
        // throws before any Observable is returned.
        return mainService!!.fetchUserData(
            fields,
            "Basic " + UserSession.ghAuthorization!!
        )
    }

    /**
     * Synchronized on ServerApi because it overwrites the global GhModelEmployee state and then
     * persists a snapshot of it. Two overlapping saves could otherwise interleave configure and
     * persist. The steps run in order: load the response, merge local-only data from the stored
     * row, set the status timer, then write.
     */
    @Synchronized
    fun saveEmployee(companyEmployeeId: String?, restResponse: ApiResponse) {
        // The reply's data must be a map. The !! throws if it is null, which is why updateEmployee
        // checks data != null before calling.
        GhModelEmployee.configEmployeeWithData((restResponse.data as MutableMap<String, Any?>?)!!)

        // companyEmployeeId!! throws when the id is null. Otherwise the stored row, if any,
        // supplies data the fresh reply does not carry.
        val employee_in_db: Employee? = AppDataBase.getDatabase(MyApplication.instance.applicationContext)!!.employeeDao().fetchEmployeeById(companyEmployeeId!!)

        // With no stored row, the new state is persisted as it came from the server and nothing
        // local is merged.
        if (employee_in_db != null) {
            // Copies the punch face image from the stored row back into the freshly configured
            // model, so persisting below keeps it.
            GhModelEmployee.punch_faceid_image_data = employee_in_db.punch_faceid_image_data

            // Called after configEmployeeWithData so that it compares the stored row against the
            // newly loaded values.
            GhModelEmployee.checkLastPunch(employee_in_db)
            GhModelEmployee.checkFaceIdImage(employee_in_db)

            // Keep custom field FILE info from local DB if it exists
            GhModelEmployee.restoreLastWorkCustomFieldsOnly(employee_in_db);
        }

        // Every status other than exactly "clock_out", including null, starts the status timer.
        // Only a clock-out stops it.
        if (GhModelEmployee.last_punch_status != "clock_out") {
            MyApplication.instance.punchTimerManager.startStatusTimer()
        } else {
            MyApplication.instance.punchTimerManager.stopStatusTimer()
        }

        // Writes whatever GhModelEmployee holds after the merge above, so the merge steps must run
        // before this line.
        AppDataBase.getDatabase(MyApplication.instance.applicationContext)!!
            .employeeDao().persistEmployee(GhModelEmployee.createEmployee());
    }

    /**
     * Runs as fire-and-forget: it subscribes itself and returns nothing. A successful reply with
     * data goes to saveProfileImage as a profile image, and errors are only logged. A blank id
     * sends no request.
     */
    fun getProfileImage(employeeID: String) {
        AppUtils.logEvent(MyApplication.instance.resources.getString(R.string.category_data),
            MyApplication.instance.resources.getString(R.string.getemployeeprofileimage),
            MyApplication.instance.resources.getString(R.string.ghdataservice), 0L)
        if (!employeeID.isBlank()) {
            // Throws NullPointerException if initServices has not built the second client.
            val aiService = ghServiceAIAPI!!
            val params: MutableMap<String, String> = HashMap()
            // Sends the current GhModelEmployee.profile_image converted to text. A null value
            // becomes "null".
            params["image"] = GhModelEmployee.profile_image.toString()
            params["mobile"] = AppUtils.getDeviceId()
            params["company_employee_id"] = employeeID
            aiService.uploadFaceProfileImage(
                    employeeID,
                    params,
                    "Bearer " + UserSession.deviceBearerToken
                )
                .subscribeOn(Schedulers.io())
                .subscribe({ restResponse ->
                    if (restResponse.isSuccess && restResponse.data != null) {
                        // Passing true makes saveProfileImage store image_data as the profile
                        // image rather than the face-id image.
                        saveProfileImage(employeeID, restResponse, true)
                    }
                }, { e ->
                    AppUtils.logEvent(MyApplication.instance.resources.getString(R.string.category_data),
                        (MyApplication.instance.resources.getString(R.string.getemployeeprofileimage)
                                + ' ' + e?.message),
                        MyApplication.instance.resources.getString(R.string.ghdataservice), 0L)
                })
        }
    }

    // Flatten the custom field values to their plain string values
    private fun toStringMap(m: Map<String, CustomFieldValue>?): Map<String, String?> {
        // LinkedHashMap keeps the entries in input order, so the JSON built from it lists fields
        // in the same order. A null input map gives an empty map, which serializes as "{}".
        val ret: MutableMap<String, String?> = LinkedHashMap()
        if (m != null) {
            for ((key, value) in m) {
                ret[key] = value.value
            }
        }
        return ret
    }

    /**
     * Produces the flat form used by the non-file punch request. The multipart path in updatePunch
     * also starts from it. Missing string values become empty strings, so every key except
     * latitude and longitude is always present.
     */
    private fun buildPunchFields(punch: Punch): Map<String, String> {
        val fields: MutableMap<String, String> = HashMap()

        // Used for breaking down custom fields
        val itemType: Type = object : TypeToken<Map<String, CustomFieldValue>>() {}.type
        // Custom fields are stored on the punch as JSON text and parsed back into CustomFieldValue
        // objects here. toStringMap then keeps only each value's value string.
        val customFieldMap: Map<String, CustomFieldValue> = GsonBuilder().create().fromJson(punch.customFields, itemType)

        // The other fields network call
        fields["break_id"] = punch.breakId ?: ""
        fields["company_employee_id"] = punch.companyEmployeeId ?: ""
        fields["auth_company_employee_id"] = punch.companyEmployeeId ?: ""
        fields["image"] = punch.image ?: ""
        fields["job_id"] = punch.jobId ?: ""
        // Coordinates are sent only when both are present. If either is missing, both keys are
        // left out instead of being sent empty.
        if (punch.latitude != null && punch.longitude != null) {
            fields["latitude"] = punch.latitude!!.toString()
            fields["longitude"] = punch.longitude!!.toString()
        }
        fields["timezone"] = punch.timezone ?: ""
        fields["punch_time"] = punch.punchTime?.toString() ?: ""
        fields["punch_type"] = punch.punchType ?: ""
        fields["uuid"] = punch.uuid ?: ""
        // Custom fields travel as one JSON string mapping each field id to its plain value. File
        // lists are not included in it.
        fields["custom_field"] = GsonBuilder().create().toJson(toStringMap(customFieldMap))

        // Appends the SERVER_ID resource directly to the literal prefix with no separator.
        fields["source_version"] = "Android-1.2.30" + (MyApplication.instance.getString(
            R.string.SERVER_ID
        ) ?: "Production")
        fields["source"] = "Android"
        // hasCustomFieldFile!! throws if the flag is null. The flag also selects the request shape
        // in updatePunch.
        fields["has_file"] = if (punch.hasCustomFieldFile!!) "1" else "0"
        return fields
    }

    /**
     * Chooses between two requests. A punch with custom-field files goes as multipart with file
     * parts; any other punch goes as the flat map from buildPunchFields. Both use the Basic
     * session header.
     */
    fun updatePunch(punch: Punch): Observable<ApiResponse> {
        AppUtils.logEvent(MyApplication.instance.resources.getString(R.string.category_data),
            MyApplication.instance.resources.getString(R.string.updatepunchdata),
            MyApplication.instance.resources.getString(R.string.ghdataservice), 0L)

        return if (punch.hasCustomFieldFile!!) {
            AppUtils.logEvent(
                MyApplication.instance.resources.getString(R.string.category_data),
                MyApplication.instance.resources.getString(R.string.updatepunchdata),
                MyApplication.instance.resources.getString(R.string.ghdataservice), 0L
            )

            // Collects one part per attached file. The plain text fields go separately in
            // punchField.
            val multipartList: MutableList<MultipartBody.Part> = ArrayList()
            val punchField: MutableMap<String, RequestBody> = HashMap()

            // Handle the non-file custom field data
            val punchMap = buildPunchFields(punch)
            // Sets both id keys from GhModelEmployee first. buildPunchFields also contains these
            // keys, so the loop below replaces them with the punch's own company employee id.
            punchField["company_employee_id"] = RequestBody.create(
                MediaType.parse("multipart/form-data"),
                GhModelEmployee.company_employee_id
            )
            punchField["auth_company_employee_id"] = RequestBody.create(
                MediaType.parse("multipart/form-data"),
                GhModelEmployee.company_employee_id
            )
            // Every key except custom_field is copied as its own text part. custom_field is
            // expanded instead of being sent as a JSON string.
            for ((key, value) in punchMap) {
                if (key == "custom_field") {
                    // Handle the File custom fields data
                    val itemType: Type =
                        object : TypeToken<Map<String, CustomFieldValue>>() {}.type
                    // Re-parses the punch's custom-field JSON because buildPunchFields keeps only
                    // plain values and drops the file lists needed here.
                    val customFieldMap: Map<String, CustomFieldValue> =
                        GsonBuilder().create().fromJson(punch.customFields, itemType)

                    // Check for file fields, and build them
                    for ((cfId, cfValue) in customFieldMap) {
                        // Handle file request fields
                        val files = cfValue.files
                        // A field with a non-empty file list becomes file parts. Any other field
                        // goes into punchField under custom_field[id] with its value string, so
                        // field 7 becomes "custom_field[7]".
                        if (files != null && !files.isEmpty()) {

                            // Multiple files per file CF id
                            for (cfFile in cfValue.files) {

                                // cf_file_id is used as the local file path whose contents are
                                // uploaded.
                                val file = File(cfFile.cf_file_id)

                                val requestFile =
                                    RequestBody.create(
                                        MediaType.parse("multipart/form-data"),
                                        file
                                    )

                                // Each file of field 7 becomes a part named "7[]" that carries its
                                // own file_name, so several files under one field share the same
                                // part name.
                                val multiPart = MultipartBody.Part.createFormData("$cfId[]", cfFile.file_name, requestFile)

                                multipartList.add(multiPart)
                            }
                        } else {
                            // Handle the normal, non-file string fields (shove it into the punchField variable, not multipart list variable)
                            punchField["custom_field[" + cfId + "]"] = RequestBody.create(
                                MediaType.parse("multipart/form-data"),
                                cfValue.value.toByteArray()
                            )
                        }
                    }
                } else {
                    // Handle the regular strings fields as Punch Fields
                    punchField[key] = RequestBody.create(
                        MediaType.parse("multipart/form-data"),
                        value)
                }
            }

            // Sends the text map and the file parts together in one multipart request.
            mainService!!.submitPunchWithImages(punchField, multipartList,
                "Basic " + UserSession.ghAuthorization!!)
        } else {
            // This path is taken when hasCustomFieldFile is false. It rebuilds the flat map and
            // sends it as a form.
            mainService!!.punchEmployee(
                buildPunchFields(punch),
                "Basic " + UserSession.ghAuthorization!!
            )
        }
    }

    /**
     * Refreshes the signed-in employee from the server and saves it. Nothing happens when
     * GhModelEmployee has no company_employee_id.
     */
    fun updateEmployee() {
        AppUtils.logEvent(MyApplication.instance.resources.getString(R.string.category_data),
            MyApplication.instance.resources.getString(R.string.updateemployeedata),
            MyApplication.instance.resources.getString(R.string.ghdataservice), 0L)
        val companyEmployeeID = GhModelEmployee.company_employee_id
        if (companyEmployeeID != null) {
            // getEmployeeData builds its heartbeat right here on the calling thread before
            // subscribeOn takes effect, so this method blocks its caller for those database reads.
            getEmployeeData(companyEmployeeID)
                .subscribeOn(Schedulers.io())
                .subscribe({ restResponse ->
                    if (restResponse.isSuccess && restResponse.data != null) {
                        // Only AppException is caught here. RxJava's lambda subscriber sends other
                        // exceptions thrown in this callback to the error handler below, where
                        // they are logged.
                        try {
                            saveEmployee(companyEmployeeID, restResponse)
                            MyApplication.instance.eventBus.post(EmployeeUpdatedEvent())
                        } catch (e: AppException) {
                            e.printStackTrace()
                        }
                    } else if (!restResponse.isSuccess) {
                        // A failed reply posts DefaultCountError(0) so listeners can react, and
                        // the server message is logged.
                        MyApplication.instance.eventBus.post(
                            DefaultCountError(
                                0
                            )
                        )
                        AppUtils.logEvent(MyApplication.instance.resources.getString(R.string.category_data),
                            (MyApplication.instance.resources.getString(R.string.updateemployeedata)
                                    + ' ' + restResponse?.msg),
                            MyApplication.instance.resources.getString(R.string.ghdataservice), 0L)
                    }
                }, { e ->
                    AppUtils.logEvent(MyApplication.instance.resources.getString(R.string.category_data),
                        (MyApplication.instance.resources.getString(R.string.updateemployeedata)
                                + ' ' + e?.message),
                        MyApplication.instance.resources.getString(R.string.ghdataservice), 0L)
                })
        }
    }

    /**
     * A null token, or a null session entity, is sent as the text "null" because of toString.
     */
    fun registerNotificationToken(token: String?): Observable<ApiResponse> {
        AppUtils.logEvent(MyApplication.instance.resources.getString(R.string.category_data),
            MyApplication.instance.resources.getString(R.string.registernotificationtoken),
            MyApplication.instance.resources.getString(R.string.ghdataservice), 0L)
        val fields: MutableMap<String, String> = HashMap()
        fields["entity_type"] = UserSession.entityType.toString()
        fields["entity_id"] = UserSession.entityId.toString()
        fields["device_id"] = AppUtils.getDeviceId()
        fields["token"] = token.toString()

        return mainService!!.registerSnsEndpoint(fields)
    }

    /**
     * Identifies the endpoint to remove only by this device's id and sends no Authorization
     * header.
     */
    fun unregisterNotificationToken(): Observable<ApiResponse> {
        AppUtils.logEvent(MyApplication.instance.resources.getString(R.string.category_data),
            MyApplication.instance.resources.getString(R.string.unregisternotificationtoken),
            MyApplication.instance.resources.getString(R.string.ghdataservice), 0L)
        val fields: MutableMap<String, String> = HashMap()

        fields["device_id"] = AppUtils.getDeviceId()

        return mainService!!.deleteSnsEndpoint(fields)
    }

    /**
     * Turns every unsynced punch of the employee into one line of eleven fields separated by
     * "[,]". A null id queries with "". A punch with id "E1" and every other field null gives "E1"
     * followed by ten "[,]" and a newline. No punches, or a null database, gives "".
     */
    fun buildPunchBuffer(companyEmployeeId: String?): String {
        val database: AppDataBase? = AppDataBase.getDatabase(MyApplication.instance.applicationContext)
        val punches: List<Punch>? = database?.punchDao()?.getUnsyncedPunches(companyEmployeeId ?: "")

        val punchBuffer = StringBuilder()
        if (punches != null) {
            for (punch in punches) {
                // Newlines are removed from the image text so that each punch stays on exactly one
                // line of the buffer.
                punchBuffer.append(punch.companyEmployeeId ?: "")
                    .append("[,]")
                    .append(punch.ghId ?: "")
                    .append("[,]")
                    .append(punch.jobId ?: "")
                    .append("[,]")
                    .append(punch.breakId ?: "")
                    .append("[,]")
                    .append(punch.latitude ?: "")
                    .append("[,]")
                    .append(punch.longitude ?: "")
                    .append("[,]")
                    .append(punch.punchTime ?: "")
                    .append("[,]")
                    .append(punch.punchType ?: "")
                    .append("[,]")
                    .append(punch.timezone ?: "")
                    .append("[,]")
                    .append(punch.uuid ?: "")
                    .append("[,]")
                    .append(punch.image?.replace("\n", "", true) ?: "")
                    .append("\n")
            }
        }

        // The text ends with a trailing newline whenever at least one punch was written.
        return punchBuffer.toString()
    }

    /**
     * The employee id is read from GhModelEmployee, so a null id is sent as "null".
     */
    fun reverseGeoLookup(lat: Double, lng: Double): Observable<ApiResponse> {
        AppUtils.logEvent(MyApplication.instance.resources.getString(R.string.category_data),
            MyApplication.instance.resources.getString(R.string.reversegeolookup),
            MyApplication.instance.resources.getString(R.string.ghdataservice), 0L)
        val fields: MutableMap<String, String> = HashMap()
        fields["company_employee_id"] = GhModelEmployee.company_employee_id.toString()
        fields["latitude"] = lat.toString()
        fields["longitude"] = lng.toString()
        return mainService!!.reverseGeolookup(
            fields,
            "Basic " + UserSession.ghAuthorization!!
        )
    }

    /**
     * Sends three text parts. Both reset flags are the literal "true", and nothing else about the
     * image is sent.
     */
    fun deleteProfileImage(): Observable<ApiResponse> {
        AppUtils.logEvent(MyApplication.instance.resources.getString(R.string.category_data),
            MyApplication.instance.resources.getString(R.string.deleteprofileimage),
            MyApplication.instance.resources.getString(R.string.ghdataservice), 0L)
        val fields: MutableMap<String, RequestBody> = HashMap()
        val companyEmployeeId = GhModelEmployee.company_employee_id
        fields["company_employee_id"] = RequestBody
            .create(MediaType.parse("text/plain"), companyEmployeeId.toString())
        fields["reset_image"] = RequestBody
            .create(MediaType.parse("text/plain"), true.toString())
        fields["use_old_image"] = RequestBody
            .create(MediaType.parse("text/plain"), true.toString())
        return mainService!!.saveProfileImageParts(
            fields,
            "Basic " + UserSession.ghAuthorization!!
        )
    }

    /**
     * The four region values are fixed literals and are sent unchanged whatever the bitmap's size.
     * A null bitmap leaves the stream empty, so a zero-byte "image.png" part is still uploaded.
     */
    fun uploadProfileImage(bitmap: Bitmap?): Observable<ApiResponse> {
        AppUtils.logEvent(MyApplication.instance.resources.getString(R.string.category_data),
            MyApplication.instance.resources.getString(R.string.uploadprofileimage),
            MyApplication.instance.resources.getString(R.string.ghdataservice), 0L)
        val employeeID: RequestBody
        val authID: RequestBody
        val x: RequestBody
        val y: RequestBody
        val w: RequestBody
        val h: RequestBody
        val body: MultipartBody.Part

        // Company Employee ID
        employeeID = RequestBody.create(
            MediaType.parse("multipart/form-data"),
            GhModelEmployee.company_employee_id
        )
        // Both the target and auth ids come from GhModelEmployee, matching the pattern used by the
        // other employee requests.
        authID = RequestBody.create(
            MediaType.parse("multipart/form-data"),
            GhModelEmployee.company_employee_id
        )
        x = RequestBody.create(MediaType.parse("multipart/form-data"), "66.85714285714286")
        y = RequestBody.create(MediaType.parse("multipart/form-data"), "0")
        w =
            RequestBody.create(MediaType.parse("multipart/form-data"), "649.0357714285714")
        h =
            RequestBody.create(MediaType.parse("multipart/form-data"), "649.0357714285714")


        // Photo
        val bos = ByteArrayOutputStream()
        // The bitmap is encoded as PNG into memory, and the whole byte array is copied into the
        // request body below.
        if (bitmap != null) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos)
        }
        val imageBody = RequestBody.create(
            MediaType.parse("multipart/form-data"),
            bos.toByteArray()
        )
        // The part is named "file" with the fixed file name "image.png".
        body = MultipartBody.Part
            .createFormData("file", "image.png", imageBody)


        return mainService!!.saveProfileImage(
            employeeID,
            authID,
            x,
            y,
            w,
            h,
            body,
            "Basic " + UserSession.ghAuthorization!!
        )
    }

    /**
     * Sends the code with the entity pair from the login step and no Authorization header, since
     * the session is not yet authorized.
     */
    fun verifyCode(entityId: String, entityType: String, code: String): Observable<ApiResponse> {
        AppUtils.logEvent(MyApplication.instance.resources.getString(R.string.category_data),
            MyApplication.instance.resources.getString(R.string.verifycode),
            MyApplication.instance.resources.getString(R.string.ghdataservice), 0L)
        val fields: MutableMap<String, String> = HashMap()
        fields["entity_id"] = entityId
        fields["entity_type"] = entityType
        fields["verification_code"] = code
        return mainService!!.verifyMfa(fields)
    }

    /**
     * Same entity pair as verifyCode, without a code, asking the server to issue a new one.
     */
    fun resendCode(entityId: String, entityType: String): Observable<ApiResponse> {
        AppUtils.logEvent(MyApplication.instance.resources.getString(R.string.category_data),
            MyApplication.instance.resources.getString(R.string.resendcode),
            MyApplication.instance.resources.getString(R.string.ghdataservice), 0L)
        val fields: MutableMap<String, String> = HashMap()
        fields["entity_id"] = entityId
        fields["entity_type"] = entityType
        return mainService!!.resendMfa(fields)
    }

    /**
     * The subject joins the feedback_subject resource, the company name and the employee's names.
     * Any null among them appears as "null" in the text.
     */
    fun sendFeedback(message: String): Observable<ApiResponse> {
        AppUtils.logEvent(MyApplication.instance.resources.getString(R.string.category_data),
            MyApplication.instance.resources.getString(R.string.send_feedback),
            MyApplication.instance.resources.getString(R.string.ghdataservice), 0L)
        val fields: MutableMap<String, String> = HashMap()
        fields["company_employee_id"] = GhModelEmployee.company_employee_id.toString()
        fields["msg"] = message
        fields["subject"] = (MyApplication.instance.resources.getString(R.string.feedback_subject)
                + " for Company: " + UserSession
            .companyName + "   User: " + GhModelEmployee.fname + ", " + GhModelEmployee.lname)
        fields["sender_name"] = MyApplication.instance.resources.getString(R.string.sender_name)
        fields["receiver_email"] = MyApplication.instance.resources.getString(R.string.feedback_email)
        return mainService!!.sendEmail(
            fields,
            "Basic " + UserSession.ghAuthorization!!
        )
    }

    /**
     * Every !! below throws NullPointerException before the request is built if that location
     * field is null.
     */
    fun updateLocation(location: TrackedLocation): Observable<ApiResponse> {
        AppUtils.logEvent(MyApplication.instance.resources.getString(R.string.category_data),
            MyApplication.instance.resources.getString(R.string.updatelocation),
            MyApplication.instance.resources.getString(R.string.ghdataservice), 0L)
        val fields: MutableMap<String, String> = HashMap()
        fields["company_employee_id"] = location.companyEmployeeId!!
        fields["auth_company_employee_id"] = location.companyEmployeeId!!
        fields["company_id"] = location.companyId.toString()
        fields["longitude"] = location.longitude.toString()
        fields["latitude"] = location.latitude.toString()
        fields["timestamp"] = location.timeStamp.toString()
        fields["device"] = location.device!!
        // String.format uses the default locale. An accuracy of 5.678 becomes "5.68", or "5,68" in
        // a locale that uses a decimal comma.
        fields["accuracy"] = String.format("%.2f", location.accuracy)
        fields["timezone"] = location.timezone!!

        fields["uuid"] = location.uuid
        fields["punch_uuid"] = location.punchUuid!!
        fields["punch_type"] = location.punchType!!
        fields["original_punch_uuid"] = location.punchUuid!!
        fields["original_punch_type"] = location.punchType!!

        // The punch uuid and type each appear twice, under their plain keys and under original_
        // keys.
        return mainService!!.createClockLocation(
            fields,
            "Basic " + UserSession.ghAuthorization!!
        )
    }

    /**
     * Stores a returned image on the employee's saved row and posts ProfileImageUpdatedEvent.
     * isProfileImage picks the profile image or the face-id image. Nothing changes and no event is
     * posted when image_data is missing or no row exists.
     */
    fun saveProfileImage(
        companyEmployeeId: String?,
        restResponse: ApiResponse,
        isProfileImage: Boolean
    ) {
        // Grab data from request
        val data: Map<String, Any?> = (restResponse.data as MutableMap<String, Any?>?)!!
        // Throws at the cast line above if data is null. A reply without image_data leaves the
        // database untouched.
        if (data["image_data"] != null) {
            // Get old employee from db
            val employee_in_db = AppDataBase.getDatabase(MyApplication.instance.applicationContext)!!
                .employeeDao()
                .fetchEmployeeById(companyEmployeeId!!)
            // Only an existing row is updated. This method never creates an employee row.
            if (employee_in_db != null) {
                // Keep custom field FILE info from local DB if it exists
                GhModelEmployee.restoreLastWorkCustomFieldsOnly(employee_in_db);

                // true, as passed by getProfileImage, writes profile_image_data. false writes
                // faceid_image_data and runs the face-id check instead.
                if (isProfileImage) {
                    // Add data to db
                    employee_in_db.profile_image_data = data["image_data"] as String?

                    // Check profile image for update
                    GhModelEmployee.checkProfileImage(employee_in_db)
                } else {
                    // Add data to db
                    employee_in_db.faceid_image_data = data["image_data"] as String?

                    // Check face id image for update
                    GhModelEmployee.checkFaceIdImage(employee_in_db)
                }

                // Save Employee Object in Db
                AppDataBase.getDatabase(MyApplication.instance.applicationContext)!!
                    .employeeDao()
                    .persistEmployee(employee_in_db)

                // Update UI for profile images
                MyApplication.instance.eventBus.post(ProfileImageUpdatedEvent())
            }
        }
    }
}
