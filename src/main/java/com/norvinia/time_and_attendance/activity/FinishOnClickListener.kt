/*
 * Dialog click listener that finishes the whole activity on any button and ignores the dialog
 * argument.
 */
package com.norvinia.time_and_attendance.activity

import android.content.DialogInterface

class FinishOnClickListener(
    private val activity: NavigationActivity
) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface?, which: Int) {
        activity.finish()
    }
}
