/*
 * Shows the current week's schedule for the signed-in employee as a web page on top of
 * ScheduleWebFragment. getUrl builds the address from the stored server URL, the week range and
 * the company employee id, then passes it through appendExtraParams. The loaded flag is kept in
 * UserSession.pendingSync, and the rendered root view in a companion field, so both outlive any
 * single fragment instance. That saved view is dropped when the activity it belongs to is
 * released.
 */
package com.norvinia.time_and_attendance.fragment

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.norvinia.time_and_attendance.R
import com.norvinia.time_and_attendance.application.MyApplication
import com.norvinia.time_and_attendance.data.employee.GhModelEmployee
import com.norvinia.time_and_attendance.data.session.UserSession
import com.norvinia.time_and_attendance.util.AppUtils

/**
 * Shows the employee's schedule for the current week as a web page.
 */
class ScheduleFragment : ScheduleWebFragment() {
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Logging calls getUrl before super.onCreateView, so the URL is built twice during
        // creation.
        AppUtils.logEvent(
            getString(R.string.category_ui), (getString(R.string.oncreateview)) + "  + " +
                    getUrl(), getString(R.string.schedulefragment), 0
        )

        return super.onCreateView(inflater, container, savedInstanceState)
    }

    /**
     * With server S, week (A, B) and employee E, this gives
     * "S/mobile/employee/schedule?week_start=A&week_end=B&company_employee_id=E", which is then
     * passed through appendExtraParams().
     */
    override fun getUrl(): String {
        val loginPrefs =
            MyApplication.instance.applicationContext
                .getSharedPreferences("LoginInfo", Context.MODE_PRIVATE)
        // first and second are sent as week_start and week_end exactly as their toString renders
        // them, with no encoding.
        val week = AppUtils.getCurrentWeekRange()
        val url = StringBuilder()
            .append(
                loginPrefs.getString(
                    "server_url",
                    MyApplication.instance.getString(R.string.SERVER_URL)
                )
            )
            .append("/mobile/employee/schedule")
            .append("?week_start=")
            .append(week.first)
            .append("&week_end=")
            .append(week.second)
            .append("&company_employee_id=")
            .append(GhModelEmployee.getCompanyEmployeeId())
            .toString()
        return appendExtraParams(url)
    }

    override fun getPageType(): Int {
        return R.string.schedule
    }

    /**
     * The page-loaded state lives in UserSession, so every instance and any other user of the session
     * sees the same flag.
     */
    override fun isPageLoaded(): Boolean {
        // The loaded flag maps onto pendingSync, so setting the page as loaded also sets that
        // session value.
        return UserSession.pendingSync
    }

    override fun setPageLoaded(value: Boolean) {
        UserSession.pendingSync = value
    }

    companion object {
        /**
         * Lives in the companion, so a root view built by one instance can be returned by later
         * instances through getRootView.
         */
        private var savedView: View? = null
    }

    override fun getRootView(): View? {
        return  savedView
    }

    override fun onContentReady(view: View) {
        savedView = view
        // Clears the field only if it still holds a view from the activity being released. A newer
        // view from another activity is kept.
        releaseWithActivity { if (savedView?.context === it) savedView = null }
    }

    /**
     * Per instance cache. Null results are stored but looked up again on each call, and the cache
     * is emptied in onDestroyView.
     */
    private var viewCache: HashMap<Int, View?>? = null
    fun getViewById(id: Int): View? {
        if (viewCache == null) {
            viewCache = HashMap()
        }
        var cachedView = viewCache!![id]
        if (cachedView == null) {
            val root = view ?: return null
            cachedView = root.findViewById(id)
            viewCache!![id] = cachedView
        }
        return cachedView
    }
    fun clearViewCache() {
        viewCache?.clear()
    }
    override fun getPageName(): String {
        return  "ScheduleContainer"
    }
    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }
}
