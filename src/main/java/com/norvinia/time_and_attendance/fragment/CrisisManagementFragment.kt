/*
 * Shows the crisis-management web page through the ScheduleWebFragment base, supplying its URL,
 * page type, page name and the view to reuse. The URL is the server URL saved in the LoginInfo
 * preferences, or the bundled default, plus the employee's company id, passed through
 * appendExtraParams. The loaded state lives in UserSession.crisisModeActive and the root view in a
 * companion field, so both outlive one fragment instance.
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

class CrisisManagementFragment: ScheduleWebFragment() {
    companion object {
        /**
         * Companion storage means every instance of this class shares one root view, set in
         * onContentReady and returned by getRootView.
         */
        private var contentView: View? = null
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        var category = getString(R.string.category_ui)
        // Logs the full URL from getUrl, built here before the base class creates the view.
        var action = getString(R.string.oncreateview) + "  + " + getUrl()
        var label = getString(R.string.schedulefragment)
        AppUtils.logEvent(category, action,label,
            0
        )
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun getUrl(): String {
        val prefs = MyApplication.instance.getApplicationContext().getSharedPreferences("LoginInfo", Context.MODE_PRIVATE)
        // With no saved server_url the SERVER_URL resource is used; a saved value S gives S
        // followed by the crisis-management path and the company employee id.
        var serverUrl = prefs.getString("server_url", MyApplication.instance.getString(R.string.SERVER_URL))
        return appendExtraParams(serverUrl
                + "/mobile/crisis-management?company_employee_id=" + GhModelEmployee.getCompanyEmployeeId())
    }

    override fun getPageType(): Int {
        // A string resource id serves as the integer page type.
        return R.string.crisis_management
    }

    override fun setPageLoaded(loaded: Boolean) {
        // The page-loaded state doubles as the crisis-mode flag: it is set once the page has loaded
        // and cleared when it is rebuilt or fails.
        UserSession.crisisModeActive = loaded
    }

    override fun isPageLoaded(): Boolean {
        // The page counts as loaded only while the crisis-mode flag is set.
        return UserSession.crisisModeActive
    }

    override fun getRootView(): View? {
        return contentView
    }

    override fun onContentReady(rootView: View) {
        contentView = rootView
    }

    override fun getPageName(): String {
        return "CrisisManagementContainer"
    }

    override fun onDestroyView() {
        super.onDestroyView()

    }
}
