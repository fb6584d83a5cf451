/*
 * Adapts the ScheduleWebFragment base to the team schedule page by supplying its page name, title
 * resource, URL, loaded flag and root view. The loaded content view lives in a companion field, so
 * it is shared across every instance of this fragment and survives recreation of the view. It is
 * null until onContentReady first runs.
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

class TeamScheduleFragment : ScheduleWebFragment()
{
    override fun getPageName() = "TeamScheduleContainer"

    override fun getPageType() = R.string.team_schedule

    /**
     * Reads and writes UserSession.notificationsEnabled, so the base class's page-loaded flag and
     * that session setting are one value.
     */
    override fun isPageLoaded() = UserSession.notificationsEnabled

    override fun setPageLoaded(value: Boolean) { UserSession.notificationsEnabled = value }

    companion object
    {
        // This field is written only by onContentReady and read back through getRootView.
        var containerView : View? = null
    }

    override fun getUrl(): String
    {
        // The pair's first and second values become week_start and week_end. For example, ("A",
        // "B") yields "?week_start=A&week_end=B&company_employee_id=" followed by the id.
        val weekRange = AppUtils.getCurrentWeekRange()

        // The base address is the "server_url" value saved in the "LoginInfo" preferences, or the
        // SERVER_URL resource when none is saved. appendExtraParams receives the full URL, query
        // included.
        return appendExtraParams(MyApplication.instance.applicationContext.getSharedPreferences("LoginInfo", Context.MODE_PRIVATE)
                                        .getString("server_url", MyApplication.instance.getString(R.string.SERVER_URL)) +
                                        "/mobile/team/schedule?week_start=${weekRange.first}" +
                                        "&week_end=${weekRange.second}" +
                                        "&company_employee_id=${GhModelEmployee.getCompanyEmployeeId()}"
        )
    }

    override fun getRootView() = containerView

    override fun onContentReady(contentView: View) { containerView = contentView }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View?
    {
        // getUrl() is rebuilt on each call, so the logged URL reflects the current week and
        // employee. The message joins its parts with a literal " + ".
        AppUtils.logEvent(getString(R.string.category_ui), "${getString(R.string.oncreateview)} + ${getUrl()}", getString(R.string.teamschedulefragment), 0L)

        return super.onCreateView(inflater, container, savedInstanceState)
    }
}
