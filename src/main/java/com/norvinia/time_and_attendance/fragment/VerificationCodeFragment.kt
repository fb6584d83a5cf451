package com.norvinia.time_and_attendance.fragment

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageButton
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.navigation.fragment.NavHostFragment.findNavController
import com.norvinia.time_and_attendance.R
import com.norvinia.time_and_attendance.activity.NavigationActivity
import com.norvinia.time_and_attendance.data.session.UserSession
import com.norvinia.time_and_attendance.login.VerificationCodePresenter
import com.norvinia.time_and_attendance.network.NetworkUtils
import com.norvinia.time_and_attendance.network.ServerApi
import com.norvinia.time_and_attendance.util.AppUtils
import com.norvinia.time_and_attendance.views.listeners.NavCallbacks
import com.norvinia.time_attendance.util.setOnSafeClickListener
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import java.lang.reflect.Type

class VerificationCodeFragment : BaseDialogFragment(), NavCallbacks {

    private val presenter = VerificationCodePresenter(this)
    /**
     * Counts failed verifications for this fragment instance only; showCodeError increments it, so
     * calls 1 and 2 allow a retry and call 3 replaces the input with the failed layout.
     */
    private var failedAttempts = 0
    /** The verify and resend requests; cleared in onDestroyView, so no reply reaches a closed screen. */
    private val disposables = CompositeDisposable()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(
            R.layout.fragment_verification_code,
            container, false
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The translucent flag is cleared and system bar backgrounds enabled so that the
        // statusBarColor set below is actually drawn.
        activity?.let { instance ->
            instance.window?.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            instance.window?.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            instance.window?.statusBarColor =
                ContextCompat.getColor(activity!!, R.color.COLOR_BAR)
        }


        // Show the verification layout
        val verifyCode = requireView().findViewById<ConstraintLayout>(R.id.verify_code_layout)
        verifyCode.visibility = View.VISIBLE


        // Display the phone number
        val phoneLabel = requireView().findViewById<TextView>(R.id.verification_phone_text)
        phoneLabel.text = UserSession.maskPhone

        // Setup everything for input
        requireView().findViewById<AppCompatEditText>(R.id.verification_code).requestFocus()
        // Setup the done button
        requireView().findViewById<Button>(R.id.done_button).setOnSafeClickListener {

            // Get input code
            val codeEdit = requireView().findViewById<AppCompatEditText>(R.id.verification_code)
            val code = codeEdit.text.toString()

            // Hide the keyboard
            val imm = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            // The keyboard is hidden on every tap, including the empty-code and offline branches
            // that only show an alert.
            imm.hideSoftInputFromWindow(
                activity?.currentFocus?.windowToken,
                InputMethodManager.HIDE_NOT_ALWAYS
            )

            // Verify code
            if (code.isNotEmpty()) {
                // When offline, no request is made and input stays enabled so the user can retry.
                if (NetworkUtils.isConnected()!!) {
                    showSpinner("", false)
                    // Input is disabled while the request is pending so the same code cannot be
                    // submitted twice; showCodeError re-enables it after a failure.
                    setInputEnabled(
                        this,
                        false
                    )
                    // Missing session values are sent as empty strings rather than skipping the
                    // request. The consumers run on the io scheduler because there is no
                    // observeOn, so the callbacks can arrive off the main thread.
                    disposables.add(ServerApi.verifyCode(
                        UserSession.uuid ?: "",
                        UserSession.entityType ?: "", code
                    )
                        .subscribeOn(Schedulers.io())
                        .subscribe(
                            VerificationCodePresenter.VerifySuccessConsumer(
                                presenter
                            ),
                            VerificationCodePresenter.VerifyErrorConsumer(presenter)
                        ))
                } else {
                    showAlert(
                        getString(R.string.app_name),
                        getString(R.string.no_internet_connection)
                    )
                }
            } else {
                showAlert(
                    getString(R.string.app_name),
                    getString(R.string.missing_verification_code)
                )
            }

        }
        // Setup the close button
        requireView().findViewById<AppCompatImageButton>(R.id.close_button).setOnSafeClickListener {
            // Close the verification dialog
            findNavController(this).popBackStack()
        }
        // Setup the OK button
        requireView().findViewById<Button>(R.id.ok_button).setOnSafeClickListener {
            // Close the verification failed dialog
            findNavController(this).popBackStack()
        }
        // Setup the resend button
        requireView().findViewById<TextView>(R.id.resend_code_text).setOnSafeClickListener {
            showSpinner("", false)
            // Resending neither disables input nor resets failedAttempts.
            disposables.add(ServerApi.resendCode(
                UserSession.uuid ?: "",
                UserSession.entityType ?: ""
            )
                .subscribeOn(Schedulers.io())
                .subscribe(
                    VerificationCodePresenter.ResendSuccessConsumer(presenter),
                    VerificationCodePresenter.ResendErrorConsumer(presenter)
                ))
        }

        AppUtils.logEvent(
            getString(R.string.category_ui),
            getString(R.string.onviewcreated),
            getString(R.string.verificationcodefragment),
            0L
        )
    }

    /**
     * Counts a failed verification attempt; after three failures
     * the failed verification layout is shown instead of the input
     */
    override fun showCodeError(message: String) {
        // Incremented before the check. Example: failures 1 and 2 stay below 3, and failure 3
        // shows the failed layout.
        this.failedAttempts++
        if (this.failedAttempts < 3) {
            // View changes are posted to the UI thread because this can be called from the io
            // thread of the verify request.
            activity?.runOnUiThread {
                // Clear out the verification code
                requireView().findViewById<AppCompatEditText>(R.id.verification_code).setText("")

                // Hide the spinner and enable input
                hideSpinner()
                setInputEnabled(
                    this,
                    true
                )
            }
            showAlert(getString(R.string.app_name), message)
            return
        }
        activity?.runOnUiThread {
            hideSpinner()
            // The failed layout is shown and the input hidden; its OK button pops the back stack.
            requireView().findViewById<ConstraintLayout>(R.id.failed_verify_code_layout).visibility =
                View.VISIBLE
            requireView().findViewById<ConstraintLayout>(R.id.verify_code_layout).visibility =
                View.GONE
        }
    }

    /**
     * Opens the next screen once the code has been verified
     */
    override fun onCodeVerified() {
        // The verify reply arrives on an io thread; navigation must run on the UI thread.
        activity?.runOnUiThread {
        AppUtils.logEvent(
            getString(R.string.category_ui),
            getString(R.string.gotonextscreen),
            getString(R.string.verificationcodefragment),
            0L
        )

        // An accessCount of 1 opens NavigationActivity and finishes this activity. Any other value
        // returns through the navigation graph to company selection.
        if(UserSession.getAccessCount() == 1){
            val intent = Intent(activity, NavigationActivity::class.java)
            val extras = activity?.intent?.extras

            if (extras != null) {
                // If fcm_data is absent, Gson returns null for a null string, so nothing is
                // forwarded.
                val fcmDataJson = extras.getString("fcm_data")
                val type: Type =
                    object : TypeToken<Map<String, String>>() {}.type
                val fcmData: Map<String, String>? =
                    GsonBuilder().create().fromJson(fcmDataJson, type)
                val entityId = fcmData?.get("entity_id")
                // The payload is forwarded only when its entity_id exactly equals the session's
                // entityId. The session value is read only when the payload has an entity_id.
                if (entityId?.compareTo(UserSession.entityId!!) == 0) {
                    intent.putExtra("fcm_data", fcmDataJson)
                }
            }

            startActivity(intent)
            // Set after the next activity is started and before this one finishes.
            AppUtils.setLoggedIn(true)
            activity?.finish()
        }else {
            // This dialog is popped first so the action below is resolved from the destination
            // beneath it.
            findNavController(this).popBackStack()

            val bundle = Bundle().apply {
                putBoolean("titleBar", true)
            }
            findNavController(this).navigate(R.id.action_login_to_selectCompanyFragment, bundle, null)
        }
        // Runs on both branches, after navigation has been started.
        hideSpinner()
        }
    }

    override fun onCodeResent() {
        activity?.runOnUiThread {
            hideSpinner()
        }
    }

    override fun onDestroyView(){
        super.onDestroyView()
        disposables.clear()
        // The dropped request's answer would have hidden the progress message.
        hideSpinner()
    }

    companion object {
        /**
         * Set whether users can input verification code or not
         */
        private fun setInputEnabled(fragment: VerificationCodeFragment, enabled: Boolean) {
            // Get the views
            val codeEdit = fragment.requireView().findViewById<AppCompatEditText>(R.id.verification_code)
            val doneButton = fragment.requireView().findViewById<Button>(R.id.done_button)

            // requireView throws if the view is gone, so this must only run while the view exists.
            codeEdit.isEnabled = enabled
            doneButton.isEnabled = enabled
        }
    }
}
