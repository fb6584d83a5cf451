/*
 * Adapts the TimesheetWebFragment base to the team timesheet page by supplying its page name,
 * title resource, URL, loaded flag and root view. The content view is held in a companion field
 * shared by all instances, and stays null until onContentReady first runs.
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

class TeamTimesheetFragment : TimesheetWebFragment()
{
    override fun getPageName() = "TeamTimeSheets"

    override fun getPageType() = R.string.team_timesheets

    /**
     * The loaded flag reads and writes UserSession.scheduleLoaded, so it persists beyond this
     * fragment and is shared with any other reader of that field.
     */
    override fun isPageLoaded() = UserSession.scheduleLoaded

    override fun setPageLoaded(value: Boolean) { UserSession.scheduleLoaded = value }

    companion object
    {
        // This field is assigned only in onContentReady and read through getRootView.
        var containerView : View? = null
    }

    override fun getUrl(): String
    {
        // The address is "server_url" from the "LoginInfo" preferences, or the SERVER_URL resource
        // when none is saved. The only query parameter is the current company employee id, and
        // appendExtraParams gets the result.
        return appendExtraParams(MyApplication.instance.applicationContext.getSharedPreferences("LoginInfo", Context.MODE_PRIVATE)
                .getString("server_url", MyApplication.instance.getString(R.string.SERVER_URL)) +
                "/mobile/team-time-sheet?company_employee_id=${GhModelEmployee.getCompanyEmployeeId()}")
    }


    override fun getRootView() = containerView

    override fun onContentReady(contentView: View) { containerView = contentView }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View?
    {
        // The URL is rebuilt for the log, and a single space separates it from the oncreateview
        // string.
        AppUtils.logEvent(getString(R.string.category_ui), "${getString(R.string.oncreateview)} ${getUrl()}", getString(R.string.teamtimesheetfragment), 0L)

        return super.onCreateView(inflater, container, savedInstanceState)
    }
}
