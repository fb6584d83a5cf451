package com.norvinia.time_and_attendance.login

import com.norvinia.time_and_attendance.R
import com.norvinia.time_and_attendance.application.MyApplication
import com.norvinia.time_and_attendance.network.ApiResponse
import com.norvinia.time_and_attendance.util.AppUtils.logEvent
import com.norvinia.time_and_attendance.views.listeners.NavCallbacks
import io.reactivex.functions.Consumer

class VerificationCodePresenter(private val verificationCodeView: NavCallbacks) {

    /**
     * Handles the verify-code reply. Status "1" continues the login to the next screen; any other
     * status shows the server's msg through showError.
     */
    class VerifySuccessConsumer(private val presenter: VerificationCodePresenter) :
        Consumer<Any?> {
        override fun accept(o: Any?) {
            // The cast throws if o is null or of another type.
            val apiResponse: ApiResponse = o as ApiResponse
            if (apiResponse.status.compareTo("1") == 0) {
                presenter.verificationCodeView.onCodeVerified()
            } else {
                showError(presenter, apiResponse.msg)
            }
        }

    }

    /**
     * Error path for the verify request. The user sees the generic server error first, then the
     * failure is logged.
     */
    class VerifyErrorConsumer(private val presenter: VerificationCodePresenter) :
        Consumer<Any?> {
        override fun accept(throwable: Any?) {
            showError(
                presenter,
                MyApplication.instance.getString(R.string.server_error)
            )
            val throwable = throwable as Throwable?
            val category =
                MyApplication.instance.resources.getString(R.string.category_ui)
            // A null throwable or message puts the text "null" after the colon. The resend path
            // joins with a space instead of ": ".
            val action =
                (MyApplication.instance.resources.getString(R.string.type_error)
                        + ": " + throwable?.message)
            val label =
                (MyApplication.instance.resources.getString(R.string.verificationcodepresenter))
            val value = 0L
            logEvent(category, action, label, value)
        }
    }

    /**
     * Same status rule as verification, but success only hides the spinner: a new code is on its
     * way and the user stays on this screen.
     */
    class ResendSuccessConsumer(private val presenter: VerificationCodePresenter) :
        Consumer<Any?> {
        override fun accept(o: Any?) {
            val apiResponse: ApiResponse = o as ApiResponse
            if (apiResponse.status.compareTo("1") == 0) {
                presenter.verificationCodeView.onCodeResent()
            } else {
                showError(presenter, apiResponse.msg)
            }
        }

    }

    class ResendErrorConsumer(private val presenter: VerificationCodePresenter) :
        Consumer<Any?> {
        override fun accept(throwable: Any?) {
            showError(
                presenter,
                MyApplication.instance.getString(R.string.server_error)
            )
            val throwable = throwable as Throwable?
            val category =
                MyApplication.instance.resources.getString(R.string.category_ui)
            val action =
                (MyApplication.instance.resources.getString(R.string.type_error)
                        + " " + throwable?.message)
            val label =
                (MyApplication.instance.resources.getString(R.string.verificationcodepresenter))
            val value = 0L
            logEvent(category, action, label, value)
        }
    }

    companion object {
        /**
         * A null error reaches showCodeError unchanged; only the empty string is swapped for the
         * generic text.
         */
        private fun showError(presenter: VerificationCodePresenter, error: String?) {
            // an empty message is replaced by the generic server error
            if (error != null && error.length == 0) {
                presenter.verificationCodeView.showCodeError(
                    MyApplication.instance.getString(R.string.server_error)
                )
            } else {
                presenter.verificationCodeView.showCodeError(error ?: "")
            }
        }
    }
}
