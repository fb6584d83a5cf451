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
import com.norvinia.time_and_attendance.AppResources
import com.norvinia.time_and_attendance.application.MyApplication
import com.norvinia.time_and_attendance.data.session.UserSession
import com.norvinia.time_and_attendance.data.employee.GhModelEmployee
import com.norvinia.time_and_attendance.punchlocation.PunchLocationManager
import com.norvinia.time_and_attendance.util.AppUtils
import com.norvinia.time_attendance.util.setOnSafeClickListener
import com.norvinia.time_attendance.viewmodels.AttendanceViewModel
import org.joda.time.DateTime

/**
 * Read-only dialog that lists employee, device, network, punch and sync details gathered when the
 * view is created.
 */
class SystemInfoFragment : BaseDialogFragment() {
    var onBackClickListener: View.OnClickListener? = null

    private val permissionRequestCode: Int = 102
    private lateinit var viewModel: AttendanceViewModel

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Scoped to the activity, so it shares the same pending, shift and history data as other
        // fragments of that activity. activity!! throws if the fragment is not attached yet.
        viewModel = ViewModelProviders.of(activity!!).get(AttendanceViewModel::class.java)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view =
            inflater.inflate(AppResources.LayoutRes.fragment_systeminfo, container, false)

        setOnSafeClickListener(view.findViewById(AppResources.IdRes.back_to_login)) {
            // onBackClickListener must be assigned before the button is tapped, or the !! throws.
            onBackClickListener!!.onClick(view)
        }
        AppUtils.logEvent(
            getString(AppResources.StringIds.category_ui),
            getString(AppResources.StringIds.oncreateview),
            getString(AppResources.StringIds.systeminfofragment), 0
        )
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val packageManager: PackageManager =
            MyApplication.instance.packageManager
        // This WebView exists only to read the default user agent string.
        val webView =
            WebView(MyApplication.instance.applicationContext)
        val userAgent = webView.settings.userAgentString

        val location: Location? = PunchLocationManager.lastKnownLocation

        val connectivityManager =
            MyApplication.instance
                .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetworkInfo: NetworkInfo? = connectivityManager.activeNetworkInfo
        // No active network counts as disconnected.
        val isConnected: Boolean = activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting

        // The stored punch time is in seconds and DateTime expects milliseconds, e.g.
        // 1,700,000,000 s becomes 1,700,000,000,000 ms. The !! throws if no punch time is stored.
        val dt: DateTime = DateTime(GhModelEmployee.getLast_punch_time()!! * 1000)

        (requireView().findViewById(AppResources.IdRes.employee_name_text) as TextView).text =
            UserSession.getFirstName() + " " + UserSession.getLastName()

        (requireView().findViewById(AppResources.IdRes.employee_id_text) as TextView).text =
            UserSession.getCompanyEmployeeId()

        (requireView().findViewById(AppResources.IdRes.company_name_text) as TextView).text =
            UserSession.getCompanyName()

        (requireView().findViewById(AppResources.IdRes.manufacturer_text) as TextView).text =
            Build.MANUFACTURER

        (requireView().findViewById(AppResources.IdRes.brand_text) as TextView).text =
            Build.BRAND

        (requireView().findViewById(AppResources.IdRes.device_text) as TextView).text =
            Build.DEVICE

        (requireView().findViewById(AppResources.IdRes.model_text) as TextView).text =
            Build.MODEL

        (requireView().findViewById(AppResources.IdRes.os_text) as TextView).text =
            Build.VERSION.RELEASE

        // If the WebView package is not found, the version name, version code and user agent
        // fields keep their layout text.
        try {
            val packageInfo =
                packageManager.getPackageInfo("com.google.android.webview", 0)

            (requireView().findViewById(AppResources.IdRes.version_name_text) as TextView).text =
                packageInfo.versionName

            (requireView().findViewById(AppResources.IdRes.version_code_text) as TextView).text =
                packageInfo.versionCode.toString()

            (requireView().findViewById(AppResources.IdRes.user_agent_text) as TextView).text =
                userAgent
        } catch (e: PackageManager.NameNotFoundException) {
        }

        // Only the exact status "clock_out" counts as clocked out. Any other status, including
        // null, takes the coordinate branch below.
        val isClockedOut = "clock_out" == GhModelEmployee.getLast_punch_status()

        val connectionType: Int? = activeNetworkInfo?.type

        // With a null location the coordinates print as "null". In the else branch the longitude
        // text is left unchanged.
        if (!isClockedOut && GhModelEmployee.doCaptureLocation()) {
            (requireView().findViewById(AppResources.IdRes.latitude_text) as TextView).text =
                getString(AppResources.StringIds.latitude, location?.latitude.toString())

            (requireView().findViewById(AppResources.IdRes.longitude_text) as TextView).text =
                getString(AppResources.StringIds.longitude, location?.longitude.toString())
        } else {
            (requireView().findViewById(AppResources.IdRes.latitude_text) as TextView).text =
                getString(AppResources.StringIds.not_clocked_in)
        }

        if (isConnected) {
            (requireView().findViewById(AppResources.IdRes.connection_info_text) as TextView).text =
                getString(AppResources.StringIds.device_connected)
        } else {
            (requireView().findViewById(AppResources.IdRes.connection_info_text) as TextView).text =
                getString(AppResources.StringIds.device_disconnected)
        }

        // Network types other than Wi-Fi and mobile leave this field with its layout text.
        if (connectionType != null && connectionType == ConnectivityManager.TYPE_WIFI) {
            (requireView().findViewById(AppResources.IdRes.connection_type_text) as TextView).text =
                getString(AppResources.StringIds.wifi)
        } else if (connectionType != null && connectionType == ConnectivityManager.TYPE_MOBILE) {
            (requireView().findViewById(AppResources.IdRes.connection_type_text) as TextView).text =
                getString(AppResources.StringIds.mobile_data)
        }

        (requireView().findViewById(AppResources.IdRes.battery_info_text) as TextView).text =
            AppUtils.getBatteryInfo()

        (requireView().findViewById(AppResources.IdRes.language_region_info_text) as TextView).text =
            AppUtils.getLocaleInfo()

        (requireView().findViewById(AppResources.IdRes.memory_info_text) as TextView).text =
            AppUtils.getMemoryInfo()

        (requireView().findViewById(AppResources.IdRes.permissions_info_text) as TextView).text =
            AppUtils.getPermissionsInfo()

        (requireView().findViewById(AppResources.IdRes.last_punch_text) as TextView).text =
            getString(
                AppResources.StringIds.last_punch_text,
                GhModelEmployee.getLast_punch_status(),
                dt.toString("yyyy-MM-dd hh:mm aa"),
                GhModelEmployee.getLast_punch_address(),
                GhModelEmployee.getLast_punch_latitude().toString(),
                GhModelEmployee.getLast_punch_longitude().toString()
            )

        (requireView().findViewById(AppResources.IdRes.session_text) as TextView).text =
            AppUtils.getSessionInfo()

        (requireView().findViewById(AppResources.IdRes.employee_info_text) as TextView).text =
            GhModelEmployee.getEmployeeDebugData()

        // LiveData values can still be null at this point, and they are passed on as they are.
        var records = viewModel.pendingRecords.value
        (requireView().findViewById(AppResources.IdRes.unsynced_punches_text) as TextView).text =
            AppUtils.serializeTimeEntries(records)

        var locations = viewModel.shifts.value
        (requireView().findViewById(AppResources.IdRes.unsynced_locations_text) as TextView).text =
            AppUtils.serializeLocations(locations)

        var syncedRecords = viewModel.history.value
        (requireView().findViewById(AppResources.IdRes.synced_punches_text) as TextView).text =
            AppUtils.serializeTimeEntries(syncedRecords)
    }

    /**
     * Signal strength is appended to whatever the field already holds, so each resume adds another
     * line.
     */
    override fun onResume() {
        super.onResume()
        // Below Android M, permissions are granted at install time, so no runtime request is
        // needed.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            val hasFineLocationPermission =
                ActivityCompat.checkSelfPermission(
                    activity!!,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                )

            // When permission is missing, the append waits until onRequestPermissionsResult
            // reports a grant.
            if (hasFineLocationPermission != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(
                    arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION), permissionRequestCode
                )
            } else {
                (requireView().findViewById(AppResources.IdRes.connection_type_text) as TextView).text =
                    (requireView().findViewById(AppResources.IdRes.connection_type_text) as TextView).text.toString() +
                            " \n" +
                            AppUtils.getSignalStrengthInfo()
            }
        } else {
            (requireView().findViewById(AppResources.IdRes.connection_type_text) as TextView).text =
                (requireView().findViewById(AppResources.IdRes.connection_type_text) as TextView).text.toString() +
                        " \n" +
                        AppUtils.getSignalStrengthInfo()
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String?>, grantResults: IntArray
    ) {
        if (requestCode == permissionRequestCode) {
            // An empty result array means the request was cancelled, so nothing is appended.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                (requireView().findViewById(AppResources.IdRes.connection_type_text) as TextView).text =
                    (requireView().findViewById(AppResources.IdRes.connection_type_text) as TextView).text.toString() +
                            " \n" +
                            AppUtils.getSignalStrengthInfo()
            }
        }
    }
}
