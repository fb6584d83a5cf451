/*
 * Adapts the TimeOffWebFragment base to the team time-off page by supplying its page name, title
 * resource, URL, loaded flag and root view. The content view is kept in a companion field, so all
 * instances share one view reference. That reference is null until onContentReady first runs.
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
import java.util.TimeZone

class TeamTimeoffFragment : TimeOffWebFragment()
{
    override fun getPageName() = "MobileTeamTimeOffController"

    override fun getPageType() = R.string.team_timeoff

    /**
     * Backed by UserSession.offline, so setPageLoaded also changes the session's offline
     * flag.
     */
    override fun isPageLoaded() = UserSession.offline

    override fun setPageLoaded(value: Boolean) { UserSession.offline = value }

    companion object
    {
        // This field is set only by onContentReady and returned by getRootView.
        var containerView : View? = null
    }

    override fun getUrl(): String
    {
        val defaultTimeZone = TimeZone.getDefault()

        // The device's default zone id, such as "America/Chicago", goes into the query as it
        // stands. A change to the device zone therefore alters the next URL built.
        val timeZone = defaultTimeZone.id

        // The server address comes from "server_url" in the "LoginInfo" preferences, falling back
        // to the SERVER_URL resource. appendExtraParams then receives the assembled URL.
        return appendExtraParams(MyApplication.instance.applicationContext.getSharedPreferences("LoginInfo", Context.MODE_PRIVATE)
                        .getString("server_url", MyApplication.instance.getString(R.string.SERVER_URL)) +
                        "/mobile/team-time-off?company_employee_id=${GhModelEmployee.getCompanyEmployeeId()}&timezone=$timeZone")
    }


    override fun getRootView() = containerView

    override fun onContentReady(contentView: View) { containerView = contentView }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View?
    {
        // The log message joins the oncreateview string and the URL with no separator, and the URL
        // is recomputed here.
        AppUtils.logEvent(getString(R.string.category_ui), "${getString(R.string.oncreateview)}${getUrl()}", getString(R.string.teamtimeofffragment), 0L)

        return super.onCreateView(inflater, container, savedInstanceState)
    }
}
