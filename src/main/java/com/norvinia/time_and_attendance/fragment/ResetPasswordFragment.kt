/*
 * A screen for resetting a password by email. A submit tap reads the email and rejects it if it is
 * empty or badly formed. Otherwise it shows a spinner and passes the address to
 * ResetPasswordPresenter. The presenter reports back through showResult, which removes the spinner
 * and shows the message. A back link returns to the previous screen.
 */
package com.norvinia.time_and_attendance.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.navigation.fragment.findNavController
import com.norvinia.time_and_attendance.R
import com.norvinia.time_and_attendance.login.ResetPasswordPresenter
import com.norvinia.time_and_attendance.util.AppUtils
import com.norvinia.time_and_attendance.views.listeners.ErrorCallbacks
import com.norvinia.time_attendance.util.setOnSafeClickListener

class ResetPasswordFragment : BaseDialogFragment(), ErrorCallbacks {

    // Built when the fragment is constructed, with this fragment as its ErrorCallbacks, so
    // presenter failures come back through showResult.
    private val presenter = ResetPasswordPresenter(this)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_reset_password, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Goes back one step in the navigation stack rather than to a fixed destination.
        view.findViewById<View>(R.id.back_to_login_edittext).setOnSafeClickListener {
            findNavController().navigateUp()
        }

        view.findViewById<View>(R.id.submit_button).setOnSafeClickListener {
            val edittext = view.findViewById<EditText>(R.id.email_edittext_reset_password)
            val email = edittext.text.toString()
            // The empty check comes first, so a blank field gets the enter-email prompt instead of
            // the invalid-format alert.
            if (email != "") {

                if (!AppUtils.isValidEmail(email)) {
                    showAlert(getString(R.string.app_name),
                            getString(R.string.please_enter_valid_email_text))

                } else {
                    showSpinner("", false);

                    // No result is handled here; the outcome arrives later through showResult.
                    presenter.resetPassword(email)
                }
            } else {
                showAlert(getString(R.string.error_hint),
                        getString(R.string.enter_email));
            }
        }

        AppUtils.logEvent(getString(R.string.category_ui),
                getString(R.string.onviewcreated), getString(R.string.resetpasswordfragment), 0L)

    }

    // Any spinner is hidden first so it does not sit over the alert.
    override fun showResult(message: String) {
        hideSpinner();
        showAlert(getString(R.string.app_name), message);
    }

    /**
     * Only calls the superclass; no view references are released here.
     */
    override fun onDestroyView() {
        super.onDestroyView()
    }

}
