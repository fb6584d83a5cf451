/*
 * Base for the app's activities. After the activity is recreated with no stored session, it
 * relaunches MainActivity. Every user interaction can restart the auto-logout countdown.
 * Notification intents from onNewIntent go through handleIntent, which turns either a nested
 * fcm_data bundle or flat extras into one string-keyed map and passes it to the subclass's
 * onNotificationData. showMessage and showDialog share the alertDialog field and build dialogs on
 * the UI thread.
 */
package com.norvinia.time_and_attendance.activity

import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.norvinia.time_and_attendance.R
import com.norvinia.time_and_attendance.application.MyApplication
import com.norvinia.time_and_attendance.data.session.UserSession
import com.norvinia.time_and_attendance.receiver.NetworkChangeReceiver
import com.norvinia.time_and_attendance.util.AppUtils
import com.norvinia.time_and_attendance.views.SpinnerDialog
import com.norvinia.time_attendance.timer.PunchTimerManager
import com.norvinia.time_attendance.layout.ContentResizer
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken

abstract class BaseActivity : AppCompatActivity() {

    /**
     * Built on first access with this activity, not in onCreate.
     */
    val activityResizer by lazy { ContentResizer(this) }

    // progress view
    private val progressView = SpinnerDialog()

    // broadcast action for network connectivity changes
    private val connectivityAction = "android.net.conn.CONNECTIVITY_CHANGE"

    /**
     * Public and null until onCreate fills both; this class doesn't register the receiver itself.
     */
    var connectivityReceiver: NetworkChangeReceiver? = null
    var connectivityFilter: IntentFilter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        connectivityFilter = IntentFilter().apply { addAction(connectivityAction) }
        // connectivityReceiver will tell us when we are connection or disconnection
        connectivityReceiver = NetworkChangeReceiver()
        // This runs only on recreation. If neither session id survived, MainActivity is started
        // from the application context, which needs FLAG_ACTIVITY_NEW_TASK, and this activity
        // finishes.
        savedInstanceState?.let {
            if (UserSession.companyEmployeeId == null && UserSession.ghAccessToken == null) {
                MyApplication.instance.applicationContext.let {
                    val mainActivityClass = MainActivity::class.java
                    val restartIntent = Intent(it, mainActivityClass)
                    restartIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    it.startActivity(restartIntent)
                    finish()
                }
            }

        }
    }

    /**
     * Subclassing TypeToken keeps Map<String, String> available to Gson at runtime despite type
     * erasure.
     */
    class MapTypeToken : TypeToken<Map<String, String>>()

    /**
     * Calls cancel rather than dismiss, so pressing OK also fires the dialog's onCancelListener.
     */
    private class DismissClickListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
            dialog.cancel()
        }
    }

    override fun onUserInteraction() {
        super.onUserInteraction()
        //convert string to boolean
        val isAutoLogout = MyApplication.instance.getString(R.string.AUTO_LOGOUT).toBoolean()
        // toBoolean is true only for "true" in any letter case; any other resource value leaves
        // the countdown alone.
        if (isAutoLogout)
            PunchTimerManager.startLogoutCountdown()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleIntent(intent)
    }

    /**
     * Does nothing when the intent has no extras; otherwise it first resets the session flags.
     */
    fun handleIntent(intent: Intent) {
        val extras: Bundle? = intent.extras
        extras?.let {
            UserSession.resetFlags()
            // If fcm_data has no "data" string, this map stays empty, and getInt gives 0 for a
            // missing type. For example, data {"entity_id":"42"} with type 2 gives entity_id=42
            // and notificationType=2.
            var notificationData = mutableMapOf<String, Any>()
            var notificationType: Int
            val data = extras.getBundle("fcm_data")
            if (data != null) {
                val dataString = data.getString("data")
                notificationType = data.getInt("notificationType")
                dataString?.let { notificationData = GsonBuilder().create().fromJson(dataString, MapTypeToken().type) }
            } else {
                // We need to inflate the data based on the action
                val action = extras.getString("click_action") ?: ""
                // For flat extras, each absent key becomes an empty string.
                notificationType = AppUtils.getNotificationType(action).ordinal
                notificationData["entity_id"] = extras.getString("entity_id") ?: ""
                notificationData["entity_type"] = extras.getString("entity_type") ?: ""
                notificationData["click_action"] = extras.getString("click_action") ?: ""
                notificationData["data"] = extras.get("data") ?: ""
            }
            // Written last, so it overrides any notificationType key that came from the JSON.
            notificationData["notificationType"] = notificationType.toString()
            onNotificationData(notificationData)
        }
    }

    abstract fun onNotificationData(notificationData: Map<String, Any>)

    fun showMessage(message: String) {
        showDialog("", message, null)
    }

    fun showDialog(title: String, message: String, onCancelListener: DialogInterface.OnCancelListener?) {
        // Callers may report from an io thread; the dialog is built and shown on the UI thread.
        runOnUiThread {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(title)
        builder.setMessage(message)
        builder.setPositiveButton(this.getString(R.string.ok), DismissClickListener())
        // Keeps one dialog at a time by dismissing the previous one before the field is replaced.
        alertDialog?.dismiss()
        alertDialog = builder.create()
        alertDialog?.setCancelable(true)
        alertDialog?.setOnCancelListener(onCancelListener)
        alertDialog?.setCanceledOnTouchOutside(true)
        alertDialog?.show()
        }
    }

    private var alertDialog: AlertDialog? = null

}
