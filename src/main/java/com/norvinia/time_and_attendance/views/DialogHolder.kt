/*
 * Holds a dialog and a countdown text view so that DialogCloseTimer can show the seconds left and
 * then close the dialog. Callers set both fields before starting the timer, because onTick reads
 * countdownView and onFinish reads dialog.
 */
package com.norvinia.time_and_attendance.views

import android.app.Dialog
import android.os.CountDownTimer
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.norvinia.time_and_attendance.R
import com.norvinia.time_and_attendance.application.MyApplication

class DialogHolder {
    var dialog: Dialog? = null
    var countdownView: TextView? = null

    /**
     * Runs for 4000 ms and ticks about every 1000 ms. The division below truncates, so 3999 ms
     * left shows as 3.
     */
    class DialogCloseTimer(private val dialogHolder: DialogHolder) : CountDownTimer(4000, 1000) {

        override fun onTick(millisUntilFinished: Long) {
            dialogHolder.countdownView!!.setText(
                MyApplication.instance.getString(
                    R.string.automatically_exiting_text,
                    millisUntilFinished / 1000
                )
            )
        }

        override fun onFinish() {
            val activity = dialogHolder.dialog?.ownerActivity
            if (activity != null && activity is AppCompatActivity) {
                // Dismisses only when the dialog's owner activity is an AppCompatActivity that is
                // not finishing. With no owner activity, the dialog stays open.
                if (!activity.isFinishing && dialogHolder.dialog != null) {
                    dialogHolder.dialog?.dismiss()
                }
            }
        }
    }
}
