/*
 * Shows the chat page in a WebViewFragment and works like the benefits page. The URL comes from
 * the saved or default server URL plus the /mobile/chat path and the employee id, then goes
 * through appendExtraParams. The loaded state is kept in UserSession.overtimeApproved. The page
 * view is cached in this class's own companion, apart from the benefits cache.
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

class ChatRoomFragment : WebViewFragment() {
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        AppUtils.logEvent(getString(R.string.category_ui), getString(R.string.oncreateview) + " " +
            getUrl(), getString(R.string.chatroomfragment), 0L)
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun getUrl(): String{
        // For employee id 7, the text before appendExtraParams ends in
        // /mobile/chat?company_employee_id=7.
        return appendExtraParams(MyApplication.instance.applicationContext.getSharedPreferences("LoginInfo", Context.MODE_PRIVATE)
            .getString("server_url", MyApplication.instance.getString(R.string.SERVER_URL))
                +"/mobile/chat?company_employee_id="+ GhModelEmployee.getCompanyEmployeeId())
    }

    override fun getPageType(): Int {
        return R.string.messages
    }

    /**
     * Stored in the session's overtime-approved flag, which isPageLoaded reads back.
     */
    override fun setPageLoaded(loaded: Boolean) {
        UserSession.overtimeApproved = loaded
    }

    override fun isPageLoaded(): Boolean {
        return UserSession.overtimeApproved
    }

    override fun getRootView(): View? {
        return savedView
    }

    override fun onContentReady(view: View) {
        savedView = view
        // The view is dropped only when its context is the activity passed to the release lambda.
        releaseWithActivity { if (savedView?.context === it) savedView = null }
    }

    override fun getPageName(): String = "MobileGhChatMenu"

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * One cached view is shared by every ChatRoomFragment and outlives onDestroyView. getRootView
     * returns it until it is released.
     */
    companion object{
        private var savedView: View? = null
    }
}
