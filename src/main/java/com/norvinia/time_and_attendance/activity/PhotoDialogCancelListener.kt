/*
 * On dialog cancel, dismisses the dialog and then shows the activity's drawer menu again.
 */
package com.norvinia.time_and_attendance.activity

import android.content.DialogInterface

class PhotoDialogCancelListener(
    private val activity: NavigationActivity
) : DialogInterface.OnCancelListener {

    override fun onCancel(dialog: DialogInterface) {
        dialog.dismiss()
        activity.showDrawerMenu()
    }
}
