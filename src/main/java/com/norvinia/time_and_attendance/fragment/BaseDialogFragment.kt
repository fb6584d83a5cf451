/*
 * Gives fragments helpers to toggle a spinner dialog and an in-layout spinner view, to show or
 * hide the support action bar, and to post alert or confirm dialogs. Each dialog is built on the
 * calling thread and shown through activity.runOnUiThread, so it appears only while an activity is
 * attached. onPageLoaded ties the helpers together by clearing both spinners and hiding the action
 * bar. Subclasses assign spinnerLayout, while spinnerDialog starts with an instance.
 */
package com.norvinia.time_and_attendance.fragment

import android.content.DialogInterface
import android.content.Intent

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment

import com.norvinia.time_and_attendance.R
import com.norvinia.time_and_attendance.callbacks.BooleanCallback
import com.norvinia.time_and_attendance.callbacks.IntentResultCallback
import com.norvinia.time_and_attendance.views.SpinnerDialog

/**
 * Base fragment with helpers for the spinner dialog, the spinner layout, the action bar and alert
 * or confirm dialogs.
 */
open class BaseDialogFragment : Fragment(), IntentResultCallback, BooleanCallback {
    /**
     * Stays null until a subclass assigns it; while it is null, showSpinnerLayout and
     * hideSpinnerLayout do nothing.
     */
    var spinnerLayout: ConstraintLayout? = null
    var spinnerDialog: SpinnerDialog? = SpinnerDialog()

    /**
     * Empty default, so only subclasses that launch intents for a result need to override it.
     */
    override fun onIntentResult(id: String, result: Pair<Int, Intent?>) {}
    
    /**
     * The same steps run whether errored is true or false.
     */
    override fun onPageLoaded(errored: Boolean) {
        // Both spinners are cleared before the action bar is hidden; the hard cast throws if the
        // host is not an AppCompatActivity, unlike the safe cast in setActionBarVisible.
        hideSpinnerLayout()
        hideSpinner()
        if (activity != null) {
            (activity as AppCompatActivity).delegate.supportActionBar?.hide()
        }
    }

    /**
     * Does nothing while detached, because the spinner dialog is shown against the activity.
     */
    fun showSpinner(text: String, center: Boolean) {
        activity?.let { act ->
            spinnerDialog?.showSpinner(act, text, center)
        }
    }

    fun hideSpinner() {
        // Only dismisses while attached, whereas hideSpinnerLater calls the dialog whether or not
        // an activity is present.
        if (activity != null) {
            spinnerDialog?.dismissAfterDelay(0)
        }
    }

    fun hideSpinnerLater() {
        // Passes 2000 where hideSpinner passes 0.
        spinnerDialog?.dismissAfterDelay(2000L)
    }

    fun showSpinnerLayout() {
        spinnerLayout?.let { content ->
            content.isVisible = true
        }
    }

    fun hideSpinnerLayout() {
        spinnerLayout?.let { content ->
            content.isVisible = false
        }
    }

    fun showAlert(title: String?, message: String?) {
        // context!! throws when the fragment has no context; if the activity is null, the dialog
        // is built but never shown.
        val ctx = context!!
        val builder = AlertDialog.Builder(ctx)
        
        builder.setTitle(title)
        builder.setMessage(message)
        // The OK listener does nothing, so pressing OK only closes the dialog.
        builder.setPositiveButton(getString(R.string.ok), NoOpDialogListener)
        
        activity?.runOnUiThread(ShowOkDialogRunnable(builder))
    }

    fun showConfirm(
        title: String?,
        message: String?,
        positiveText: String?,
        negativeText: String?,
        onPositive: (() -> Unit)?,
        onNegative: (() -> Unit)?
    ) {
        // A null onPositive or onNegative leaves that button closing the dialog and running
        // nothing else.
        val ctx = context!!
        val builder = AlertDialog.Builder(ctx)
        
        builder.setTitle(title)
        builder.setMessage(message)
        builder.setPositiveButton(positiveText, PositiveButtonListener(onPositive))
        builder.setNegativeButton(negativeText, NegativeButtonListener(onNegative))
        
        activity?.runOnUiThread(ShowConfirmDialogRunnable(builder))
    }

    fun setActionBarVisible(shown: Boolean) {
        // The safe cast makes this a no-op for hosts that are not AppCompatActivity or have no
        // support action bar.
        val appCompat = activity as? AppCompatActivity

        if (shown) {
            appCompat?.delegate?.supportActionBar?.show()
        } else {
            appCompat?.delegate?.supportActionBar?.hide()
        }
    }

    private object NoOpDialogListener : DialogInterface.OnClickListener {
        override fun onClick(di: DialogInterface, i: Int) {}
    }
    
    class PositiveButtonListener(
        private val callback: (() -> Unit)?
    ) : DialogInterface.OnClickListener {
        override fun onClick(di: DialogInterface, i: Int) {
            callback?.invoke()
        }
    }

    class NegativeButtonListener(
        private val callback: (() -> Unit)?
    ) : DialogInterface.OnClickListener {
        override fun onClick(di: DialogInterface, i: Int) {
            callback?.invoke()
        }
    }

    private class ShowOkDialogRunnable(
        private val builder: AlertDialog.Builder
    ) : Runnable {
        override fun run() {
            // Creating the dialog inside run keeps creation and show on the UI thread;
            // setCanceledOnTouchOutside(false) makes the user press a button.
            val dialog = builder.create()
            dialog.setCanceledOnTouchOutside(false)
            dialog.show()
        }
    }

    private class ShowConfirmDialogRunnable(
        private val builder: AlertDialog.Builder
    ) : Runnable {
        override fun run() {
            // Runs the same steps as ShowOkDialogRunnable.
            val dialog = builder.create()
            dialog.setCanceledOnTouchOutside(false)
            dialog.show()
        }
    }
}
