/*
 * Handles a WebView's console output, load progress and JavaScript alert and confirm calls, and
 * logs each one through AppUtils.logEvent under the UI category. Alerts and confirms appear as
 * non-cancelable AlertDialogs on the held context. The nested listeners pass the pressed button
 * back to the page's JsResult, which lets the waiting script continue.
 */
package com.norvinia.time_and_attendance.views

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.webkit.ConsoleMessage
import android.webkit.JsResult
import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.appcompat.app.AlertDialog
import com.norvinia.time_and_attendance.R
import com.norvinia.time_and_attendance.application.MyApplication
import com.norvinia.time_and_attendance.util.AppUtils

class GhWebChromeClient(private var context: Context) : WebChromeClient() {

    private val spinner: SpinnerDialog = SpinnerDialog()

    /**
     * Joins the level, source, line number and text into one log line. A null message puts the
     * text "null" in each piece. The super result keeps the default console handling.
     */
    override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
        AppUtils.logEvent(
            MyApplication.instance.resources.getString(R.string.category_ui),
            MyApplication.instance.resources.getString(R.string.onconsolemessage) + " " + consoleMessage?.messageLevel() + ", " + consoleMessage?.sourceId() + ", " + consoleMessage?.lineNumber() + ", " + consoleMessage?.message(),
            MyApplication.instance.resources.getString(R.string.ghwebchromeclient),
            0L
        )
        return super.onConsoleMessage(consoleMessage)
    }

    override fun onProgressChanged(view: WebView?, newProgress: Int) {
        // Logs only when the page is fully loaded at 100, not at each step along the way.
        if (newProgress == 100) {
            AppUtils.logEvent(
                MyApplication.instance.resources.getString(R.string.category_ui),
                MyApplication.instance.resources.getString(R.string.onprogresschanged) + " " + newProgress + "%",
                MyApplication.instance.resources.getString(R.string.ghwebchromeclient),
                0L
            )
        }
        super.onProgressChanged(view, newProgress)
    }

    /**
     * Returning true tells WebView that this client handles the alert, so WebView shows no dialog
     * of its own.
     */
    override fun onJsAlert(
        view: WebView?,
        url: String?,
        message: String?,
        result: JsResult?
    ): Boolean {
        // If a context is available and not finishing, show the alert dialog
        if (context != null && !(context is Activity && (context as Activity).isFinishing)) {
            val builder = AlertDialog.Builder(context)
            builder.setMessage(message)
            builder.setPositiveButton(
                "OK",
                JsAlertClickListener(result)
            )
            // With cancel turned off, the OK button is the only way to close the dialog, and
            // pressing it answers result.
            builder.setCancelable(false)
            builder.create().show()
        }
        // Log the alert as a UI event
        AppUtils.logEvent(
            MyApplication.instance.resources.getString(R.string.category_ui),
            MyApplication.instance.resources.getString(R.string.onjsalert) + " " + url + " " + message,
            MyApplication.instance.resources.getString(R.string.ghwebchromeclient),
            0L
        )
        // The alert is logged whether or not a dialog was shown.
        return true
    }

    /**
     * OK maps to JsResult.confirm, so the page's confirm() returns true. Cancel maps to
     * JsResult.cancel, so it returns false.
     */
    override fun onJsConfirm(
        view: WebView?,
        url: String?,
        message: String?,
        result: JsResult?
    ): Boolean {
        // If a context is available and not finishing, show the confirmation dialog
        if (context != null && !(context is Activity && (context as Activity).isFinishing)) {
            val builder = AlertDialog.Builder(context)
            builder.setMessage(message)
                .setPositiveButton(
                    MyApplication.instance.getString(R.string.ok),
                    JsConfirmOkListener(result)
                )
                .setNegativeButton(
                    MyApplication.instance.getString(R.string.cancel),
                    JsConfirmCancelListener(result)
                )
            // Not cancelable, so the dialog closes only through one of its two buttons, and each
            // button answers result.
            val confirmDialogBuilder = builder.setCancelable(false)
            confirmDialogBuilder.create().show()
        }
        // Log the confirmation as a UI event
        AppUtils.logEvent(
            MyApplication.instance.resources.getString(R.string.category_ui),
            MyApplication.instance.resources.getString(R.string.onjsconfirm) + " " + url + " " + message,
            MyApplication.instance.resources.getString(R.string.ghwebchromeclient),
            0L
        )
        // True means WebView leaves the confirm to this client.
        return true
    }

    /**
     * OnClickListener for the JsAlert dialog's "OK" button.
     */
    private class JsAlertClickListener(private val result: JsResult?) :
        DialogInterface.OnClickListener {
        /**
         * Confirms the pending alert. A null result is skipped.
         */
        override fun onClick(dialog: DialogInterface, which: Int) {
            result?.confirm()
        }
    }

    /**
     * OnClickListener for the JsConfirm dialog's "OK" button.
     */
    private class JsConfirmOkListener(private val result: JsResult?) :
        DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
            result?.confirm()
        }
    }

    /**
     * OnClickListener for the JsConfirm dialog's "Cancel" button.
     */
    private class JsConfirmCancelListener(private val result: JsResult?) :
        DialogInterface.OnClickListener {
        /**
         * Cancelling makes the page's confirm() call return false.
         */
        override fun onClick(dialog: DialogInterface, which: Int) {
            result?.cancel()
        }
    }

}
