package com.norvinia.time_and_attendance.login

import android.content.DialogInterface
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import com.norvinia.time_and_attendance.R
import com.norvinia.time_and_attendance.activity.BaseActivity
import com.norvinia.time_and_attendance.application.MyApplication
import com.norvinia.time_and_attendance.data.employee.GhModelEmployee
import com.norvinia.time_and_attendance.network.ApiResponse
import com.norvinia.time_and_attendance.network.NetworkUtils
import com.norvinia.time_and_attendance.network.ServerApi
import com.norvinia.time_and_attendance.network.SyncScheduler
import com.norvinia.time_and_attendance.network.exception.AppException
import com.norvinia.time_and_attendance.util.AppUtils
import com.norvinia.time_and_attendance.views.listeners.TimerCallbacks
import com.norvinia.time_attendance.listeners.StatusCallback
import com.norvinia.time_attendance.timer.PunchTimerManager

class MainActivityPresenter(var mainActivityView: TimerCallbacks) : StatusCallback {

    /**
     * Without success refreshes the local state and the status timer;
     * with success reloads the employee [companyEmployeeId] when online.
     */
    override fun onResult(success: Boolean, companyEmployeeId: String) {
        // A failed status check falls back to local data, with the status timer following the last
        // punch.
        if (!success){
            MyApplication.instance.punchManager.apply { loadPunchList(); loadRepoPunchList() }
            SyncScheduler.schedulePeriodicWork()
            // Any status other than "clock_out", including null, keeps the status timer running.
            if (GhModelEmployee.last_punch_status != "clock_out") {
                PunchTimerManager.startStatusTimer()
            } else {
                PunchTimerManager.stopStatusTimer()
            }
            mainActivityView.openNavigation()
        }else{
            //  check if internet is available or not
            // The `!!` throws if isConnected returns null; when offline the login screen opens
            // instead.
            if (NetworkUtils.isConnected()!!) {
                // Without an employee id nothing can be reloaded, so the login screen opens.
                if (!companyEmployeeId.isNullOrBlank()) {
                    ServerApi.getEmployeeData(companyEmployeeId)
                        .subscribeOn(Schedulers.io())
                        .subscribe(
                            object : Consumer<Any?> {
                                override fun accept(any: Any?) {
                                    val response: ApiResponse = any as ApiResponse
                                    // An unsuccessful response or null data opens the login screen, as
                                    // a failed request does.
                                    if (response.isSuccess) {
                                        if (response.data != null) {
                                            try {
                                                MyApplication.instance.serverApi.saveEmployee(companyEmployeeId,response)
                                                ServerApi.getProfileImage(companyEmployeeId)

                                                MyApplication.instance.punchManager.apply { loadPunchList(); loadRepoPunchList() }
                                                SyncScheduler.schedulePeriodicWork()

                                                mainActivityView.openNavigation()
                                            } catch (ex: AppException) {
                                                // A failure while saving opens the login screen instead
                                                // of the navigation screen.
                                                mainActivityView.openLogin()
                                            }
                                        } else
                                            mainActivityView.openLogin()
                                    } else
                                        mainActivityView.openLogin()
                                }
                            },
                            object : Consumer<Any?> {
                                override fun accept(any: Any?) {
                                    val e :Throwable? =(any as Throwable?)
                                    // Only a message exactly equal to the access-denied text opens
                                    // the dialog; any other error opens the login screen.
                                    if (e?.message?.compareTo(MyApplication.instance.getString(R.string.access_denied_text)) == 0) {
                                        (mainActivityView as BaseActivity).showDialog(
                                            MyApplication.instance.getString(R.string.app_name),
                                            MyApplication.instance.getString(R.string.invalid_auth_token),
                                            AccessDeniedCancelListener(this@MainActivityPresenter)
                                        )
                                    } else
                                        mainActivityView.openLogin()

                                    //  log api error
                                    AppUtils.logEvent(
                                        MyApplication.instance.resources.getString(R.string.category_ui),
                                        "${MyApplication.instance.resources.getString(R.string.gotonextscreen)} ${e?.message}",
                                        MyApplication.instance.resources.getString(R.string.mainactivitypresenter),
                                        0
                                    )
                                }
                            }
                        )
                } else {
                    mainActivityView.openLogin()
                }
            } else {
                mainActivityView.openLogin()
            }
        }
    }

    /**
     * Cancelling the access-denied dialog opens the login screen, the same as any other error.
     */
    private class AccessDeniedCancelListener(private val presenter: MainActivityPresenter) :
        DialogInterface.OnCancelListener {
        override fun onCancel(dialog: DialogInterface?) {
            dialog?.cancel()
            presenter.mainActivityView.openLogin()
        }
    }
}
