/*
 * Shows the employee benefits welcome page through the web base class, logging an event when the
 * view is created. getUrl builds the address from the server URL saved in the LoginInfo
 * preferences, or the built-in SERVER_URL string when none is saved, then adds the benefits path
 * and the employee id before appendExtraParams. The base class gets the loaded state from
 * UserSession.timesheetLoaded and the cached page view from the companion savedView.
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

class BenefitsFragment : BaseWebFragment() {
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // getUrl is built again here only for the log text, so the logged address is the one read
        // from preferences at this moment.
        AppUtils.logEvent(getString(R.string.category_ui), getString(R.string.oncreateview) + " " +
            getUrl(), getString(R.string.benefitsfragment), 0L)
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun getUrl(): String{
        // For employee id 42, the string passed to appendExtraParams ends in
        // /secure/benefits/mobile/welcome?company_employee_id=42 after the server part.
        return appendExtraParams(MyApplication.instance.applicationContext.getSharedPreferences("LoginInfo", Context.MODE_PRIVATE)
            .getString("server_url", MyApplication.instance.getString(R.string.SERVER_URL))
            +"/secure/benefits/mobile/welcome?company_employee_id="+ GhModelEmployee.getCompanyEmployeeId())
    }

    override fun getPageType(): Int {
        return R.string.benefits
    }

    /**
     * Stored in the session's timesheet-loaded flag, the same flag isPageLoaded returns.
     */
    override fun setPageLoaded(loaded: Boolean) {
        UserSession.timesheetLoaded = loaded
    }

    override fun isPageLoaded(): Boolean {
        return UserSession.timesheetLoaded
    }

    override fun getRootView(): View? {
        return savedView
    }

    override fun onContentReady(view: View) {
        savedView = view
        // The release lambda clears the cache only if the cached view still belongs to the
        // activity being passed in, so a view already replaced by a newer activity's view is kept.
        releaseWithActivity { if (savedView?.context === it) savedView = null }
    }

    override fun getPageName(): String = "BfEmployeeDashboard"

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Held in the companion, so one view is shared by every instance and outlives onDestroyView; a
     * recreated fragment gets it back from getRootView until the activity is destroyed.
     */
    companion object{
        private var savedView: View? = null
    }
}
