/*
 * Turns a portal auth response into either a logged-in state or an error. setAuthData parses the
 * JSON, stores the login data in UserSession and branches on the number of company accesses. For a
 * single access it fetches the employee on an io thread, saves the employee record, its profile
 * image and a local copy, and only then checks the tab-bar options before saving login info,
 * loading punches and starting sync. Every failure reported to the view goes through showError,
 * which clears UserSession before calling the view.
 */
package com.norvinia.time_and_attendance.login

import com.norvinia.time_and_attendance.R
import com.norvinia.time_and_attendance.application.MyApplication
import com.norvinia.time_and_attendance.callbacks.StringCallback
import com.norvinia.time_and_attendance.data.database.AppDataRepository
import com.norvinia.time_and_attendance.data.employee.GhModelEmployee
import com.norvinia.time_and_attendance.data.session.UserSession
import com.norvinia.time_and_attendance.network.ApiResponse
import com.norvinia.time_and_attendance.network.SyncScheduler
import com.norvinia.time_and_attendance.network.exception.AppException
import com.norvinia.time_and_attendance.util.AppUtils
import com.norvinia.time_and_attendance.views.listeners.ListCallbacks
import com.google.gson.Gson
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

/**
 * Presenter for portal login. It takes the auth response as a JSON string and fills UserSession.
 * With one company access it finishes login directly; with several it hands off to company
 * selection.
 */
class PortalLoginPresenter(private val portalLoginView: ListCallbacks):
    StringCallback {
    override fun setAuthData(authData: String) {
        // Parsing runs before the try below, so malformed JSON throws to the caller instead of
        // reaching the catch.
        val apiResponse = Gson().fromJson(authData, ApiResponse::class.java)
        // A failed response and a successful one without data both stop here.
        if (!apiResponse.isSuccess || apiResponse.data == null) {
            showError(apiResponse.message)
            return
        }
        try {
            // Unchecked cast. A payload that is not a map throws, and the catch below only prints
            // the trace, so the view gets no callback.
            val data = apiResponse.data as Map<String, Any>
            // Fills the access list that getAccessCount and accessList read below, so it must run
            // before them.
            UserSession.applyLoginData(data)
            // One access logs in straight away, more than one opens company selection so a company can be
            // picked, and zero is an error.
            if (UserSession.getAccessCount() > 0) {
                if (UserSession.getAccessCount() == 1) {
                    // Index 0 is the only entry, because the count is exactly 1 here.
                    val userAccess = UserSession.accessList[0]
                    // Runs on an io thread. With no observeOn, both consumers below also run on
                    // that thread.
                    MyApplication.instance.serverApi
                        .getEmployeeData(userAccess.company_employee_id)
                        .subscribeOn(Schedulers.io())
                        .subscribe(Consumer<Any> { data ->
                            val employeeResponse = data as ApiResponse
                            // A failed or empty employee response is reported with the generic
                            // portal-login text, not the server's own message.
                            if (!employeeResponse.isSuccess || employeeResponse.data == null) {
                                showError(MyApplication.instance
                                    .getString(R.string.portal_login_error))
                            } else {
                                try {
                                    // An AppException thrown by this call or any step after it
                                    // skips the rest of the block and is shown with its own
                                    // message.
                                    MyApplication.instance.serverApi
                                        .saveEmployee(userAccess.company_employee_id,
                                            employeeResponse)
                                    MyApplication.instance.serverApi.getProfileImage(
                                        userAccess.company_employee_id
                                    )
                                    // The local employee copy is written before the tab-bar check,
                                    // so it is stored even when login then stops as not
                                    // configured.
                                    val employee = GhModelEmployee.createEmployee()
                                    val dataRepository = AppDataRepository()
                                    dataRepository.saveEmployee(employee)
                                    val tabBarOptions = GhModelEmployee.tabBarOptions
                                    // Login only completes when the employee has at least one
                                    // tab-bar option. Null or empty counts as no time and
                                    // attendance.
                                    if (tabBarOptions != null && tabBarOptions.size > 0) {
                                        // Login info, the session's employee id and the logged-in
                                        // flag are all set before periodic sync starts and the
                                        // view is told.
                                        AppUtils.saveLoginInfo(userAccess.company_employee_id)
                                        UserSession.companyEmployeeId = (
                                            userAccess.company_employee_id
                                        )
                                        // Both punch lists are loaded for the new employee before
                                        // sync is scheduled and navigation opens.
                                        MyApplication.instance.punchManager.apply { loadPunchList(); loadRepoPunchList() }
                                        SyncScheduler.schedulePeriodicWork()
                                        // The view callback is made on the io thread, so any UI
                                        // work inside it has to switch threads itself.
                                        portalLoginView.openNavigation()
                                    } else {
                                        // Not configured: showError clears the session, but the
                                        // employee copy saved above stays in the repository.
                                        showError(MyApplication.instance
                                            .getString(R.string.no_time_attendance_configured))
                                    }
                                } catch (e: AppException) {
                                    showError(e.message)
                                }
                            }
                        }, object : Consumer<Throwable?> {
                            // Errors from the getEmployeeData stream arrive here and are shown
                            // with the generic server-error text.
                            override fun accept(throwable: Throwable?) {
                                val message = MyApplication.instance
                                    .getString(R.string.server_error)
                                // The message is still used for the analytics entry below, even
                                // though showError does not pass it to the view.
                                showError(message)
                                // Log analytics event
                                AppUtils.logEvent(
                                    MyApplication.instance.resources
                                        .getString(R.string.category_ui),
                                    MyApplication.instance.resources
                                        .getString(R.string.getemployeedata) + " " + message,
                                    MyApplication.instance.resources
                                        .getString(R.string.loginpresenter),
                                    0
                                )
                            }
                        })
                } else {
                    // More than one company access
                    portalLoginView.openSelectCompany()
                }
            } else {
                // No accesses: showError clears the session that applyLoginData has just filled.
                showError(MyApplication.instance.getString(R.string.no_companies_found))
            }
        } catch (ex: Exception) {
            // The session is not cleared on this path, so anything applyLoginData wrote before the
            // failure stays in UserSession.
            ex.printStackTrace()
        }
    }

    /**
     * The session is always cleared first, so every error path leaves the user logged out. The
     * view is only asked to show its login error; the message is not passed to it.
     */
    private fun showError(loginError: String?) {
        UserSession.clearSession()
        if (loginError != null && loginError.length == 0) {
            portalLoginView.showLoginError()
        } else {
            portalLoginView.showLoginError()
        }
    }
}
