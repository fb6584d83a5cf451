/*
 * Stateless dialog click listener that cancels its dialog and ignores which button was clicked.
 */
package com.norvinia.time_and_attendance.activity

import android.content.DialogInterface

object CancelDialogClickListener : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.cancel()
    }
}
