/*
 * Start-up screen that sends the user either to login or to the navigation screen. onCreate reads
 * the launch intent, logs an event, and stops if Play services are missing; otherwise it either
 * reloads a stored session and starts an employee load task with the presenter, or clears the
 * session and opens login. The presenter, built with this activity, later calls back openLogin or
 * openNavigation, each of which starts the next screen on the UI thread, forwards any notification
 * payload as JSON, and finishes this one.
 */
package com.norvinia.time_and_attendance.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import com.norvinia.time_and_attendance.R
import com.norvinia.time_and_attendance.application.MyApplication
import com.norvinia.time_and_attendance.data.database.AppDataRepository
import com.norvinia.time_and_attendance.data.session.UserSession
import com.norvinia.time_and_attendance.login.MainActivityPresenter
import com.norvinia.time_and_attendance.util.AppUtils
import com.norvinia.time_and_attendance.views.listeners.TimerCallbacks
import com.google.gson.GsonBuilder

open class MainActivity : BaseActivity(), TimerCallbacks {

    /**
     * Last payload passed to onNotificationData; sent on as the "fcm_data" extra in JSON form.
     */
    private var fcmData: Map<String, Any?>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_main)

        // fcmData is forwarded only if it was set before openLogin or openNavigation runs.
        if (intent != null) {
            handleIntent(intent)
        }

        //Analytics
        AppUtils.logEvent(getString(R.string.category_ui), getString(R.string.oncreate), getString(R.string.mainactivity) + AppUtils.getIpAddress(), 0L)

        if (AppUtils.checkPlayServices(this)) {
            // Logged-in users reload their stored data unless the saved version code is between 1 and 146
            if (MyApplication.instance.getSharedPreferences("LoginInfo", Context.MODE_PRIVATE).getBoolean("is_login", false)) {
                val versionCode = AppUtils.getSavedVersionCode()
                // Worked cases: a saved code of 146 falls through to clearSession and login, while
                // 147 or 0 reloads the session.
                if (!(versionCode != 0 && versionCode <= 146)) {
                    UserSession.loadFromPreferences()
                    val repository = AppDataRepository()
                    // A null employee id is passed to the task as an empty string.
                    val id = UserSession.companyEmployeeId ?: ""
                    AppDataRepository.DatabaseTasks.EmployeeLoadTask(repository.employeeDao, presenter).execute(id)
                    // Returning skips clearSession; the next screen is opened only when the
                    // presenter reports back after the load task.
                    return
                }
            }
            // Reached when the user is not logged in or the saved version code is 1 to 146.
            UserSession.clearSession()
            presenter.mainActivityView.openLogin()
        } else
            finish()
    }

    /**
     * Property initializers run at construction, so presenter exists before onCreate uses it even
     * though it is declared below.
     */
    private val presenter = MainActivityPresenter(this)

    final override fun openLogin() {
        // The presenter may report from an io thread; the screen change runs on the UI thread.
        runOnUiThread {
        //Analytics
        AppUtils.logEvent(getString(R.string.category_ui), getString(R.string.startloginactivity), getString(R.string.mainactivity), 0L)
        val intent = Intent(this@MainActivity, LoginActivity::class.java)
        // finish() right after startActivity removes this screen, so Back does not return to it.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        if (fcmData != null)
            intent.putExtra("fcm_data", GsonBuilder().create().toJson(fcmData))
        startActivity(intent)
        finish()
        }
    }

    final override fun openNavigation() {
        runOnUiThread {

        //Analytics
        AppUtils.logEvent(getString(R.string.category_ui), getString(R.string.startbottomnavigationactivity), getString(R.string.mainactivity), 0L)
        val intent = Intent(this@MainActivity, NavigationActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        if (fcmData != null)
            intent.putExtra("fcm_data", GsonBuilder().create().toJson(fcmData))
        startActivity(intent)
        finish()
        }
    }


    /**
     * Replaces any earlier payload; only the latest one is forwarded.
     */
    final override fun onNotificationData(notificationData: Map<String, Any>) {
        fcmData = notificationData
    }

    private var cachedViews: HashMap<Int, View?>? = null

    /**
     * Open so a subclass can supply its own cached lookup.
     */
    open fun findCachedView(id: Int): View? {
        if (cachedViews == null) {
            cachedViews = HashMap()
        }
        var cachedView = cachedViews!![id]
        if (cachedView == null) {
            cachedView = findViewById(id)
            cachedViews!![id] = cachedView
        }
        return cachedView
    }
}
