/*
 * Groups app-wide helpers in one singleton. Most of the state it handles lives in the LoginInfo
 * SharedPreferences file: the login flag, the employee id and app version saved at login, the
 * migration version, the chosen server, and the last punch and tracking locations. At logout,
 * reset clears the two location keys and the in-memory maxTimeExceeded flag. The other helpers map
 * push click actions to NotificationType and on to a menu destination, give WebView pages the
 * UserSession tokens as cookies before they load, encode and decode photos, and read file,
 * battery, memory, permission and signal details that buildDebugReport joins into one text.
 */
package com.norvinia.time_and_attendance.util

import android.annotation.SuppressLint
import android.app.Activity
import android.app.ActivityManager
import android.app.AlertDialog
import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.BatteryManager
import android.os.Build
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.provider.Settings
import android.telephony.TelephonyManager
import android.util.Base64
import android.util.Patterns
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebView
import androidx.core.content.ContextCompat
import androidx.core.content.pm.PackageInfoCompat
import androidx.core.location.LocationManagerCompat
import androidx.navigation.NavOptionsBuilder
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.gson.ExclusionStrategy
import com.google.gson.FieldAttributes
import com.google.gson.GsonBuilder
import com.google.gson.JsonSyntaxException
import com.norvinia.time_and_attendance.R
import com.norvinia.time_and_attendance.application.MyApplication
import com.norvinia.time_and_attendance.data.employee.GhModelEmployee
import com.norvinia.time_and_attendance.data.location.TrackedLocation
import com.norvinia.time_and_attendance.data.session.UserSession
import com.norvinia.time_and_attendance.notification.NotificationType
import com.norvinia.time_attendance.timer.PunchTimerManager
import org.joda.time.DateTimeConstants
import org.joda.time.LocalDate
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.OutputStream
import java.net.Inet4Address
import java.net.NetworkInterface
import java.text.SimpleDateFormat
import java.util.Collections
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlin.math.max

object AppUtils {
    /**
     * Only the eight full action strings listed are recognised; null and any other text give
     * UNKNOWN. Every branch yields the name of an existing constant, so enumValueOf cannot fail
     * here.
     */
    fun getNotificationType(clickAction: String?): NotificationType {
        return enumValueOf<NotificationType>(
            when (clickAction) {
                "com.norvinia.notifications.ACTION_CHAT_ROOM_MESSAGE" -> {
                    NotificationType.CHAT_ROOM_MESSAGE.name
                }
                "com.norvinia.notifications.ACTION_DAILY_SUMMARY_REPORT" -> {
                    NotificationType.DAILY_SUMMARY_REPORT.name
                }
                "com.norvinia.notifications.ACTION_HRQ_HELP" -> {
                    NotificationType.HRQ_HELP.name
                }

                "com.norvinia.notifications.ACTION_REPORT_CHANGED" -> {
                    NotificationType.REPORT_CHANGED.name
                }
                "com.norvinia.notifications.ACTION_SHIFT_ASSIGNMENT" -> {
                    NotificationType.SHIFT_ASSIGNMENT.name
                }
                "com.norvinia.notifications.ACTION_SHIFT_REPLACEMENT" -> {
                    NotificationType.SHIFT_REPLACEMENT.name
                }
                "com.norvinia.notifications.ACTION_TASK_ASSIGNMENT" -> {
                    NotificationType.TASK_ASSIGNMENT.name
                }
                "com.norvinia.notifications.ACTION_TIME_AND_ATTENDANCE" -> {
                    NotificationType.TIME_AND_ATTENDANCE.name
                }
                else -> {
                    NotificationType.UNKNOWN.name
                }
            }
        )
    }

    /**
     * The same signature is reached from logClickEvent and from the consumers in the login and
     * notification code.
     */
    fun logEvent(category: String, action: String, label: String, value: Long) {
    }

    private const val PREFS = "LoginInfo"

    /**
     * Opened on each call. It is the same LoginInfo file that
     * GhFirebaseMessagingService.onNewToken reads for is_login and writes the push token to.
     */
    private fun prefs(): SharedPreferences =
        MyApplication.instance.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Kept in memory only: a new process or a logout (reset) starts with false.
     */
    @Volatile
    private var maxTimeExceeded = false

    fun isMaxTimeExceeded(): Boolean = maxTimeExceeded

    fun setMaxTimeExceeded(exceeded: Boolean) {
        maxTimeExceeded = exceeded
    }

    /**
     * Clears the state kept here when the user logs out.
     */
    fun reset() {
        maxTimeExceeded = false
        // Only the two location keys are removed; the login flag, employee id, version code and
        // server stay saved. apply writes to disk in the background.
        prefs().edit().remove("last_location").remove("last_tracking_location").apply()
    }

    // ── Device and security ─────────────────────────────────────────────

    /**
     * The Settings.Secure.ANDROID_ID of this device for this app's signing key ("" if absent).
     */
    @SuppressLint("HardwareIds")
    fun getDeviceId(): String =
        Settings.Secure.getString(
            MyApplication.instance.applicationContext.contentResolver,
            Settings.Secure.ANDROID_ID
        ) ?: ""

    /**
     * HMAC-SHA256 of data keyed with key, as lower-case hex.
     */
    fun hmacSha256(key: String, data: String): String {
        // Key and data are both taken as UTF-8 bytes before hashing.
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(key.toByteArray(Charsets.UTF_8), "HmacSHA256"))
        // Each of the 32 result bytes becomes two hex digits, giving 64 characters. Java's %x
        // formats a negative Byte as its unsigned value, so byte -1 prints as "ff" and byte 10 as
        // "0a".
        return mac.doFinal(data.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }
    }

    /**
     * True when Google Play services can be used. A problem the user can fix (update, enable)
     * shows Google's dialog when context is an Activity.
     */
    fun checkPlayServices(context: Context): Boolean {
        val availability = GoogleApiAvailability.getInstance()
        val result = availability.isGooglePlayServicesAvailable(context)
        // Any result other than SUCCESS returns false, including problems the user could fix.
        if (result != ConnectionResult.SUCCESS) {
            // The dialog is shown only for a resolvable error and only when an Activity is
            // available to host it. Otherwise the method just returns false.
            if (availability.isUserResolvableError(result) && context is Activity) {
                availability.getErrorDialog(context, result, PLAY_SERVICES_RESOLUTION_REQUEST)?.show()
            }
            return false
        }
        return true
    }

    /**
     * Request code passed to getErrorDialog; the host Activity receives its result with this code.
     */
    private const val PLAY_SERVICES_RESOLUTION_REQUEST = 9000

    /**
     * The first IPv4 address of an active, non-loopback interface, or "" when there is none.
     */
    fun getIpAddress(): String {
        try {
            // A null enumeration of interfaces returns "" at once.
            for (networkInterface in Collections.list(NetworkInterface.getNetworkInterfaces() ?: return "")) {
                // Interfaces that are down or loopback are skipped. The first qualifying address
                // in enumeration order wins, so the result on a device with several networks
                // depends on that order.
                if (!networkInterface.isUp || networkInterface.isLoopback) continue
                for (address in Collections.list(networkInterface.inetAddresses)) {
                    // IPv6 addresses are passed over even on an active interface.
                    if (!address.isLoopbackAddress && address is Inet4Address) {
                        return address.hostAddress ?: ""
                    }
                }
            }
        } catch (e: Exception) {
            // no network interface can be read
        }
        // Also reached when reading the interfaces throws.
        return ""
    }

    fun setCrashlyticsUser() {
        // No crash reporter is part of this build; like logEvent, nothing is sent.
    }

    fun logClickEvent(category: String, action: String, label: String, value: Long) {
        // Click events go through logEvent with the same four arguments.
        logEvent(category, action, label, value)
    }

    // ── Login state ─────────────────────────────────────────────────────

    /**
     * Saves the signed-in employee, marks the login as saved and records the app version that
     * made it (MainActivity compares it with getSavedVersionCode).
     */
    fun saveLoginInfo(companyEmployeeId: String?) {
        // Android treats a null companyEmployeeId in putString like remove, so the key is cleared
        // rather than set. The write is applied in the background.
        prefs().edit()
            .putString("company_employee_id", companyEmployeeId)
            .putBoolean("is_login", true)
            .putInt("version_code", getAppVersionCode())
            .apply()
    }

    fun setLoggedIn(loggedIn: Boolean) {
        prefs().edit().putBoolean("is_login", loggedIn).apply()
    }

    /**
     * False when the key was never written.
     */
    fun isLoggedIn(): Boolean = prefs().getBoolean("is_login", false)

    /**
     * The app version code saved with the last login, 0 when none was saved.
     */
    fun getSavedVersionCode(): Int = prefs().getInt("version_code", 0)

    /**
     * The database version reached by the last migration; 0 after a new login.
     */
    fun saveMigrationVersion(version: Int) {
        prefs().edit().putInt("migration_version", version).apply()
    }

    /**
     * Any other exception besides NameNotFoundException is not caught here.
     */
    private fun getAppVersionCode(): Int {
        val context = MyApplication.instance.applicationContext
        return try {
            // The long version code is narrowed with toInt. If the package is not found the result
            // is 0, the same value getSavedVersionCode returns when nothing was saved.
            PackageInfoCompat.getLongVersionCode(
                context.packageManager.getPackageInfo(context.packageName, 0)
            ).toInt()
        } catch (e: PackageManager.NameNotFoundException) {
            0
        }
    }

    private fun getAppVersionName(): String {
        val context = MyApplication.instance.applicationContext
        return try {
            // A null versionName becomes "".
            context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
        } catch (e: PackageManager.NameNotFoundException) {
            ""
        }
    }

    /**
     * The saved server, or SERVER_URL when none was chosen.
     */
    fun getServerUrl(): String =
        prefs().getString("server_url", null)
            ?: MyApplication.instance.getString(R.string.SERVER_URL)

    /**
     * The device locale as the web pages expect it in "?locale=", e.g. "en_US".
     */
    fun getLocaleString(): String = Locale.getDefault().toString()

    // ── Locations ───────────────────────────────────────────────────────

    /**
     * Saves "latitude,longitude" of the last punch.
     */
    fun saveLastLocation(latLng: String) {
        prefs().edit().putString("last_location", latLng).apply()
    }

    /**
     * The last punch location saved by saveLastLocation, or null when none was saved or it was
     * saved without a fix ("null,null").
     */
    fun getLastLocation(): Location? {
        // Parses "latitude,longitude", for example "40.5,-3.7" into latitude 40.5 and longitude
        // -3.7. Parts after the second comma are ignored.
        val parts = prefs().getString("last_location", null)?.split(",") ?: return null
        // "null" or any other non-number in either part, or a missing second part, makes the whole
        // result null.
        val latitude = parts.getOrNull(0)?.trim()?.toDoubleOrNull() ?: return null
        val longitude = parts.getOrNull(1)?.trim()?.toDoubleOrNull() ?: return null
        // The Location is created with the provider name "saved" and carries no time, accuracy or
        // altitude.
        return Location("saved").apply {
            this.latitude = latitude
            this.longitude = longitude
        }
    }

    /**
     * Saves the JSON of the last stored tracking sample.
     */
    fun saveLastTrackingLocation(json: String) {
        prefs().edit().putString("last_tracking_location", json).apply()
    }

    fun getLastTrackingLocation(): TrackedLocation? {
        val json = prefs().getString("last_tracking_location", null) ?: return null
        // Only JsonSyntaxException is mapped to null; JSON that parses but lacks fields gives an
        // object whose fields stay at their defaults.
        return try {
            GsonBuilder().create().fromJson(json, TrackedLocation::class.java)
        } catch (e: JsonSyntaxException) {
            null
        }
    }

    // ── Keyboard, dialogs, cookies ──────────────────────────────────────

    fun hideKeyboard(view: View?) {
        // A null view does nothing.
        if (view == null) return
        val imm = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        imm?.hideSoftInputFromWindow(view.windowToken, 0)
        // Focus is cleared after hiding the keyboard.
        view.clearFocus()
    }

    /**
     * Blank text is rejected before the pattern runs.
     */
    fun isValidEmail(email: String): Boolean =
        email.isNotBlank() && Patterns.EMAIL_ADDRESS.matcher(email).matches()

    /**
     * Shows message under the app name with one OK button, which runs onOk.
     */
    fun showErrorDialog(context: Context, message: String, onOk: () -> Unit) {
        // The dialog cannot be cancelled with back or an outside tap, so onOk runs only from the
        // OK button, after the dialog is dismissed.
        AlertDialog.Builder(context)
            .setTitle(R.string.app_name)
            .setMessage(message)
            .setCancelable(false)
            .setPositiveButton(R.string.ok) { dialog, _ ->
                dialog.dismiss()
                onOk()
            }
            .show()
    }

    /**
     * Explains that location is needed and opens the location settings, or this app's settings
     * when location is on but the permission is missing.
     */
    fun showLocationSettingsDialog(context: Context) {
        AlertDialog.Builder(context)
            .setTitle(R.string.app_name)
            .setMessage(R.string.location_access_required)
            .setNegativeButton(R.string.cancel, DialogCancelListener)
            .setPositiveButton(R.string.ok) { dialog, _ ->
                dialog.dismiss()
                val locationManager =
                    context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
                // If the LocationManager cannot be obtained, the app-details screen is opened, the
                // same as when location is already on.
                val intent = if (locationManager != null &&
                    !LocationManagerCompat.isLocationEnabled(locationManager)
                ) {
                    Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                } else {
                    Intent(
                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.fromParts("package", context.packageName, null)
                    )
                }
                // Android needs FLAG_ACTIVITY_NEW_TASK to start an activity from a context that is
                // not an Activity.
                if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(intent)
            }
            .show()
    }

    /**
     * Removes every WebView cookie; callback gets true when any was removed.
     */
    fun clearCookies(callback: (Boolean) -> Unit) {
        // The platform callback value is compared with true, so a null value also reports false.
        CookieManager.getInstance().removeAllCookies { callback(it == true) }
    }

    /**
     * Gives the web pages on serverUrl the session cookies (employee, access token, signature,
     * authorization), then tells callback. Pages must be loaded from the callback.
     */
    fun setWebViewCookies(webView: WebView, serverUrl: String?, callback: ValueCallback<in Boolean>) {
        val cookieManager = CookieManager.getInstance()
        cookieManager.setAcceptCookie(true)
        // Third-party cookies are turned on for this WebView.
        cookieManager.setAcceptThirdPartyCookies(webView, true)
        // A null serverUrl falls back to the saved or default server.
        val url = serverUrl ?: getServerUrl()
        mapOf(
            "company_employee_id" to UserSession.companyEmployeeId,
            "gh_access_token" to UserSession.ghAccessToken,
            "gh_signature" to UserSession.ghSignature,
            "gh_authorization" to UserSession.ghAuthorization
        ).forEach { (name, value) ->
            cookieManager.setCookie(url, "$name=${value ?: ""}; path=/")
        }
        cookieManager.flush()
        // The callback always receives true, right after the four setCookie calls and the flush.
        callback.onReceiveValue(true)
    }

    // ── Dates, times, punch display ─────────────────────────────────────

    /**
     * Monday and Sunday of the current week as "yyyy-MM-dd".
     */
    fun getCurrentWeekRange(): Pair<String, String> {
        val today = LocalDate.now()
        // Joda weeks run Monday to Sunday, so on a Sunday the start is six days earlier and the
        // end is that same day.
        val start = today.withDayOfWeek(DateTimeConstants.MONDAY)
        val end = today.withDayOfWeek(DateTimeConstants.SUNDAY)
        return Pair(start.toString("yyyy-MM-dd"), end.toString("yyyy-MM-dd"))
    }

    /**
     * Epoch milliseconds as local date and time, e.g. "03/14/2024 09:05 AM".
     */
    fun formatDateTime(millis: Long): String =
        SimpleDateFormat("MM/dd/yyyy hh:mm a", Locale.getDefault()).format(Date(millis))

    /**
     * [hours, minutes, seconds] as whole minutes.
     */
    fun toMinutes(segments: List<Int>): Long {
        // Missing elements count as 0, and any seconds element is ignored. For example [2, 5, 30]
        // gives 125 minutes and an empty list gives 0.
        val hours = segments.getOrNull(0) ?: 0
        val minutes = segments.getOrNull(1) ?: 0
        return hours * 60L + minutes
    }

    /**
     * The time on the clock of the running punch for the tracking notification, e.g.
     * "Currently clocked in 2:05".
     */
    fun getOnTheClockText(): String {
        // With no running segments the text ends in "0:00".
        val segments = PunchTimerManager.getSegmentList() ?: emptyList()
        val minutes = toMinutes(segments)
        // Hours are not capped at 24. For example 125 minutes gives " 2:05" and 1500 minutes gives
        // " 25:00".
        return MyApplication.instance.getString(R.string.currently_clocked_in_text) +
                " %d:%02d".format(minutes / 60, minutes % 60)
    }

    /**
     * Unrecognised punch types fall back to the clock-in text.
     */
    fun getStatusText(punchType: String): String =
        MyApplication.instance.getString(
            when (punchType) {
                "clock_in" -> R.string.clock_in_text
                "clock_out" -> R.string.clock_out_text
                "break" -> R.string.break_text
                "transfer" -> R.string.transfer_text
                "resume_work" -> R.string.resume_text
                else -> R.string.clock_in_text
            }
        )

    /**
     * Colour resource of a punch type: on break, clocked out, or clocked in (the work types).
     */
    fun getStatusColor(punchType: String): Int =
        when (punchType) {
            "break" -> R.color.COLOR_ONBREAK
            "clock_out" -> R.color.COLOR_CLOCKEDOUT
            else -> R.color.COLOR_CLOCKEDIN
        }

    // ── Notifications ───────────────────────────────────────────────────

    /**
     * Like getNotificationType, but also takes the bare type name ("chat_room_message").
     */
    fun parseClickAction(clickAction: String?): NotificationType {
        // Full action strings are tried first; a null action stops here as UNKNOWN.
        val type = getNotificationType(clickAction)
        if (type != NotificationType.UNKNOWN || clickAction == null) return type
        // Keeps the part after the last dot and drops an "ACTION_" prefix. For example
        // "chat_room_message" becomes CHAT_ROOM_MESSAGE, and "a.b.ACTION_PUNCHED_IN" becomes
        // PUNCHED_IN. Locale.ROOT keeps the upper-casing independent of the device language.
        val name = clickAction.substringAfterLast('.').removePrefix("ACTION_").uppercase(Locale.ROOT)
        // An unmatched name still ends as UNKNOWN.
        return NotificationType.values().firstOrNull { it.name == name } ?: NotificationType.UNKNOWN
    }

    /**
     * The menu id of the screen a notification opens; 0 (no screen) for UNKNOWN.
     */
    fun destinationFor(type: NotificationType): Int =
        when (type) {
            // Callers must treat 0 as "open nothing"; it is not a menu id.
            NotificationType.UNKNOWN -> 0
            NotificationType.CHAT_ROOM_MESSAGE -> R.id.chatroom
            NotificationType.HRQ_HELP -> R.id.help_center
            NotificationType.DAILY_SUMMARY_REPORT, NotificationType.REPORT_CHANGED,
            NotificationType.TASK_ASSIGNMENT -> R.id.dashboard
            NotificationType.PUNCH_IN_REMINDER, NotificationType.PUNCH_OUT_REMINDER,
            NotificationType.PUNCHED_OUT_REMINDER, NotificationType.PUNCHED_IN,
            NotificationType.PUNCHED_OUT, NotificationType.TIME_CLOCK_PIN,
            NotificationType.NOT_CLOCKED_IN, NotificationType.NOT_CLOCKED_OUT,
            NotificationType.NOT_YET_CLOCKED, NotificationType.CLOCK_IS_OFFLINE,
            NotificationType.PUNCH_OUTSIDE_GEO_FENCE, NotificationType.APPROACHING_BREAK,
            NotificationType.MISSED_BREAK, NotificationType.TIME_AND_ATTENDANCE -> R.id.clockinout
            NotificationType.TIMESHEET_WAITING_APPROVAL,
            NotificationType.TIMESHEET_DUE_FOR_APPROVAL -> R.id.team_timesheet
            NotificationType.APPROACHING_OVERTIME, NotificationType.APPROACHED_OVERTIME,
            NotificationType.TIMESHEET_DUE, NotificationType.TIMESHEET_OVERDUE,
            NotificationType.TIMESHEET_APPROVED, NotificationType.TIMESHEET_REJECTED,
            NotificationType.FLAGGED_ANSWER -> R.id.timesheet
            NotificationType.TIMEOFF_WAITING_APPROVAL,
            NotificationType.TIMEOFF_MODIFIED_BY_EMPLOYEE -> R.id.team_timeoff
            NotificationType.TIMEOFF_APPROVED, NotificationType.TIMEOFF_REJECTED,
            NotificationType.TIMEOFF_MODIFIED_BY_APPROVER,
            NotificationType.TIMEOFF_CANCELLED_BY_APPROVER,
            NotificationType.TIMEOFF_BALANCE_EXPIRY_REMINDER,
            NotificationType.TIMEOFF_DELETED_BY_APPROVER -> R.id.timeoff
            NotificationType.DROP_SHIFT_WAITING_APPROVAL, NotificationType.SWAP_SHIFT_WAITING_APPROVAL,
            NotificationType.CLAIM_SHIFT_REQUEST_WAITING_FOR_APPROVAL,
            NotificationType.DROP_SHIFT_REQUEST_WIHTDRAWN_FOR_APPROVER,
            NotificationType.SWAP_SHIFT_REQUEST_WITHDRAWN_FOR_APPROVER,
            NotificationType.DROP_SHIFT_WITHDRAWN_APPROVER,
            NotificationType.SWAP_SHIFT_WITHDRAWN_APPROVER,
            NotificationType.OPEN_SHIFT_IS_CLAIMED -> R.id.team_schedule
            else -> R.id.schedule
        }

    // ── Images and files ────────────────────────────────────────────────

    /**
     * A photo as Base64 JPEG text (punch and profile photos).
     */
    fun encodeImageJpeg(bitmap: Bitmap): String = encodeBitmapJpeg(bitmap, 80)

    fun encodeBitmapJpeg(bitmap: Bitmap, quality: Int = 100): String {
        val stream = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream)
        // Base64.DEFAULT wraps the output with line breaks.
        return Base64.encodeToString(stream.toByteArray(), Base64.DEFAULT)
    }

    /**
     * Decodes Base64 image text; null when it is not an image. With stripPrefix a leading data
     * URL header ("data:image/jpeg;base64,") is dropped first.
     */
    fun decodeBase64Image(data: String, stripPrefix: Boolean): Bitmap? {
        // substringAfter returns the whole string when "base64," is absent, so stripPrefix does no
        // harm on bare Base64.
        val encoded = if (stripPrefix) data.substringAfter("base64,") else data
        return try {
            val bytes = Base64.decode(encoded, Base64.DEFAULT)
            // Valid Base64 that is not an image makes decodeByteArray return null instead of
            // throwing.
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        } catch (e: IllegalArgumentException) {
            // Malformed Base64 is rejected by decode with IllegalArgumentException.
            null
        }
    }

    /**
     * Always strips a data URL header when one is present.
     */
    fun decodeBase64Bitmap(data: String): Bitmap? = decodeBase64Image(data, true)

    /**
     * Centres bitmap on a white square as large as its longer side.
     */
    fun padBitmapSquare(bitmap: Bitmap): Bitmap {
        val size = max(bitmap.width, bitmap.height)
        // A square input is returned as the same instance, not a copy.
        if (bitmap.width == bitmap.height) return bitmap
        val square = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(square)
        canvas.drawColor(Color.WHITE)
        // The offsets centre the picture: a 300×200 bitmap goes onto a 300×300 square at (0, 50),
        // leaving white bands above and below.
        canvas.drawBitmap(
            bitmap,
            (size - bitmap.width) / 2f,
            (size - bitmap.height) / 2f,
            null
        )
        return square
    }

    fun saveBitmapAsPng(bitmap: Bitmap, outputStream: OutputStream?) {
        // A null stream writes nothing. use closes the stream after the write, so callers must not
        // reuse it. PNG is lossless, so the 100 has no effect on the output.
        outputStream?.use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /**
     * MediaStore values for a new PNG picture named after the current time.
     */
    fun buildImageContentValues(): ContentValues {
        val now = System.currentTimeMillis()
        return ContentValues().apply {
            put(MediaStore.Images.Media.TITLE, now.toString())
            put(MediaStore.Images.Media.DISPLAY_NAME, "$now.png")
            put(MediaStore.Images.Media.MIME_TYPE, "image/png")
            // DATE_ADDED is in seconds while DATE_TAKEN stays in milliseconds, hence the division
            // by 1000 on one of them only.
            put(MediaStore.Images.Media.DATE_ADDED, now / 1000)
            put(MediaStore.Images.Media.DATE_TAKEN, now)
        }
    }

    /**
     * The display name of a picked file, else the last part of its path, else "".
     */
    fun getFileName(uri: Uri?): String {
        if (uri == null) return ""
        if (uri.scheme == ContentResolver.SCHEME_CONTENT) {
            // If the query returns null, no cursor row exists or the column is missing, control
            // falls through to the path fallback.
            MyApplication.instance.contentResolver.query(uri, null, null, null, null)?.use { cursor ->
                val index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                if (index >= 0 && cursor.moveToFirst()) {
                    cursor.getString(index)?.let { return it }
                }
            }
        }
        // Takes the last path segment and keeps only what follows its last '/', or "" when the URI
        // has no path.
        return uri.lastPathSegment?.substringAfterLast('/') ?: ""
    }

    /**
     * The size of a picked file in kilobytes, 0 when it cannot be read.
     */
    fun getFileSizeKb(uri: Uri): Long {
        val resolver = MyApplication.instance.contentResolver
        if (uri.scheme == ContentResolver.SCHEME_CONTENT) {
            resolver.query(uri, null, null, null, null)?.use { cursor ->
                val index = cursor.getColumnIndex(OpenableColumns.SIZE)
                if (index >= 0 && cursor.moveToFirst() && !cursor.isNull(index)) {
                    // Integer division rounds down: 1500 bytes gives 1 and 1000 bytes gives 0.
                    return cursor.getLong(index) / 1024
                }
            }
        }
        return try {
            // Used when the content query gives no size or the URI is not a content URI. An
            // unknown descriptor length of -1 divides to 0.
            resolver.openAssetFileDescriptor(uri, "r")?.use { it.length / 1024 } ?: 0L
        } catch (e: Exception) {
            // If opening the descriptor throws, only file URIs get a size, read straight from the
            // file; other schemes give 0.
            if (uri.scheme == ContentResolver.SCHEME_FILE) File(uri.path ?: "").length() / 1024 else 0L
        }
    }

    // ── System information (SystemInfoFragment, feedback) ───────────────

    fun getBatteryInfo(): String {
        // With a null receiver, registerReceiver only returns the last sticky battery intent, so
        // no unregister is needed.
        val intent = MyApplication.instance.applicationContext
            .registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
            ?: return "Battery: unknown"
        val level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
        val scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100)
        val status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1)
        // A full battery is reported as charging as well.
        val charging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                status == BatteryManager.BATTERY_STATUS_FULL
        // The level is scaled to a percentage, for example level 45 with scale 50 gives 90%. A
        // missing level or a zero scale gives -1, printed as "unknown".
        val percent = if (level >= 0 && scale > 0) level * 100 / scale else -1
        return "Battery: " + (if (percent >= 0) "$percent%" else "unknown") +
                if (charging) " (charging)" else ""
    }

    fun getLocaleInfo(): String {
        val locale = Locale.getDefault()
        return "Language: ${locale.displayLanguage} (${locale.language}), " +
                "Region: ${locale.displayCountry} (${locale.country}), " +
                "Time zone: ${TimeZone.getDefault().id}"
    }

    fun getMemoryInfo(): String {
        val activityManager = MyApplication.instance.applicationContext
            .getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
        val memoryInfo = ActivityManager.MemoryInfo()
        // If the service is missing, memoryInfo keeps its zero defaults and the device part reads
        // 0 MB.
        activityManager?.getMemoryInfo(memoryInfo)
        val runtime = Runtime.getRuntime()
        val mb = 1024L * 1024L
        // The app figures are for the Java heap: used is total minus free, and the limit is
        // maxMemory. All values are rounded down to whole MB.
        return "Device: ${memoryInfo.availMem / mb} MB free of ${memoryInfo.totalMem / mb} MB" +
                (if (memoryInfo.lowMemory) " (low)" else "") +
                ", App: ${(runtime.totalMemory() - runtime.freeMemory()) / mb} MB used of " +
                "${runtime.maxMemory() / mb} MB"
    }

    /**
     * Each permission the app asks for, with whether it is granted.
     */
    fun getPermissionsInfo(): String {
        val context = MyApplication.instance.applicationContext
        // requestedPermissions is null when the manifest asks for none, which gives the "none"
        // line.
        val requested = try {
            context.packageManager
                .getPackageInfo(context.packageName, PackageManager.GET_PERMISSIONS)
                .requestedPermissions
        } catch (e: PackageManager.NameNotFoundException) {
            null
        } ?: return "Permissions: none"
        return requested.joinToString("\n") { permission ->
            val granted = ContextCompat.checkSelfPermission(context, permission) ==
                    PackageManager.PERMISSION_GRANTED
            // Only the part after the last dot is shown, for example "CAMERA: granted".
            permission.substringAfterLast('.') + ": " + if (granted) "granted" else "denied"
        }
    }

    /**
     * The session's identity and flags; tokens are left out.
     */
    fun getSessionInfo(): String =
        "Entity: ${UserSession.entityType} ${UserSession.entityId}\n" +
                "Employee: ${UserSession.companyEmployeeId} (${UserSession.firstName} ${UserSession.lastName})\n" +
                "Company: ${UserSession.companyName}\n" +
                "Accesses: ${UserSession.accessList.size}\n" +
                "Session active: ${UserSession.sessionActive}, MFA: ${UserSession.mfaEnabled}\n" +
                "Unread messages: ${UserSession.unreadMessageCount}"

    fun getSignalStrengthInfo(): String {
        val context = MyApplication.instance.applicationContext
        val telephony = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
        // The level, from 0 to 4, is only read on Android 9 and later. Below that, or when the
        // read throws SecurityException, it shows "unknown".
        val level = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            try {
                telephony?.signalStrength?.level
            } catch (e: SecurityException) {
                null
            }
        } else null
        @Suppress("DEPRECATION")
        val rssi = (context.getSystemService(Context.WIFI_SERVICE) as? WifiManager)?.connectionInfo?.rssi
        return "Mobile signal level: ${level?.let { "$it/4" } ?: "unknown"}, " +
                "Wi-Fi signal: ${rssi?.let { "$it dBm" } ?: "unknown"}"
    }

    /**
     * Punches as JSON, without their photos; "" for null.
     */
    fun serializeTimeEntries(entries: List<Any?>?): String = serializeRecords(entries)

    /**
     * Tracked locations as JSON; "" for null.
     */
    fun serializeLocations(locations: List<Any?>?): String = serializeRecords(locations)

    private fun serializeRecords(records: List<Any?>?): String {
        // Null gives "", while an empty list gives "[]".
        if (records == null) return ""
        return GsonBuilder()
            .setPrettyPrinting()
            .setExclusionStrategies(object : ExclusionStrategy {
                // Any field named "image", in any class and at any depth, is left out of the JSON.
                override fun shouldSkipField(f: FieldAttributes): Boolean = f.name == "image"
                override fun shouldSkipClass(clazz: Class<*>): Boolean = false
            })
            .create()
            .toJson(records)
    }

    /**
     * The device, app, session and last punch, for feedback mails.
     */
    fun buildDebugReport(): String =
        "\n\nApp: ${getAppVersionName()} (${getAppVersionCode()})\n" +
                "Device: ${Build.MANUFACTURER} ${Build.MODEL}, Android ${Build.VERSION.RELEASE} " +
                "(API ${Build.VERSION.SDK_INT})\n" +
                "Server: ${getServerUrl()}\n" +
                getBatteryInfo() + "\n" +
                getLocaleInfo() + "\n" +
                getMemoryInfo() + "\n" +
                getSessionInfo() + "\n" +
                "Last punch: ${GhModelEmployee.last_punch_status} at ${GhModelEmployee.last_punch_time}\n" +
                "Permissions:\n" + getPermissionsInfo() + "\n"

    /**
     * cancel, unlike dismiss, also triggers the dialog's cancel listener.
     */
    val DialogCancelListener: DialogInterface.OnClickListener =
        DialogInterface.OnClickListener { dialog, which ->
            dialog.cancel()
        }

    /**
     * Declared as var, so callers can swap in other animations. The pop animations are the mirror
     * of enter and exit, so going back slides the other way.
     */
    var slideNavOptions: NavOptionsBuilder.() -> Unit = {
        anim {
            enter = R.anim.slide_in_right
            exit = R.anim.slide_out_left
            popEnter = R.anim.slide_in_left
            popExit = R.anim.slide_out_right
        }
    }
}
