package com.norvinia.time_and_attendance.login

import com.norvinia.time_and_attendance.R
import com.norvinia.time_and_attendance.application.MyApplication
import com.norvinia.time_and_attendance.network.ApiResponse
import com.norvinia.time_and_attendance.util.AppUtils
import com.norvinia.time_and_attendance.views.listeners.ErrorCallbacks
import com.norvinia.time_and_attendance.network.ServerApi
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

class ResetPasswordPresenter(private val resetPasswordView: ErrorCallbacks) {

    /**
     * Sends the reset request for [email]; the reply reaches the view through showResult.
     */
    fun resetPassword(email: String) {
        ServerApi.resetPassword(email)
            .subscribeOn(Schedulers.io())
            .subscribe(ResetPasswordCallback(this), ResetPasswordErrorCallback)
    }

    /**
     * Only logs an analytics event; the view is not told anything.
     */
    object ResetPasswordErrorCallback : Consumer<Any?> {
        @Throws(Exception::class)
        override fun accept(throwable: Any?) {
            // Log analytics event
            AppUtils.logEvent(
                MyApplication.instance.resources.getString(R.string.category_ui),
                MyApplication.instance.resources
                    .getString(R.string.resetpassworderror),
                MyApplication.instance.resources.getString(R.string.resetpasswordpresenter),
                0
            )
        }
    }

    // CLASS: Reset Password Callback
    class ResetPasswordCallback(private val presenter: ResetPasswordPresenter) : Consumer<Any?> {
        @Throws(Exception::class)
        override fun accept(`object`: Any?) {
            // A null response throws at the !! below and is swallowed with a printed trace.
            val apiResponse = `object` as ApiResponse?
            try {
                // The match ignores case, so "Succeeded" or "SUCCEEDED" also count. On a match the
                // view gets the reset-link text, otherwise the server's detail, and both go
                // through showResult.
                if (apiResponse!!.status.compareTo("succeeded", true) == 0
                ) {
                    presenter.resetPasswordView.showResult(
                        MyApplication.instance
                            .getString(R.string.your_password_reset_link_text)
                    )
                } else {
                    presenter.resetPasswordView.showResult(apiResponse.detail)
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }
    }
}
