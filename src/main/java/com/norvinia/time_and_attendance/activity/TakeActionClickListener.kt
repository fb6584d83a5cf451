package com.norvinia.time_and_attendance.activity

import android.content.DialogInterface
import com.norvinia.time_and_attendance.callbacks.PickerCallbacks

class TakeActionClickListener(
    private val activity: NavigationActivity
) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface?, which: Int) {
        // Throws when there is no current fragment. The cast throws unless fragments accepted by
        // isWebContentFragment implement PickerCallbacks.
        val fragment = activity.currentFragment()!!
        if (with(NavigationActivity) { fragment.isWebContentFragment() }) {
            (fragment as PickerCallbacks).onJsAlertClosed()
        }
    }
}
