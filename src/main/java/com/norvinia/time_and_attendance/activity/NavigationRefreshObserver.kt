/*
 * Reacts to every LiveData change, whatever the value, by updating the activity's profile header.
 */
package com.norvinia.time_and_attendance.activity

import androidx.lifecycle.Observer

class NavigationRefreshObserver(
    private val activity: NavigationActivity
) : Observer<Any?> {

    override fun onChanged(value: Any?) {
        activity.updateProfileHeader()
    }
}
