package com.norvinia.time_and_attendance.activity

import android.content.DialogInterface
import com.norvinia.time_and_attendance.callbacks.PickerCallbacks

class HideOptionsClickListener(
    private val activity: NavigationActivity
) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface?, which: Int) {
        // Throws when there is no current fragment. Fragments accepted by isWebContentFragment must
        // implement PickerCallbacks, or the cast throws.
        val fragment = activity.currentFragment()!!
        if (with(NavigationActivity) { fragment.isWebContentFragment() }) {
            (fragment as PickerCallbacks).onJsConfirmAnswered(false)
        }
    }
}
