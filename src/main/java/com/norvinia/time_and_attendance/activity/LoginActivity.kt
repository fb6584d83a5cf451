/*
 * Shows the login layout and records an analytics event when created; notification data is
 * ignored, and findCachedView memoizes findViewById results by id in a map made on first use.
 */
package com.norvinia.time_and_attendance.activity

import android.os.Bundle
import android.view.View
import com.norvinia.time_and_attendance.R
import com.norvinia.time_and_attendance.util.AppUtils

class LoginActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        AppUtils.logEvent(getString(R.string.category_ui), getString(R.string.oncreate), getString(R.string.loginactivity), 0L)
    }

    override fun onNotificationData(notificationData: Map<String, Any>) {

    }

    private var cachedViews: HashMap<Int, View?>? = null

    fun findCachedView(id: Int): View? {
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
