/*
 * Opens the timesheet web page for the current employee, reusing TimesheetWebFragment's loading
 * and display logic. The URL combines the stored server URL, or the SERVER_URL resource, with the
 * company employee id, then passes through appendExtraParams. The page-loaded state is kept in
 * UserSession.breakActive, and the content view is held in the companion object, so it is shared
 * across fragment instances until it is released.
 */
package com.norvinia.time_and_attendance.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.norvinia.time_and_attendance.R
import com.norvinia.time_and_attendance.application.MyApplication
import com.norvinia.time_and_attendance.data.employee.GhModelEmployee
import com.norvinia.time_and_attendance.data.session.UserSession
import com.norvinia.time_and_attendance.util.AppUtils

class TimesheetFragment : TimesheetWebFragment() {
    companion object {
        // Kept in the companion so it is shared by all instances of this fragment.
        private var containerView: View? = null
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Calls getUrl here, so the logged URL is built from the preferences as they are when the
        // view is created.
        AppUtils.logEvent(getString(R.string.category_ui), getString(R.string.oncreateview)+ " " + getUrl(), getString(R.string.timesheetfragment), 0)
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun getUrl(): String {
        // Unlike the time-off page, no timezone parameter is added, only company_employee_id.
        return appendExtraParams(MyApplication.instance.applicationContext.getSharedPreferences(
            "LoginInfo", android.content.Context.MODE_PRIVATE).getString("server_url", MyApplication.instance.getString(R.string.SERVER_URL))
       + "/mobile/timesheet?company_employee_id="+GhModelEmployee.getCompanyEmployeeId())
    }

    override fun getPageType(): Int {
        return R.string.timesheets
    }

    /**
     * The page-loaded state is kept in UserSession's break-active flag. isPageLoaded reads the same
     * flag.
     */
    override fun setPageLoaded(loaded: Boolean) {
        UserSession.breakActive = loaded
    }

    override fun isPageLoaded(): Boolean {
        return UserSession.breakActive
    }

    // Served from this fragment's companion.
    override fun getRootView(): View? = containerView
    // Stored in this fragment's companion.
    override fun onContentReady(view: View) {
        containerView = view
        // The shared view is cleared only when its context is identical to the one passed to the
        // release lambda, which leaves a newer view in place.
        releaseWithActivity { if (containerView?.context === it) containerView = null }
    }

    override fun getPageName(): String = "TimeSheetContainer"

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
