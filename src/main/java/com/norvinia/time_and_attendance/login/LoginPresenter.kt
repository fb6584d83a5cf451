/*
 * Drives login for an AuthCallbacks view through a chain of RxJava consumers.
 * CompaniesResponseHandler applies the login data and, for a single access, fetches that
 * employee's data into LoginSuccessHandler. LoginSuccessHandler saves the employee and either
 * finishes through proceedAfterLogin or, with MFA on, requests a code whose response
 * LoginResponseHandler checks before finishing the same way. The handlers share state only through
 * the UserSession and GhModelEmployee singletons. Most failures end in showError, which clears the
 * session, and the error consumers also log the failure through AppUtils.logEvent.
 */
package com.norvinia.time_and_attendance.login

import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import com.norvinia.time_and_attendance.R
import com.norvinia.time_and_attendance.application.MyApplication
import com.norvinia.time_and_attendance.data.database.AppDataRepository
import com.norvinia.time_and_attendance.data.employee.GhModelEmployee
import com.norvinia.time_and_attendance.data.session.UserAccess
import com.norvinia.time_and_attendance.data.session.UserSession
import com.norvinia.time_and_attendance.network.ApiResponse
import com.norvinia.time_and_attendance.network.ServerApi
import com.norvinia.time_and_attendance.network.SyncScheduler
import com.norvinia.time_and_attendance.network.exception.AppException
import com.norvinia.time_and_attendance.punchlocation.PunchLocationManager
import com.norvinia.time_and_attendance.util.AppUtils
import com.norvinia.time_and_attendance.views.listeners.AuthCallbacks

class LoginPresenter(private val loginView: AuthCallbacks) {

    /** Present error messages through view instance  */
    internal fun showError(error: String?) {
        // Clearing first means any error also discards login state applied earlier, such as the
        // access set by applyUserAccess, so a later attempt starts from an empty session.
        UserSession.clearSession()
        // A null or empty message falls back to the generic server error.
        if (error.isNullOrEmpty())
            loginView.showError(MyApplication.instance.getString(R.string.server_error))
        else
            loginView.showError(error)
    }

    /**
     * Handles the verification code response: continues the login on status "1",
     * otherwise shows the server message or the account lock message.
     */
    internal class LoginResponseHandler(private val presenter: LoginPresenter, private val userAccess: UserAccess) :
        Consumer<Any?> {
        override fun accept(any: Any?) {
            val response = any as ApiResponse
            // The status is compared as a string, so only exactly "1" continues the login; any
            // other value, including "01", takes the error branch.
            if (response.status.compareTo("1") == 0) {
                proceedAfterLogin(presenter, userAccess)
            } else {
                var message: String? = response.msg
                // Any failure while reading the error data is swallowed, which leaves the server's
                // own msg as the message.
                try {
                    val errorData=(response.data as? Map<String,Any>)
                    if(errorData!=null){
                        // The flag is read as a Double, so 1.0 truncates to 1 and matches, and the
                        // message becomes the two strings joined by ". ". A missing key, another
                        // number or a non-Double value keeps the server message.
                        val accountLocked=errorData["account_locked"] as?Double
                        if (accountLocked?.toInt()=="1".toInt()){
                            message=MyApplication.instance.resources.getString(R.string.too_many_failed_attempts)+". "+MyApplication.instance.resources.getString(R.string.account_locked)
                        }
                    }
                }catch (ex:Exception){

                }
                presenter.showError(message)
            }
        }
    }

    /**
     * Receives the employee-data response for the one selected access and stores the employee
     * before any completion step runs.
     */
    internal class LoginSuccessHandler(
        private val presenter: LoginPresenter,
        private val userAccess: UserAccess
    ) :
        Consumer<Any?> {
        override fun accept(any: Any?) {
            val response: ApiResponse = any as ApiResponse
            if (response.isSuccess) {
                if (response.data != null) {
                    try {
                        // Saving, fetching the profile image and persisting the employee model
                        // happen in this order before proceedAfterLogin reads
                        // GhModelEmployee.tabBarOptions.
                        MyApplication.instance.serverApi.saveEmployee(userAccess.company_employee_id,response)
                        ServerApi.getProfileImage(userAccess.company_employee_id)
                        AppDataRepository().saveEmployee(GhModelEmployee.createEmployee())

                        if (UserSession.mfaEnabled) {
                            // The code request runs on the io scheduler. Null uuid or entityType
                            // values are sent as empty strings, and the response is handled by
                            // LoginResponseHandler, which continues only on status "1".
                            ServerApi.resendCode(
                                UserSession.uuid ?: "",
                                UserSession.entityType ?: ""
                            )
                                .subscribeOn(Schedulers.io())
                                .subscribe(LoginResponseHandler(presenter, userAccess), VerificationErrorHandler(presenter))

                        } else {
                            proceedAfterLogin(presenter, userAccess)
                        }
                    } catch (ex: AppException) {
                        // Only AppException is caught here; any other exception thrown while
                        // saving escapes this handler.
                        presenter.showError(ex.message)
                    }


                } else {
                    // A successful response without data is reported as a terminated employee
                    // rather than as a server error.
                    presenter.showError(MyApplication.instance.getString(R.string.terminated_employee_error))
                }
            } else {
                presenter.showError(MyApplication.instance.getString(R.string.portal_login_error))
            }
        }
    }

    /**
     * Ignores the received throwable and logs only the fixed server error text, so the real cause
     * is not recorded.
     */
    internal class EmployeeDataErrorHandler(private val presenter: LoginPresenter) : Consumer<Any?> {
        override fun accept(any: Any?) {
            val msg = MyApplication.instance.getString(R.string.server_error)
            presenter.showError(msg)

            //  log api error
            AppUtils.logEvent(
                MyApplication.instance.resources.getString(R.string.category_ui),
                "${MyApplication.instance.resources.getString(
                    R.string.getemployeedata)} $msg",
                MyApplication.instance.resources.getString(R.string.loginpresenter),
                0
            )
        }
    }

    class LoginErrorHandler(private val presenter: LoginPresenter) : Consumer<Any?> {
        override fun accept(any: Any?) {
            val message = MyApplication.instance.getString(R.string.server_error)
            // The throwable only feeds the logged text; the user always sees the generic server
            // error.
            val  e:Throwable? =(any as Throwable?)
            presenter.showError(message)
            //  log api error
            AppUtils.logEvent(
                MyApplication.instance.resources.getString(R.string.category_ui),
                "${MyApplication.instance.resources.getString(
                    R.string.login)} ${e?.message}",
                MyApplication.instance.resources.getString(R.string.loginpresenter),
                0
            )
        }
    }

    /**
     * Applies the login data and picks the next step from the number of accesses: none is an
     * error, exactly one is selected automatically, and several open company selection, or the code check with MFA.
     */
    class CompaniesResponseHandler(private val presenter: LoginPresenter) : Consumer<Any?> {
        override fun accept(any: Any?) {
            val response: ApiResponse = any as ApiResponse
            if (response.isSuccess && response.data != null) {

                    try {
                        // This cast is unchecked; if the data is not a map it fails inside the
                        // try, where the exception is only printed and the view gets no callback.
                        UserSession.applyLoginData(response.data as Map<String,Any>)

                        if (UserSession.getAccessCount() > 0) {
                            if (UserSession
                                    .getAccessCount() == 1
                            ) {
                                // The single access is applied to the session before the employee
                                // fetch, so the session already holds that company when
                                // LoginSuccessHandler runs.
                                UserSession.applyUserAccess(UserSession.accessList[0])

                                val userAccess =
                                    UserSession.accessList[0]

                                ServerApi.getEmployeeData(userAccess.company_employee_id)
                                    .subscribeOn(Schedulers.io())
                                    .subscribe(
                                        LoginSuccessHandler(presenter, userAccess),
                                        EmployeeDataErrorHandler(presenter)
                                    )
                            }else{
                                if(UserSession.mfaEnabled){
                                    presenter.loginView.openVerificationCode()
                                }else{
                                    presenter.loginView.openSelectCompany()
                                }
                            }
                        } else {
                            presenter.showError(MyApplication.instance.getString(R.string.no_companies_found))
                        }

                    } catch (ex: Exception) {
                        // Exceptions here are only printed. showError is not called, so the
                        // session keeps whatever applyLoginData set and the view stays on the
                        // login screen without a message.
                        ex.printStackTrace()
                    }

            } else {
                // A null or empty msg falls back to the generic server error inside showError.
                presenter.showError(response.msg)
            }
        }
    }

    /**
     * Handles a failed verification code request, showing the generic error and logging under the
     * verification code label.
     */
    internal class VerificationErrorHandler(private val presenter: LoginPresenter) : Consumer<Any?> {
        override fun accept(any: Any?) {
            val message = MyApplication.instance.getString(R.string.server_error)
            var  e:Throwable? =(any as Throwable?)
            presenter.showError(message)
            //  log api error
            AppUtils.logEvent(
                MyApplication.instance.resources.getString(R.string.category_ui),
                "${MyApplication.instance.resources.getString(
                    R.string.sendverificationcode)} ${e?.message}",
                MyApplication.instance.resources.getString(R.string.loginpresenter),
                0
            )
        }
    }

    /**
     * proceedAfterLogin is shared by LoginSuccessHandler without MFA and by LoginResponseHandler
     * after the code check. Being private to the companion, it is reachable only from this class
     * and its nested handlers.
     */
    companion object {

        /**
         * Completes the login when the employee has tab bar options configured,
         * otherwise shows an error message.
         */
        private fun proceedAfterLogin(presenter: LoginPresenter, userAccess: UserAccess) {
            val tabBarOptions = GhModelEmployee.tabBarOptions
            // A null list and an empty list are treated the same: with size 0 the login ends in
            // the configuration error.
            if (tabBarOptions != null && tabBarOptions.size > 0) {
                AppUtils.saveLoginInfo(userAccess.company_employee_id)
                // The migration version is reset to 0 on every successful login.
                AppUtils.saveMigrationVersion(0)

              UserSession.companyEmployeeId=userAccess.company_employee_id
                // Both punch lists are loaded in order on the same punchManager before periodic
                // sync is scheduled.
                MyApplication.instance.punchManager.apply { loadPunchList(); loadRepoPunchList() }
                SyncScheduler.schedulePeriodicWork()

                //  push the last known location to its observers
                PunchLocationManager.getLocationLiveData().postValue(AppUtils.getLastLocation())

                // With MFA the logged-in flag is set to false, while onLoggedIn is still called
                // below; without MFA the flag is not touched here.
                if (UserSession.mfaEnabled) {
                    AppUtils.setLoggedIn(false)
                }

                presenter.loginView.onLoggedIn()
            } else {
                val msg = MyApplication.instance.getString(R.string.no_time_attendance_configured)

                // Because showError clears the session, the access applied before the employee
                // fetch is discarded as well.
                presenter.showError(msg)
            }
        }
    }
}
