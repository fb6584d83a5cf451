/*
 * Shows an alert whose message is read from the fragment arguments under the key from
 * getMessageKey(). Pressing OK finishes the host activity. Callers put the text in the arguments
 * under that key before they show the fragment.
 */
package com.norvinia.time_and_attendance.views

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment

class MessageDialogFragment : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return AlertDialog.Builder(
            activity
        )
            .setMessage(arguments?.getString(getMessageKey()))
            .setPositiveButton(
                android.R.string.ok
            ) { _, _ -> activity?.finish() }
            .create()
    }

    companion object {
        private var MESSAGE_KEY = "message"
        /**
         * Shared by callers and onCreateDialog, so the message is written and read under the same
         * key.
         */
        fun getMessageKey(): String {
            return MESSAGE_KEY
        }
    }
}
