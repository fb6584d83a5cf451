/*
 * Records the employee's locations during a work session and uploads them to the server.
 * serviceConnection binds to GhLocationUpdatesService and starts its updates only while
 * UserSession.sessionActive is true. saveLocation stores a given Location as a TrackedLocation row
 * tagged with the last punch, and syncLocations uploads stored rows, deleting each one the server
 * accepts. Database and network work runs in RxJava Completables on the io scheduler, so callers
 * return at once. Results reach observers through the MutableLiveData fields, which loadLocations
 * and loadUnsyncedLocations refresh with postValue.
 */
package com.norvinia.time_and_attendance.punchlocation

import android.Manifest
import android.annotation.SuppressLint
import android.content.ComponentName
import android.content.Context
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.provider.Settings
import androidx.core.content.ContextCompat
import androidx.lifecycle.MutableLiveData
import com.norvinia.time_and_attendance.R
import com.norvinia.time_and_attendance.application.MyApplication
import com.norvinia.time_and_attendance.data.database.AppDataBase
import com.norvinia.time_and_attendance.data.employee.GhModelEmployee
import com.norvinia.time_and_attendance.data.location.TrackedLocation
import com.norvinia.time_and_attendance.data.punch.PunchManager
import com.norvinia.time_and_attendance.data.session.UserSession
import com.norvinia.time_and_attendance.network.ServerApi
import com.norvinia.time_and_attendance.util.AppUtils
import com.norvinia.time_attendance.location.GhLocationUpdatesService
import com.google.gson.GsonBuilder
import io.reactivex.Completable
import io.reactivex.CompletableEmitter
import io.reactivex.schedulers.Schedulers
import java.util.TimeZone
import java.util.UUID

object PunchLocationManager {

    /**
     * Set by initialize; being lateinit, reading it before that call throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var appContext: Context

    /**
     * Set and cleared only by serviceConnection; every call on it uses a safe call, so the
     * tracking methods do nothing while no service is bound.
     */
    var locationService: GhLocationUpdatesService? = null
    var isServiceBound = false

    /**
     * getLastKnownLocation returns this value, so it is null until a Location has been set here.
     */
    private val locationLiveData = MutableLiveData<Location>()
    val serviceBoundLiveData = MutableLiveData<Boolean>()

    /**
     * Filled by loadLocations from findByPunchUuid.
     */
    val locationListLiveData = MutableLiveData<List<TrackedLocation>>()
    /**
     * Filled by loadUnsyncedLocations from findByEmployeeId, the same query syncLocations uploads
     * from.
     */
    val unsyncedLocationsLiveData = MutableLiveData<List<TrackedLocation>>()

    val serviceConnection: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(componentName: ComponentName, iBinder: IBinder) {
            val binder = iBinder as GhLocationUpdatesService.LocalBinder
            locationService = binder.service
            isServiceBound = true
            // From API 23 on, updates start only if fine location is granted; without it the
            // service stays bound but idle. Below 23 the permission is granted at install, so
            // updates start at once with no session check.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (ContextCompat.checkSelfPermission(
                        MyApplication.instance.applicationContext, Manifest.permission.ACCESS_FINE_LOCATION
                    ) == PackageManager.PERMISSION_GRANTED
                ) {
                    // Start updates shortly after binding, only while a session is active
                    Handler(Looper.getMainLooper()).postDelayed({
                        // The last argument records whether the session was active when the delay
                        // ran: 1 if so, 0 if not.
                        AppUtils.logEvent(
                            MyApplication.instance.resources.getString(R.string.category_data),
                            MyApplication.instance.resources.getString(R.string.onserviceconnected),
                            MyApplication.instance.resources.getString(R.string.startlocationupdates),
                            if (UserSession.sessionActive) 1L else 0L
                        )
                        // The session is read after the 600 ms delay, not at bind time, so a
                        // session ended within that window starts no updates.
                        if (UserSession.sessionActive) {
                            locationService?.startLocationUpdates()
                        }
                    }, 600L)
                    return
                }
            } else {
                locationService?.startLocationUpdates()
            }
        }

        // Clearing both fields makes the other methods' safe calls no-ops until the next bind.
        override fun onServiceDisconnected(componentName: ComponentName) {
            locationService = null
            isServiceBound = false
        }
    }

    fun initialize(context: Context) {
        appContext = context
    }

    fun getLocationLiveData(): MutableLiveData<Location> {
        return locationLiveData
    }

    /**
     * Only the cached LiveData value is read and no location provider is queried.
     */
    @SuppressLint("MissingPermission")
    fun getLastKnownLocation(): Location? {
        return locationLiveData.value
    }

    /**
     * Stops updates but leaves the service bound, so refreshSession can restart them.
     */
    fun stopTracking() {
        locationService?.stopLocationUpdates()
    }

    /**
     * Starts updates again on the bound service, as onServiceConnected does, only while a session
     * is active; without a bound service nothing happens.
     */
    fun refreshSession() {
        if (UserSession.sessionActive) {
            locationService?.startLocationUpdates()
        }
    }

    fun isLocationEnabled(): Boolean {
        // Before API 28 no LocationManager.isLocationEnabled exists, so the secure LOCATION_MODE
        // setting is read instead. A missing setting defaults to off, and any other mode counts as
        // enabled.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val lm = MyApplication.instance.applicationContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            lm.isLocationEnabled
        } else {
            val locationMode: Int = Settings.Secure.getInt(MyApplication.instance.applicationContext.contentResolver, Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF)
            locationMode != Settings.Secure.LOCATION_MODE_OFF
        }
    }

    /**
     * The lock covers only creating the subscription. The upload runs on an io thread after this
     * method returns, so two calls can still run syncs at the same time.
     */
    @Synchronized
    fun syncPunchLocations() {
        syncLocations().subscribe({
        }, {
            AppUtils.logEvent(
                MyApplication.instance.resources.getString(R.string.category_data),
                MyApplication.instance.resources.getString(R.string.type_error) + " " + MyApplication.instance.resources.getString(R.string.syncpunchlocations),
                MyApplication.instance.resources.getString(R.string.ghpunchmanager),
                0L
            )
        })

        // Logged right after subscribing, before the sync has finished or failed.
        AppUtils.logEvent(
            MyApplication.instance.resources.getString(R.string.category_data),
            MyApplication.instance.resources.getString(R.string.syncpunchlocations),
            MyApplication.instance.resources.getString(R.string.ghpunchmanager),
            0L
        )
    }

    fun saveLocation(location: Location) {
        val completable = Completable.create { emitter: CompletableEmitter ->
            var status = GhModelEmployee.last_punch_status
            val originalStatus = GhModelEmployee.last_punch_status
            // A break is stored under the default punch type but keeps its raw value. For example,
            // last_punch_status "break" gives status equal to getDefaultPunchType() and
            // originalStatus "break"; any other value leaves both equal.
            if (GhModelEmployee.last_punch_status == "break") {
                status = PunchManager.getDefaultPunchType()
            }
            // The timestamp is in whole seconds: 1234567 ms gives 1234. last_punch_uuid fills two
            // fields.
            val entry = TrackedLocation(
                UUID.randomUUID().toString(), GhModelEmployee.company_employee_id,
                GhModelEmployee.company_id, location.latitude,
                location.longitude, System.currentTimeMillis() / 1000,
                TimeZone.getDefault().id, "Android", location.accuracy, false,
                GhModelEmployee.last_punch_uuid, status, GhModelEmployee.last_punch_uuid, originalStatus
            )
            // If getDatabase returns null, the insert is skipped but the entry is still serialized
            // and saved as the last tracking location.
            AppDataBase.DatabaseProvider.getDatabase(MyApplication.instance.applicationContext)?.locationDao()?.insert(entry)
            val gson = GsonBuilder().create()
            val lastLocation = gson.toJson(entry)
            AppUtils.saveLastTrackingLocation(lastLocation)
            emitter.onComplete()
        }.doOnError {
            AppUtils.logEvent(
                MyApplication.instance.resources.getString(R.string.category_data),
                MyApplication.instance.resources.getString(R.string.type_error) + " " + MyApplication.instance.resources.getString(R.string.savepunchlocation),
                MyApplication.instance.resources.getString(R.string.ghpunchmanager),
                0L
            )
        }.subscribeOn(Schedulers.io())
        // An error is logged first by doOnError and then by this error callback.
        completable.subscribe({
        }, {
            AppUtils.logEvent(
                MyApplication.instance.resources.getString(R.string.category_data),
                MyApplication.instance.resources.getString(R.string.type_error) + " " + MyApplication.instance.resources.getString(R.string.savepunchlocation),
                MyApplication.instance.resources.getString(R.string.ghpunchmanager),
                0L
            )
        })
        // Runs as soon as the Completable is subscribed, before the insert on the io thread has
        // necessarily happened.
        AppUtils.logEvent(
            MyApplication.instance.resources.getString(R.string.category_data),
            MyApplication.instance.resources.getString(R.string.savepunchlocation),
            MyApplication.instance.resources.getString(R.string.ghpunchmanager),
            0L
        )
    }

    /**
     * Returns a cold Completable: nothing is read or uploaded until a caller subscribes, as
     * syncPunchLocations does.
     */
    fun syncLocations(): Completable {
        val completable = Completable.create { emitter ->
            val locations = AppDataBase.DatabaseProvider.getDatabase(MyApplication.instance.applicationContext)
                ?.locationDao()?.findByEmployeeId(GhModelEmployee.getCompanyEmployeeId())
            // A null result, from an unavailable database, skips the loop but still refreshes both
            // lists and completes.
            if (locations != null) {
                for (location in locations) {
                    // Uploads run one at a time; blockingFirst waits on this io thread. If it
                    // throws, the loop stops and the remaining entries stay stored for the next
                    // sync.
                    val response = ServerApi.updateLocation(location).subscribeOn(Schedulers.io())
                        .blockingFirst()
                    // A row counts as accepted only when the response succeeds and carries data.
                    // Otherwise it stays stored for the next sync, the failure is logged, and the
                    // loop moves on.
                    if (response.isSuccess && response.data != null) {
                        try {
                            location.syncBln = true
                            // The non-null assertion throws if the database is unavailable. The
                            // catch prints the error, and the row stays stored.
                            AppDataBase.DatabaseProvider.getDatabase(MyApplication.instance.applicationContext)!!
                                .locationDao().delete(location)

                            // Refreshing after each delete lets observers see the lists shrink row
                            // by row. Each load runs on its own subscription, not inside this
                            // loop.
                            loadLocations()
                            loadUnsyncedLocations()

                        } catch (e: Throwable) {
                            e.printStackTrace()
                        }
                    } else {
                        AppUtils.logEvent(
                            MyApplication.instance.resources.getString(R.string.category_data),
                            MyApplication.instance.resources.getString(R.string.type_error) + " " + MyApplication.instance.resources.getString(R.string.syncpunchlocations),
                            MyApplication.instance.resources.getString(R.string.ghpunchmanager),
                            0L
                        )
                    }
                }
            }
            // Refreshes both lists after the loop even when no row was uploaded.
            loadLocations()
            loadUnsyncedLocations()
            emitter.onComplete()
        }.doOnError {
            AppUtils.logEvent(
                MyApplication.instance.resources.getString(R.string.category_data),
                MyApplication.instance.resources.getString(R.string.type_error) + " " + MyApplication.instance.resources.getString(R.string.syncpunchlocations),
                MyApplication.instance.resources.getString(R.string.ghpunchmanager),
                0L
            )
        }.subscribeOn(Schedulers.io())
        return completable
    }

    fun loadLocations() {
        val completable = Completable.create { emitter ->
            val locations = AppDataBase.DatabaseProvider.getDatabase(MyApplication.instance.applicationContext)
                ?.locationDao()?.findByPunchUuid(GhModelEmployee.getCompanyEmployeeId())
            // postValue is needed because this runs on an io thread. It posts null when the
            // database is unavailable.
            locationListLiveData.postValue(locations)
        }.doOnError {
            AppUtils.logEvent(
                MyApplication.instance.resources.getString(R.string.category_data),
                MyApplication.instance.resources.getString(R.string.type_error) + " " + MyApplication.instance.resources.getString(R.string.getallpunchesfromrepo),
                MyApplication.instance.resources.getString(R.string.ghpunchmanager),
                0L
            )
        }.subscribeOn(Schedulers.io())
        completable.subscribe()
    }

    fun loadUnsyncedLocations() {
        val completable = Completable.create { emitter ->
            val locations = AppDataBase.DatabaseProvider.getDatabase(MyApplication.instance.applicationContext)
                ?.locationDao()?.findByEmployeeId(GhModelEmployee.getCompanyEmployeeId())
            // As in loadLocations, postValue hands the list to the main thread and posts null
            // without a database.
            unsyncedLocationsLiveData.postValue(locations)
        }.doOnError {
            AppUtils.logEvent(
                MyApplication.instance.resources.getString(R.string.category_data),
                MyApplication.instance.resources.getString(R.string.type_error) + " " + MyApplication.instance.resources.getString(R.string.getallpunchesfromrepo),
                MyApplication.instance.resources.getString(R.string.ghpunchmanager),
                0L
            )
        }.subscribeOn(Schedulers.io())
        completable.subscribe()
    }
}
