/*
 * Turns the reply to an employee-data request for a chosen company into either a logged-in session
 * or an error on the view. SelectCompanyCallback checks the ApiResponse, saves the employee and
 * swaps the notification token. Only when GhModelEmployee then reports tab-bar options does it
 * record login state, load punches, schedule sync, open navigation and persist the session.
 * SelectCompanyErrorCallback and the handled failures of the callback report through showError,
 * which turns an empty message into the generic server-error text. The four token callbacks only
 * log analytics events.
 */
package com.norvinia.time_and_attendance.login

import android.content.Context
import com.norvinia.time_and_attendance.R
import com.norvinia.time_and_attendance.application.MyApplication
import com.norvinia.time_and_attendance.data.database.AppDataRepository
import com.norvinia.time_and_attendance.data.employee.GhModelEmployee
import com.norvinia.time_and_attendance.data.session.UserAccess
import com.norvinia.time_and_attendance.data.session.UserSession
import com.norvinia.time_and_attendance.network.ApiResponse
import com.norvinia.time_and_attendance.network.SyncScheduler
import com.norvinia.time_and_attendance.network.exception.AppException
import com.norvinia.time_and_attendance.util.AppUtils
import com.norvinia.time_and_attendance.views.listeners.ResultCallbacks
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

class SelectCompanyPresenter(private val selectCompanyView: ResultCallbacks) {
    /**
     * Maps three cases: null shows an empty string, "" shows the server_error text, and any other
     * text is shown as is. For example, showError("") displays server_error while showError(null)
     * displays "".
     */
    private fun showError(loginError: String?) {
        if (loginError != null && loginError.length == 0) {
            // If server error return from server then get server error
            selectCompanyView.showError(
                MyApplication.instance
                    .getString(R.string.server_error)
            )
        } else {
            selectCompanyView.showError(loginError ?: "")
        }
    }

    /**
     * Error consumer for the employee-data request. It ignores the throwable's content and always
     * reports the fixed server_error text.
     */
    class SelectCompanyErrorCallback(private val presenter: SelectCompanyPresenter) :
        Consumer<Any?> {
        @Throws(Exception::class)
        override fun accept(throwable: Any?) {
            val message = MyApplication.instance.getString(R.string.server_error)
            // The text is non-empty, so showError passes it straight to the view, and the same
            // text is appended after a space to the logged action.
            presenter.showError(message)
            // Log analytics event
            AppUtils.logEvent(
                MyApplication.instance.resources.getString(R.string.category_ui),
                MyApplication.instance.resources.getString(R.string.getemployeedata) + " " + message,
                MyApplication.instance.resources
                    .getString(R.string.selectcompanypresenter), 0
            )
        }
    }

    // CLASS: Select Company Callback
    class SelectCompanyCallback(
        private val presenter: SelectCompanyPresenter,
        private val userAccess: UserAccess
    ) : Consumer<Any?> {
        @Throws(Exception::class)
        override fun accept(`object`: Any?) {
            // Unchecked cast: a null or non-ApiResponse item throws here, before any status check.
            val apiResponse = `object` as ApiResponse
            // A failed status and missing data both count as a portal login failure, and nothing
            // is saved in either case.
            if (!apiResponse.isSuccess || apiResponse.data == null) {
                presenter.showError(
                    MyApplication.instance.getString(R.string.portal_login_error)
                )
            } else {
                try {
                    // An AppException from any call in this block jumps to the catch below,
                    // skipping every later step such as the login flags and the session save.
                    MyApplication.instance.serverApi
                        .saveEmployee(userAccess.company_employee_id, apiResponse)
                    MyApplication.instance.serverApi.getProfileImage(userAccess.company_employee_id)
                    AppUtils.getDeviceId()
                    // The old token is unregistered on an io thread, and the result only reaches
                    // the logging callbacks. Login continues without waiting for it.
                    MyApplication.instance.serverApi.unregisterNotificationToken()
                        .subscribeOn(Schedulers.io())
                        .subscribe(
                            UnregisterTokenSuccessCallback,
                            UnregisterTokenErrorCallback
                        )

                    UserSession.resetFlags()
                    // Read after saveEmployee. A null or empty list means the company has no
                    // time-and-attendance setup, and login stops in the else branch.
                    val tabBarOptions = GhModelEmployee.tabBarOptions
                    if (tabBarOptions != null && tabBarOptions.size > 0) {
                        AppUtils.saveLoginInfo(userAccess.company_employee_id)
                        AppUtils.saveMigrationVersion(0)
                        UserSession.companyEmployeeId = (
                            userAccess.company_employee_id
                        )
                        // Both punch lists are loaded before periodic sync is scheduled and before
                        // the logged-in flag is set.
                        MyApplication.instance.punchManager.apply { loadPunchList(); loadRepoPunchList() }
                        SyncScheduler.schedulePeriodicWork()
                        AppUtils.setLoggedIn(true)
                        UserSession.applyUserAccess(userAccess)
                        // Navigation opens here, before the session snapshot and employee are
                        // persisted below.
                        presenter.selectCompanyView.openNavigation()
                    } else {
                        presenter.showError(
                            MyApplication.instance
                                .getString(R.string.no_time_attendance_configured)
                        )
                        // Returning here skips the second applyUserAccess, the session save and
                        // token registration, so no snapshot of this selection is stored.
                        return
                    }

                    // Applied again outside the branch; the selected access is in the session
                    // saved below.
                    UserSession.applyUserAccess(userAccess)

// Persist the now selected-company session
                    val dataRepository = AppDataRepository()
                    dataRepository.saveUserSession(UserSession.toSessionSnapshot())
                    // A second repository instance saves whatever GhModelEmployee.createEmployee
                    // builds at this point.
                    AppDataRepository().saveEmployee(GhModelEmployee.createEmployee())


// Subscribe to firebase notifications
                    val preferences =
                        MyApplication.instance.applicationContext.getSharedPreferences(
                            "LoginInfo",
                            Context.MODE_PRIVATE
                        )
                    // Both values come from the same "fcm_instance_id" key with an empty default.
                    // A missing or empty id skips registration; otherwise that stored id is what
                    // gets sent.
                    val token: String? = preferences.getString("fcm_instance_id", "")
                    val registeredToken: String? = preferences.getString("fcm_instance_id", "")
                    if (registeredToken != null && registeredToken.length > 0) {
                        MyApplication.instance.serverApi.registerNotificationToken(token)
                            .subscribeOn(Schedulers.io())
                            .subscribe(
                                RegisterTokenSuccessCallback,
                                RegisterTokenErrorCallback
                            )
                    }
                } catch (e: AppException) {
                    // Goes through showError, so a null message shows "" and an empty one shows
                    // server_error.
                    presenter.showError(e.message)
                }
            }
        }

        /**
         * Logs that unregistering succeeded; the reply itself is never inspected.
         */
        private object UnregisterTokenSuccessCallback : Consumer<Any?> {
            @Throws(Exception::class)
            override fun accept(`object`: Any?) {
                // Log analytics event
                AppUtils.logEvent(
                    MyApplication.instance.resources.getString(R.string.category_ui),
                    MyApplication.instance.resources.getString(R.string.getemployeedata) + " " +
                            MyApplication.instance.resources
                                .getString(R.string.unregistertoken),
                    MyApplication.instance.resources
                        .getString(R.string.selectcompanypresenter), 0
                )
            }
        }

        /**
         * The logged action ends with the throwable's message. A null throwable or message is
         * concatenated as the text "null".
         */
        private object UnregisterTokenErrorCallback : Consumer<Throwable?> {
            @Throws(Exception::class)
            override fun accept(throwable: Throwable?) {
                // Log analytics event
                AppUtils.logEvent(
                    MyApplication.instance.resources.getString(R.string.category_ui),
                    MyApplication.instance.resources.getString(R.string.getemployeedata) + " " +
                            MyApplication.instance.resources
                                .getString(R.string.cannotunregistertoken) + " " +
                            throwable?.message,
                    MyApplication.instance.resources
                        .getString(R.string.selectcompanypresenter), 0
                )
            }
        }

        // Callbacks For Registering Notification Token
        private object RegisterTokenSuccessCallback : Consumer<Any?> {
            @Throws(Exception::class)
            override fun accept(`object`: Any?) {
                // Log analytics event
                AppUtils.logEvent(
                    MyApplication.instance.resources.getString(R.string.category_ui),
                    MyApplication.instance.resources.getString(R.string.getemployeedata) + " " +
                            MyApplication.instance.resources
                                .getString(R.string.registertoken),
                    MyApplication.instance.resources
                        .getString(R.string.selectcompanypresenter), 0
                )
            }
        }

        /**
         * Mirrors the unregister error logger but uses the cannotregistertoken text, with the same
         * "null" result when no message is available.
         */
        private object RegisterTokenErrorCallback : Consumer<Throwable?> {
            @Throws(Exception::class)
            override fun accept(throwable: Throwable?) {
                // Log analytics event
                AppUtils.logEvent(
                    MyApplication.instance.resources.getString(R.string.category_ui),
                    MyApplication.instance.resources.getString(R.string.getemployeedata) + " " +
                            MyApplication.instance.resources
                                .getString(R.string.cannotregistertoken) + " " +
                            throwable?.message,
                    MyApplication.instance.resources
                        .getString(R.string.selectcompanypresenter), 0
                )
            }
        }
    }
}
