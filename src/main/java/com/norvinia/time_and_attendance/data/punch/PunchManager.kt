/*
 * Keeps the in-progress punch state (chosen break, job, custom fields, photo, coordinates) in one
 * shared singleton and turns each SubmitPunchEvent from the event bus into a stored punch. The
 * init subscription picks a branch by the current punch type, builds a PendingPunch and hands it
 * to savePunch. savePunch writes the Punch row locally, updates and stores the employee, captures
 * location, saves the row again, sends it to the server and then looks up its address. syncPunches
 * resends rows still marked unsynced one by one, and the load methods post database query results
 * into LiveData from an IO thread. Callers set the punch type, job or break and custom fields
 * before the event fires, and savePunch clears most of that state afterwards.
 */
package com.norvinia.time_and_attendance.data.punch

import android.graphics.Bitmap
import androidx.lifecycle.MutableLiveData
import com.norvinia.time_and_attendance.R
import com.norvinia.time_and_attendance.application.MyApplication
import com.norvinia.time_and_attendance.data.database.AppDataBase
import com.norvinia.time_and_attendance.data.database.AppDataRepository
import com.norvinia.time_and_attendance.data.employee.CustomFieldValue
import com.norvinia.time_and_attendance.data.employee.EmployeeBreak
import com.norvinia.time_and_attendance.data.employee.EmployeeJob
import com.norvinia.time_and_attendance.data.employee.GhModelEmployee
import com.norvinia.time_and_attendance.data.location.TrackedLocation
import com.norvinia.time_and_attendance.data.session.UserSession
import com.norvinia.time_and_attendance.events.EventBus
import com.norvinia.time_and_attendance.events.errors.AccessDeniedEvent
import com.norvinia.time_and_attendance.events.errors.PunchSavedEvent
import com.norvinia.time_and_attendance.events.errors.ScheduleSyncEvent
import com.norvinia.time_and_attendance.events.errors.SubmitPunchEvent
import com.norvinia.time_and_attendance.network.ServerApi
import com.norvinia.time_and_attendance.network.SyncScheduler
import com.norvinia.time_and_attendance.punchlocation.PunchLocationManager
import com.norvinia.time_and_attendance.util.AppUtils
import com.norvinia.time_attendance.timer.PunchTimerManager
import com.google.gson.GsonBuilder
import io.reactivex.Completable
import io.reactivex.schedulers.Schedulers
import java.util.TimeZone
import java.util.UUID

/**
 * Singleton state shared by every caller and by the RxJava IO threads that read it inside the
 * Completable bodies.
 */
object PunchManager {
    /**
     * Chooses the branch in the init handler. Any value other than "clock_in", "break" and
     * "clock_out" goes to the job branch, where submitJobPunch asserts it is non-null.
     * resetLiveData does not clear it.
     */
    private var currentPunchType: String? = null
    /**
     * Read only by the "break" branch. When it holds no value, the punch gets an empty break id
     * and the on-break text as its name.
     */
    private var breakLiveData = MutableLiveData<EmployeeBreak>()
    /**
     * Job used for punch types outside the three named ones. currentJobLiveData serves "clock_in"
     * instead.
     */
    private var jobLiveData = MutableLiveData<EmployeeJob>()
    private var currentJobLiveData = MutableLiveData<EmployeeJob>()
    /**
     * Copied onto every pending punch and serialized to JSON in savePunch, then replaced with an
     * empty map by resetLiveData.
     */
    private var customFieldValues = emptyMap<String, CustomFieldValue>()
    /**
     * When it holds a bitmap, that bitmap is JPEG-encoded as the punch photo. It survives punches
     * unless resetLiveData is called with true.
     */
    private var imageLiveData = MutableLiveData<Bitmap>()
    /**
     * Together with longitudeLiveData, receives the final coordinates of each punch, or null when
     * no location was captured.
     */
    private var latitudeLiveData = MutableLiveData<Double>()
    private var longitudeLiveData = MutableLiveData<Double>()
    /**
     * Filled by the reverse geo lookup at the end of savePunch, only when that lookup succeeds.
     */
    private var addressLiveData = MutableLiveData<String>()
    /**
     * All of the employee's punches, posted by loadPunchList.
     */
    private var recentPunchesLiveData = MutableLiveData<List<Punch>>()
    /**
     * The employee's unsynced punches, posted by loadRepoPunchList after saves and sync runs.
     */
    private var repoPunchesLiveData = MutableLiveData<List<Punch>>()
    private var last50PunchesLiveData = MutableLiveData<List<Punch>>()
    /**
     * Set to true after the second local save and cleared only by the server callback or by
     * clearPunchInProgress. With no authorization there is no server call, so the flag stays true
     * until a caller clears it.
     */
    private var punchInProgress = false
    /**
     * One-shot flag. enableContinuousTracking sets it, the next savePunch reads it in its location
     * step, and savePunch resets it at its end.
     */
    private var continuousTracking = false
    /**
     * Accuracy of the most recent captured location. It keeps its old value when a punch has no
     * captured location.
     */
    private var lastAccuracy = 0f
    /**
     * Overwritten on every SubmitPunchEvent with the employee's last status. It stays "clock_out"
     * until the first event arrives.
     */
    private var defaultPunchType: String = "clock_out"


    init {
        // The subscription is made once, when the object is first touched. Events of any other
        // type pass through with no effect.
        EventBus.asObservable().subscribe({
            if (it is SubmitPunchEvent) {
                // The employee's last status becomes the default type before dispatching on the
                // current type. A new employee with no status yet counts as clocked out.
                val punchType = GhModelEmployee.getLastPunchStatus()
                // The default type is updated before the dispatch, so readers of
                // getDefaultPunchType see the status from before this punch.
                setDefaultPunchType(punchType)
                // The clock-in branch reads currentJobLiveData. Every type outside the three named
                // ones reads jobLiveData.
                when (getCurrentPunchType()) {
                    "clock_in" -> submitJobPunch(currentJobLiveData.value)
                    "break" -> {
                        // The break may be null. Both fields below then fall back: the id to an
                        // empty string and the name to the localized on-break text.
                        val employeeBreak = breakLiveData.value
                        val pendingPunch = PendingPunch(
                            GhModelEmployee.getCompanyEmployeeId(),
                            "break"
                        )
                        pendingPunch.breakId = employeeBreak?.break_id ?: ""
                        pendingPunch.breakName = employeeBreak?.break_type ?: MyApplication.instance.getString(
                            R.string.currently_on_break_text)
                        // Runs on the thread that posted the event. savePunch blocks on the object
                        // lock, so it waits if another savePunch or triggerSync holds that lock.
                        savePunch(pendingPunch)

                    }
                    "clock_out" -> {
                        // A clock-out carries no job or break data, only the employee id and type.
                        val pendingPunch = PendingPunch(
                            GhModelEmployee.getCompanyEmployeeId(),
                            "clock_out"
                        )
                        savePunch(pendingPunch)
                    }
                    else -> submitJobPunch(jobLiveData.value)
                }
            } else if (it is ScheduleSyncEvent) {
                // Only schedules the periodic sync work. No punch is built for this event.
                SyncScheduler.schedulePeriodicWork()
            }
        }) {
            // Under RxJava rules, an error ends this subscription, so later bus events would no
            // longer reach this handler.
            AppUtils.logEvent(
                MyApplication.instance.resources.getString(R.string.category_data),
                MyApplication.instance.resources.getString(R.string.type_error) + " " + MyApplication.instance.resources.getString(
                    R.string.ghpunchevent) + " " + getCurrentPunchType(),
                MyApplication.instance.resources.getString(R.string.ghpunchmanager),
                0
            )
        }

    }

    /**
     * Returns the shared instance itself, so a value a caller sets here is what the next break
     * punch reads.
     */
    fun getBreakLiveData(): MutableLiveData<EmployeeBreak> {
        return breakLiveData
    }

    /**
     * The same shared instance that the init handler reads for job-type punches.
     */
    fun getJobLiveData(): MutableLiveData<EmployeeJob> {
        return jobLiveData
    }

    fun getCurrentJobLiveData(): MutableLiveData<EmployeeJob> {
        return currentJobLiveData
    }

    /**
     * Replaces the whole map. savePunch reads it once and resetLiveData empties it after the
     * punch.
     */
    fun setCustomFieldValues(customFieldValues: Map<String, CustomFieldValue>) {
        PunchManager.customFieldValues = customFieldValues
    }

    fun getImageLiveData(): MutableLiveData<Bitmap> {
        return imageLiveData
    }

    /**
     * Must be set before SubmitPunchEvent is posted, since the handler reads it to choose a
     * branch.
     */
    fun setCurrentPunchType(type: String?) {
        currentPunchType = type
    }

    fun getCurrentPunchType(): String? {
        return currentPunchType
    }

    fun getAddressLiveData(): MutableLiveData<String> {
        return addressLiveData
    }

    fun getRecentPunchesLiveData(): MutableLiveData<List<Punch>> {
        return recentPunchesLiveData
    }

    fun getRepoPunchesLiveData(): MutableLiveData<List<Punch>> {
        return repoPunchesLiveData
    }

    fun getLast50PunchesLiveData(): MutableLiveData<List<Punch>> {
        return last50PunchesLiveData
    }

    /**
     * True from the second local save of a punch until the server answers or fails.
     */
    fun isPunchInProgress(): Boolean {
        return punchInProgress
    }

    fun clearPunchInProgress() {
        punchInProgress = false
    }

    /**
     * Lets the next punch take its location from the latest tracking sample
     */
    fun enableContinuousTracking() {
        // The flag is consumed by the next savePunch only.
        continuousTracking = true
    }

    /**
     * Also called by the init handler on every submit, which overwrites any value set here.
     */
    fun setDefaultPunchType(type: String) {
        defaultPunchType = type
    }

    fun getDefaultPunchType(): String {
        return defaultPunchType
    }

    /**
     * The lock covers only the subscribe call. The sync itself runs later on an IO thread, outside
     * this lock.
     */
    @Synchronized
    fun triggerSync() {
        syncPunches().subscribe({
        }) {
            AppUtils.logEvent(
                MyApplication.instance.resources.getString(R.string.category_data),
                MyApplication.instance.resources.getString(R.string.type_error) + " " + MyApplication.instance.resources.getString(
                    R.string.syncpunchdata),
                MyApplication.instance.resources.getString(R.string.ghpunchmanager),
                0
            )

        }
        // Logged right after subscribing, before the sync has finished or failed.
        AppUtils.logEvent(
            MyApplication.instance.resources.getString(R.string.category_data),
            MyApplication.instance.resources.getString(R.string.syncpunchdata),
            MyApplication.instance.resources.getString(R.string.ghpunchmanager),
            0
        )

    }

    /**
     * Returns a cold Completable. No database or network work happens until someone subscribes.
     */
    fun syncPunches(): Completable {
        val completable = Completable.create {
            val repo =
                AppDataBase.DatabaseProvider.getDatabase(MyApplication.instance.applicationContext)
            // When the database is null, punches is null, the loop is skipped, and the lists are
            // still reloaded before completing.
            val punches = repo?.punchDao()?.getUnsyncedPunches(GhModelEmployee.getCompanyEmployeeId())
            // Punches are sent one at a time. Each blockingFirst waits for the server before the
            // next punch is sent.
            punches?.forEach { punch ->
                val result = ServerApi.updatePunch(punch)
                    .subscribeOn(Schedulers.io())
                    .blockingFirst()

                if (result.isSuccess && result.data != null) {
                    try {
                        // With generics erased, only the Map type is checked here. Any other data
                        // type throws, which the catch below handles, so the punch stays unsynced.
                        val responseMap = result.data as Map<String, String>
                        // A response without an "id" still marks the punch as synced, with an
                        // empty server id.
                        punch.ghId = responseMap["id"] ?: ""
                        punch.syncBln = true
                        val appDb = AppDataBase.DatabaseProvider.getDatabase(
                            MyApplication.instance.applicationContext
                        )!!
                        // The sync flag is stored before the address lookup, so a failed lookup
                        // cannot leave this punch unsynced.
                        appDb.punchDao().updatePunch(punch)
                        //  Reverse geo fallback: if punch has coords but no address, fetch from server
                        if (punch.address.isNullOrEmpty() && punch.latitude != null && punch.longitude != null) {
                            val geoResult = ServerApi.reverseGeoLookup(punch.latitude!!, punch.longitude!!)
                                .subscribeOn(Schedulers.io()).blockingFirst()
                            if (geoResult.isSuccess && geoResult.data != null) {
                                try {
                                    punch.address = geoResult.data as String
                                    AppDataRepository().savePunch(punch)
                                } catch (e: Throwable) {}
                            }
                        }
                        // Reloaded after each synced punch, so the lists shrink as the loop goes.
                        loadPunchList()
                        loadRepoPunchList()
                    } catch (e: Throwable) {
                        e.printStackTrace()
                    }
                } else {
                    AppUtils.logEvent(
                        MyApplication.instance.resources.getString(R.string.category_data),
                        MyApplication.instance.resources.getString(R.string.type_error) + " " + MyApplication.instance.resources.getString(
                            R.string.syncpunchdata),
                        MyApplication.instance.resources.getString(R.string.ghpunchmanager),
                        0)
                }
            }

            // Also run after the loop, so even an empty unsynced list posts fresh lists.
            loadPunchList()
            loadRepoPunchList()

            // This is not reached if blockingFirst throws on a network error, since that error ends
            // the whole Completable. Any remaining punches stay unsynced until the next run.
            it.onComplete()
        }.doOnError {
            AppUtils.logEvent(
                MyApplication.instance.resources.getString(R.string.category_data),
                MyApplication.instance.resources.getString(R.string.type_error) + " " + MyApplication.instance.resources.getString(
                    R.string.syncpunchdata),
                MyApplication.instance.resources.getString(R.string.ghpunchmanager),
                0)
        }.subscribeOn(Schedulers.io())
        return completable
    }


    /**
     * Fire-and-forget query. The result arrives later through postValue, so a caller reading the
     * LiveData right after this call still sees the old list.
     */
    fun loadPunchList() {
        Completable.create {
            val repo =
                AppDataBase.DatabaseProvider.getDatabase(MyApplication.instance.applicationContext)
            val punches = repo?.punchDao()?.getPunchesByEmployee(GhModelEmployee.getCompanyEmployeeId())

            // Posts null when the database is unavailable.
            recentPunchesLiveData.postValue(punches)
        }.doOnError {
            AppUtils.logEvent(
                MyApplication.instance.resources.getString(R.string.category_data),
                MyApplication.instance.resources.getString(R.string.type_error) + " " + MyApplication.instance.resources.getString(
                    R.string.getallpunchesfromrepo),
                MyApplication.instance.resources.getString(R.string.ghpunchmanager),
                0)
        }.subscribeOn(Schedulers.io()).subscribe()
    }

    /**
     * Same pattern as loadPunchList, but for rows whose sync flag is still false.
     */
    fun loadRepoPunchList() {
        Completable.create {
            val repo =
                AppDataBase.DatabaseProvider.getDatabase(MyApplication.instance.applicationContext)
            val punches = repo?.punchDao()?.getUnsyncedPunches(GhModelEmployee.getCompanyEmployeeId())

            repoPunchesLiveData.postValue(punches)
        }.doOnError {
            AppUtils.logEvent(
                MyApplication.instance.resources.getString(R.string.category_data),
                MyApplication.instance.resources.getString(R.string.type_error) + " " + MyApplication.instance.resources.getString(
                    R.string.getallpunchesfromrepo),
                MyApplication.instance.resources.getString(R.string.ghpunchmanager),
                0)
        }.subscribeOn(Schedulers.io()).subscribe()
    }

    /**
     * Same pattern, filling last50PunchesLiveData from getPunchesByJob.
     */
    fun loadLast50Punches() {
        Completable.create {
            val repo =
                AppDataBase.DatabaseProvider.getDatabase(MyApplication.instance.applicationContext)
            val punches = repo?.punchDao()?.getPunchesByJob(GhModelEmployee.getCompanyEmployeeId())

            last50PunchesLiveData.postValue(punches)
        }.doOnError {
            AppUtils.logEvent(
                MyApplication.instance.resources.getString(R.string.category_data),
                MyApplication.instance.resources.getString(R.string.type_error) + " " + MyApplication.instance.resources.getString(
                    R.string.getlast50punchesfromrepo),
                MyApplication.instance.resources.getString(R.string.ghpunchmanager),
                0)
        }.subscribeOn(Schedulers.io()).subscribe()
    }

    /**
     * Sends the whole punch buffer in one request, not row by row as syncPunches does.
     */
    fun uploadPunches(): Completable {
        val completable = Completable.create {
            AppUtils.logEvent(
                MyApplication.instance.resources.getString(R.string.category_data),
                MyApplication.instance.resources.getString(R.string.uploadpunches),
                MyApplication.instance.resources.getString(R.string.ghdataservice),
                0
            )

            val deviceInfo = HashMap<String, String>()
            deviceInfo["device_type"] = "mobile"
            // toString on a null id yields the text "null". The buffer call below uses an empty
            // string in that case instead.
            deviceInfo["device_id"] = GhModelEmployee.company_employee_id.toString()
            val punchBuffer = ServerApi.buildPunchBuffer(GhModelEmployee.company_employee_id ?: "")
            deviceInfo["punch_data"] = punchBuffer

            // The request is subscribed separately, so the onComplete below fires right after it
            // is sent. Completion does not wait for the upload's result.
            ServerApi.mainService!!.uploadPunch(deviceInfo).subscribeOn(Schedulers.io())
                .subscribe({
                    if (it.isSuccess) {
                        AppUtils.logEvent(
                            MyApplication.instance.resources.getString(R.string.category_data),
                            MyApplication.instance.resources.getString(R.string.uploadunsyncedpunches),
                            MyApplication.instance.resources.getString(R.string.ghpunchmanager),
                            0
                        )

                    }
                }) {
                    // Logs the current count of unsynced punches as the event value.
                    AppUtils.logEvent(
                        MyApplication.instance.resources.getString(R.string.category_data),
                        MyApplication.instance.resources.getString(R.string.type_error) + " " + MyApplication.instance.resources.getString(
                            R.string.uploadunsyncedpunches),
                        MyApplication.instance.resources.getString(R.string.ghpunchmanager),
                        repoPunchesLiveData.value?.size!!.toLong()
                    )
                }
            it.onComplete()
        }.doOnError {
            AppUtils.logEvent(
                MyApplication.instance.resources.getString(R.string.category_data),
                MyApplication.instance.resources.getString(R.string.type_error) + " " + MyApplication.instance.resources.getString(
                    R.string.uploadunsyncedpunches),
                MyApplication.instance.resources.getString(R.string.ghpunchmanager),
                repoPunchesLiveData.value?.size!!.toLong()
            )
        }.subscribeOn(Schedulers.io())
        return completable
    }

    /**
     * The LiveData fields are cleared through postValue, so the nulls land later on the main
     * thread. The custom field map is cleared at once, and the current punch type is left as it
     * is.
     */
    fun resetLiveData(resetImageToo: Boolean = false) {
        breakLiveData.postValue(null)
        jobLiveData.postValue(null)
        currentJobLiveData.postValue(null)
        customFieldValues = emptyMap()
        if (resetImageToo) {
            imageLiveData.postValue(null)
        }
    }

    /**
     * Synchronized on PunchManager, the same lock as triggerSync, so two punches cannot build and
     * save at the same time.
     */
    @Synchronized
    private fun savePunch(pendingPunch: PendingPunch) {
        pendingPunch.customFields = customFieldValues
        // Photo choice works as follows: a selected image is JPEG-encoded, otherwise the face-id
        // image is used. When photo capture is off, the face-id image replaces even a selected
        // one.
        var punchImage = if (imageLiveData.value != null) AppUtils.encodeImageJpeg(imageLiveData.value!!) else GhModelEmployee.faceid_image_data

        //Add punch image to ghmodel employee
        if (!GhModelEmployee.doCapturePhoto()) {
            punchImage =  GhModelEmployee.faceid_image_data
        }
        // A null image becomes an empty string, so the assertion below always finds a value.
        GhModelEmployee.punch_faceid_image_data = punchImage ?: ""

        pendingPunch.image = GhModelEmployee.punch_faceid_image_data!!
        val appRepo = AppDataRepository()



        // ------------------------------------------------------------------
        // Build the Punch model
        // ------------------------------------------------------------------
        AppUtils.logEvent(
            MyApplication.instance.resources.getString(R.string.category_model),
            MyApplication.instance.resources.getString(R.string.createpunch),
            MyApplication.instance.resources.getString(R.string.ghmodelpunch),
            0
        )

        // Detect whether any custom field has a saved file
        val hasCustomFieldFile = pendingPunch.customFields.any { (_, fv) -> fv.files.isNotEmpty() }
        pendingPunch.hasCustomFieldFile = hasCustomFieldFile

        // Each punch gets a fresh random uuid. The server id stays null and the sync flag false
        // until a server answer arrives.
        val punch = Punch(
            uuid            = UUID.randomUUID().toString(),
            companyEmployeeId = pendingPunch.companyEmployeeId,
            breakId         = pendingPunch.breakId,
            ghId            = null,
            image           = pendingPunch.image ?: GhModelEmployee.faceid_image_data,
            jobId           = pendingPunch.jobId,
            latitude        = pendingPunch.latitude,
            longitude       = pendingPunch.longitude,
            timezone        = pendingPunch.timezone,
            punchTime       = pendingPunch.punchTime,
            punchType       = pendingPunch.punchType,
            punchElapsedTime= pendingPunch.punchElapsedTime,
            syncBln         = false,
            jobName         = pendingPunch.jobName,
            jobPath         = pendingPunch.jobPath,
            breakName       = pendingPunch.breakName,
            customFields    = GsonBuilder().create().toJson(pendingPunch.customFields),
            address         = pendingPunch.address,
            hasCustomFieldFile = pendingPunch.hasCustomFieldFile
        )
        // The coordinates are first set from the employee's last punch, and any set on pendingPunch are
        // dropped. The location block below replaces them or sets them to null before the second
        // save.
        punch.latitude = GhModelEmployee.last_punch_latitude
        punch.longitude = GhModelEmployee.last_punch_longitude
        // First save. If a later step throws, this row already exists with the last punch's
        // coordinates.
        appRepo.savePunch(punch)

        // The status and uuid this punch replaces, read before the employee is updated below.
        val previousStatus = GhModelEmployee.last_punch_status
        val previousUuid = GhModelEmployee.last_punch_uuid
        //Employee
        GhModelEmployee.updateEmployeeStatusWithPunch(punch)
        GhModelEmployee.saveLastPunchBeforeBreakInfo()
        appRepo.saveEmployee(GhModelEmployee.createEmployee())

        // Posted before location capture and the network steps, so listeners see the punch with
        // the last punch's coordinates.
        EventBus.post(PunchSavedEvent())

        // ------------------------------------------------------------------
        // Capture location
        // ------------------------------------------------------------------
        if (GhModelEmployee.doCaptureLocation()) {
            // This location object is changed in place below, and its final values become the
            // punch's coordinates.
            val capturedLocation = PunchLocationManager.getLastKnownLocation()
            val lastTrackLoc = AppUtils.getLastTrackingLocation()
            if (capturedLocation != null) {
                //   - companies already in continuous mode  → recordLocation
                //   - punch-driven + in-session              → use tracked location, recordLocation
                //   - else (single capture)                  → just use the location for the punch
                when {
                    // The employee is already in continuous mode, so the captured location is
                    // stored as given.
                    GhModelEmployee.isContinuousTracking() -> {
                        PunchLocationManager.saveLocation(capturedLocation)
                    }
                    // When no tracking sample exists, nothing is stored, and the punch still uses
                    // the captured location unchanged.
                    GhModelEmployee.is_continuous_tracking_enabled == true && continuousTracking -> {
                        // Take time, coords and accuracy from the latest tracking sample.
                        if (lastTrackLoc != null) {
                            // The tracking timestamp is in seconds and the Location time is in
                            // milliseconds, so 1700000000 becomes 1700000000000.
                            capturedLocation.time = lastTrackLoc.timeStamp!! * 1000L
                            capturedLocation.latitude = lastTrackLoc.latitude!!
                            capturedLocation.longitude = lastTrackLoc.longitude!!
                            capturedLocation.accuracy = lastTrackLoc.accuracy!!
                            PunchLocationManager.saveLocation(capturedLocation)
                        }
                    }
                    // default: just use capturedLocation as-is for the punch
                }

                // This accuracy goes into the TrackedLocation record built below.
                lastAccuracy = capturedLocation.accuracy
                punch.longitude = capturedLocation.longitude
                punch.latitude = capturedLocation.latitude
            } else {
                punch.longitude = null
                punch.latitude = null
            }
            // Cleared so the employee has no address until the lookup at the end of this method
            // sets one.
            GhModelEmployee.last_punch_address = null
            // Stored as "latitude,longitude". With no capture this gives "null,null".
            AppUtils.saveLastLocation("${punch.latitude},${punch.longitude}")
        } else {
            punch.longitude = null
            punch.latitude = null
        }

        latitudeLiveData.postValue(punch.latitude)
        longitudeLiveData.postValue(punch.longitude)

        val punchRepo = AppDataRepository()
        // Second save of the same Punch object, now holding its final coordinates.
        punchRepo.savePunch(punch)

        //Employee
        GhModelEmployee.updateEmployeeStatusWithPunch(punch)
        punchRepo.saveEmployee(GhModelEmployee.createEmployee())

        // Set before the server call, so the callback's clearPunchInProgress always runs after it.
        punchInProgress = true

        // Previous status and uuid are kept only when leaving a work state
        var previousWorkStatus:String? = null
        var previousWorkUuid:String? = null
        // This reads the status from before this punch. For example, "clock_in" followed by
        // "break" keeps the values, while "break" followed by "clock_out" leaves both null.
        if (isWorkPunchType(previousStatus ?: "clock_out") && !isWorkPunchType(punch.punchType ?: "")) {

            previousWorkStatus = previousStatus
            previousWorkUuid = previousUuid
        }
        if (GhModelEmployee.is_continuous_tracking_enabled == true &&
            punch.latitude != null && punch.longitude != null) {
            // The tracking record is built but not stored
            TrackedLocation(
                UUID.randomUUID().toString(),
                GhModelEmployee.company_employee_id,
                GhModelEmployee.company_id,
                punch.latitude,
                punch.longitude,
                System.currentTimeMillis() / 1000,
                TimeZone.getDefault().getID(),
                "Android",
                lastAccuracy,
                false, previousWorkUuid, previousWorkStatus, previousWorkUuid, previousWorkStatus
            )
        }

        // Push punch to server
        if (UserSession.ghAuthorization != null) {
            // On success the row is marked synced with the server id, then the employee is
            // refreshed, so its answer already holds this punch. A failure with no message,
            // or with the access-denied text, posts AccessDeniedEvent. Any other failure leaves
            // the punch unsynced for syncPunches.
            ServerApi.updatePunch(punch).subscribeOn(Schedulers.io()).subscribe({ response ->
                if (response.isSuccess && response.data != null) {
                    try {
                        // A non-map response throws here, which the catch handles. The employee
                        // refresh below still runs.
                        val responseMap = response.data as Map<String, String>
                        // A missing "id" is stored as an empty string, and the row is still marked
                        // synced.
                        val ghId = responseMap["id"] ?: ""
                        punch.syncBln = true
                        punch.ghId = ghId
                        val appDb = AppDataBase.DatabaseProvider.getDatabase(
                            MyApplication.instance.applicationContext
                        )!!
                        appDb.punchDao().updatePunch(punch)
                    } catch (e: Throwable) {
                        e.printStackTrace()
                    }
                    MyApplication.instance.serverApi.updateEmployee()
                } else {
                    // A null message counts as access denied, the same as one containing the
                    // access-denied text.
                    val message = response.message
                    if (message == null || message.contains(
                            MyApplication.instance.getString(R.string.access_denied_text))) {
                        EventBus.post(AccessDeniedEvent())
                    }
                }
                // Runs after every server answer, success or not, so the unsynced list reflects
                // the new flag.
                loadRepoPunchList()
                clearPunchInProgress()
            }) {
                // On a transport error the punch stays unsynced. The flag is cleared, but the
                // unsynced list is not reloaded here.
                AppUtils.logEvent(
                    MyApplication.instance.resources.getString(R.string.category_data),
                    MyApplication.instance.resources.getString(R.string.type_error) + " " + MyApplication.instance.resources.getString(
                        R.string.presistpunch),
                    MyApplication.instance.resources.getString(R.string.ghpunchmanager),
                    0
                )
                clearPunchInProgress()
            }
        }

        // Start/stop the status timer based on punch type
        loadPunchList()
        // Every type except "clock_out" starts the timer, including "break".
        if (punch.punchType != "clock_out") {
            PunchTimerManager.startStatusTimer()
        } else {
            PunchTimerManager.stopStatusTimer()
        }

        //Clear custom field values
        GhModelEmployee.clearCustomFieldValues()
        // Called with false, so the selected photo carries over to the next punch.
        resetLiveData(false)
        AppUtils.logEvent(
            MyApplication.instance.resources.getString(R.string.category_data),
            MyApplication.instance.resources.getString(R.string.presistpunch),
            MyApplication.instance.resources.getString(R.string.ghpunchmanager),
            0
        )

        // Look up the address of the punch location
        if (UserSession.ghAuthorization != null &&
            punch.latitude != null && punch.longitude != null) {
            // Runs alongside the server update. Both callbacks change the same Punch object and
            // save it.
            ServerApi.reverseGeoLookup(punch.latitude!!, punch.longitude!!)
                .subscribeOn(Schedulers.io())
                .subscribe({ response ->
                    if (response.isSuccess && response.data != null) {
                        try {
                            // The address goes to the LiveData, the employee record and the punch
                            // row, in that order.
                            addressLiveData.postValue(response.data as String)
                            GhModelEmployee.last_punch_address = response.data as String
                            AppDataRepository().saveEmployee(GhModelEmployee.createEmployee())
                            punch.address = GhModelEmployee.last_punch_address
                            AppDataRepository().savePunch(punch)
                        } catch (e: Throwable) {}
                    }
                }) {
                    AppUtils.logEvent(
                        MyApplication.instance.resources.getString(R.string.category_data),
                        MyApplication.instance.resources.getString(R.string.type_error) + " " + MyApplication.instance.resources.getString(
                            R.string.getaddress),
                        MyApplication.instance.resources.getString(R.string.ghpunchmanager),
                        0
                    )
                }
        }

        // Reset at the end so the flag applies to a single punch only.
        continuousTracking = false

        AppUtils.logEvent(
            MyApplication.instance.resources.getString(R.string.category_data),
            MyApplication.instance.resources.getString(R.string.dopunch),
            MyApplication.instance.resources.getString(R.string.ghpunchmanager),
            0)


    }

    /**
     * Every type except "clock_out" and "break" counts as work, including "clock_in", job types
     * and the empty string.
     */
    private fun isWorkPunchType(punchType: String): Boolean {
        return punchType != "clock_out" && punchType != "break"
    }

    /**
     * currentPunchType must be non-null here, since the assertion below throws otherwise. The
     * handler reaches this method for "clock_in" and for any unrecognized type.
     */
    private fun submitJobPunch(job: EmployeeJob?) {
        val pendingPunch = PendingPunch(
            GhModelEmployee.getCompanyEmployeeId(),
            currentPunchType!!
        )

        // With no job selected, the id is empty and the name falls back to the localized
        // clocked-in text.
        pendingPunch.jobId = job?.job_id ?: ""
        pendingPunch.jobName = job?.job_name ?: MyApplication.instance.getString(
            R.string.currently_clocked_in_text)
        // The job path is always empty for punches built here.
        pendingPunch.jobPath = ""
        savePunch(pendingPunch)

    }

}
