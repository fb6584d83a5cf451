/*
 * Builds a diagnostic screen that lists the signed-in employee, the device build, the system
 * WebView package and user agent, location, connectivity, battery, locale, memory, permissions,
 * the last punch, and the serialized unsynced and synced records. onCreate must run first so that
 * onViewCreated can read the activity-scoped AttendanceViewModel. onViewCreated fills every field
 * once, from static singletons and from the current LiveData values, without observing them.
 * onResume and onRequestPermissionsResult share permissionRequested and the request code to append
 * signal strength to the connection type text once coarse location is granted.
 */
package com.norvinia.time_and_attendance.fragment

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import androidx.core.app.ActivityCompat
import androidx.lifecycle.ViewModelProviders
import com.norvinia.time_and_attendance.R
import com.norvinia.time_and_attendance.application.MyApplication
import com.norvinia.time_and_attendance.data.session.UserSession
import com.norvinia.time_and_attendance.data.employee.GhModelEmployee
import com.norvinia.time_and_attendance.punchlocation.PunchLocationManager
import com.norvinia.time_and_attendance.util.AppUtils
import com.norvinia.time_attendance.util.setOnSafeClickListener
import com.norvinia.time_attendance.viewmodels.AttendanceViewModel
import org.joda.time.DateTime

class SystemInfoFragment : BaseDialogFragment() {
    /**
     * Set by the host before the back button is tapped, because the click handler dereferences it
     * with !! and throws if it is still null.
     */
    var onBackClickListener: View.OnClickListener? = null

    /**
     * Matched in onRequestPermissionsResult so that only results from this fragment's own request
     * append signal strength.
     */
    private val permissionRequestCode: Int = 102
    /**
     * Kept only in the fragment instance and not in the saved state, so a recreated fragment may
     * ask again.
     */
    private var permissionRequested = false
    private lateinit var viewModel: AttendanceViewModel

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Scoped to the activity, so it shares its pending punches, locations and history with other
        // fragments of that activity. activity!! throws if the fragment is not attached yet.
        viewModel = ViewModelProviders.of(activity!!).get(AttendanceViewModel::class.java)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view =
            inflater.inflate(R.layout.fragment_systeminfo, container, false)

        view.findViewById<View>(R.id.back_to_login).setOnSafeClickListener {
            onBackClickListener!!.onClick(view)
        }
        AppUtils.logEvent(
            getString(R.string.category_ui),
            getString(R.string.oncreateview),
            getString(R.string.systeminfofragment), 0
        )
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Uses the application context rather than the fragment's, so lookups do not depend on the
        // fragment being attached.
        val packageManager: PackageManager =
            MyApplication.instance.packageManager
        // A throwaway WebView is built on each view creation only to read the default user agent
        // string.
        val webView =
            WebView(MyApplication.instance.applicationContext)
        val userAgent = webView.settings.userAgentString

        // May be null; then location?.latitude.toString() yields the text "null" instead of
        // throwing.
        val location: Location? = PunchLocationManager.getLastKnownLocation()

        val connectivityManager =
            MyApplication.instance
                .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Null when there is no active network, which makes isConnected false and connectionType
        // null.
        val activeNetworkInfo: NetworkInfo? = connectivityManager.activeNetworkInfo
        val isConnected: Boolean = activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting

        // last_punch_time is taken as seconds and scaled to milliseconds, so 90 becomes 90000; the
        // !! throws if no punch time is set. The DateTime uses the default time zone.
        val dt: DateTime = DateTime(GhModelEmployee.last_punch_time!! * 1000)

        (requireView().findViewById(R.id.employee_name_text) as TextView).text =
            UserSession.firstName + " " + UserSession.lastName

        (requireView().findViewById(R.id.employee_id_text) as TextView).text =
            UserSession.companyEmployeeId

        (requireView().findViewById(R.id.company_name_text) as TextView).text =
            UserSession.companyName

        (requireView().findViewById(R.id.manufacturer_text) as TextView).text =
            Build.MANUFACTURER

        (requireView().findViewById(R.id.brand_text) as TextView).text =
            Build.BRAND

        (requireView().findViewById(R.id.device_text) as TextView).text =
            Build.DEVICE

        (requireView().findViewById(R.id.model_text) as TextView).text =
            Build.MODEL

        (requireView().findViewById(R.id.os_text) as TextView).text =
            Build.VERSION.RELEASE

        // If the WebView package is not installed, the version name, version code and user agent
        // texts all keep their layout defaults, because the user agent assignment is inside the
        // same try.
        try {
            val packageInfo =
                packageManager.getPackageInfo("com.google.android.webview", 0)

            (requireView().findViewById(R.id.version_name_text) as TextView).text =
                packageInfo.versionName

            (requireView().findViewById(R.id.version_code_text) as TextView).text =
                packageInfo.versionCode.toString()

            (requireView().findViewById(R.id.user_agent_text) as TextView).text =
                userAgent
        } catch (e: PackageManager.NameNotFoundException) {
        }

        // An exact string match, so a null or differently spelled status counts as not clocked
        // out.
        val isClockedOut = "clock_out" == GhModelEmployee.last_punch_status

        val connectionType: Int? = activeNetworkInfo?.type

        // The else branch also covers a clocked-in employee whose location capture is off; it
        // writes only the latitude field and leaves the longitude text unchanged.
        if (!isClockedOut && GhModelEmployee.doCaptureLocation()) {
            (requireView().findViewById(R.id.latitude_text) as TextView).text =
                getString(R.string.latitude, location?.latitude.toString())

            (requireView().findViewById(R.id.longitude_text) as TextView).text =
                getString(R.string.longitude, location?.longitude.toString())
        } else {
            (requireView().findViewById(R.id.latitude_text) as TextView).text =
                getString(R.string.not_clocked_in)
        }

        // isConnectedOrConnecting also reports a network that is still connecting as connected.
        if (isConnected) {
            (requireView().findViewById(R.id.connection_info_text) as TextView).text =
                getString(R.string.device_connected)
        } else {
            (requireView().findViewById(R.id.connection_info_text) as TextView).text =
                getString(R.string.device_disconnected)
        }

        // Only Wi-Fi and mobile are labelled, so any other type, or no network, leaves the layout
        // default, to which onResume may still append signal strength.
        if (connectionType != null && connectionType == ConnectivityManager.TYPE_WIFI) {
            (requireView().findViewById(R.id.connection_type_text) as TextView).text =
                getString(R.string.wifi)
        } else if (connectionType != null && connectionType == ConnectivityManager.TYPE_MOBILE) {
            (requireView().findViewById(R.id.connection_type_text) as TextView).text =
                getString(R.string.mobile_data)
        }

        (requireView().findViewById(R.id.battery_info_text) as TextView).text =
            AppUtils.getBatteryInfo()

        (requireView().findViewById(R.id.language_region_info_text) as TextView).text =
            AppUtils.getLocaleInfo()

        (requireView().findViewById(R.id.memory_info_text) as TextView).text =
            AppUtils.getMemoryInfo()

        (requireView().findViewById(R.id.permissions_info_text) as TextView).text =
            AppUtils.getPermissionsInfo()

        (requireView().findViewById(R.id.last_punch_text) as TextView).text =
            getString(
                R.string.last_punch_text,
                GhModelEmployee.last_punch_status,
                dt.toString("yyyy-MM-dd hh:mm aa"),
                GhModelEmployee.last_punch_address,
                GhModelEmployee.last_punch_latitude.toString(),
                GhModelEmployee.last_punch_longitude.toString()
            )

        (requireView().findViewById(R.id.session_text) as TextView).text =
            AppUtils.getSessionInfo()

        (requireView().findViewById(R.id.employee_info_text) as TextView).text =
            GhModelEmployee.employeeDebugData

        // Reads a snapshot of the LiveData, which may be null, and passes it to the serializer as
        // is; later changes are not shown until the view is created again.
        var records = viewModel.pendingRecords.value
        (requireView().findViewById(R.id.unsynced_punches_text) as TextView).text =
            AppUtils.serializeTimeEntries(records)

        var locations = viewModel.pendingLocations.value
        (requireView().findViewById(R.id.unsynced_locations_text) as TextView).text =
            AppUtils.serializeLocations(locations)

        // Synced history is serialized the same way as pending punches, so both lists appear in
        // the same format.
        var syncedRecords = viewModel.history.value
        (requireView().findViewById(R.id.synced_punches_text) as TextView).text =
            AppUtils.serializeTimeEntries(syncedRecords)
    }

    override fun onResume() {
        super.onResume()
        // Below M, permissions are granted at install time, so signal strength is appended with no
        // runtime check.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            val coarseLocationPermission =
                ActivityCompat.checkSelfPermission(
                    activity!!,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                )

            // When permission is missing, it is asked for once, and the append waits for the
            // resume after a grant. A refusal is not asked again on each resume.
            if (coarseLocationPermission != PackageManager.PERMISSION_GRANTED) {
                // Uses the fragment's requestPermissions, so the answer is delivered to this
                // fragment's onRequestPermissionsResult.
                if (!permissionRequested) requestPermissions(
                    arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION), permissionRequestCode
                )
                // Set even when a request was already made, so later resumes without the
                // permission only skip the append.
                permissionRequested = true
            } else {
                (requireView().findViewById(R.id.connection_type_text) as TextView).text =
                    (requireView().findViewById(R.id.connection_type_text) as TextView).text.toString() +
                            " \n" +
                            AppUtils.getSignalStrengthInfo()
            }
        } else {
            (requireView().findViewById(R.id.connection_type_text) as TextView).text =
                (requireView().findViewById(R.id.connection_type_text) as TextView).text.toString() +
                        " \n" +
                        AppUtils.getSignalStrengthInfo()
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String?>, grantResults: IntArray
    ) {
        // Results for any other request code are ignored here.
        if (requestCode == permissionRequestCode) {
            // An empty result array means the request was cancelled, so nothing is appended. A
            // result that arrives before the resume leaves the append to onResume.
            if (isResumed && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                (requireView().findViewById(R.id.connection_type_text) as TextView).text =
                    (requireView().findViewById(R.id.connection_type_text) as TextView).text.toString() +
                            " \n" +
                            AppUtils.getSignalStrengthInfo()
            }
        }
    }
}
