/*
 * Closes every drawer in drawer_layout, then posts a runnable to the main looper that navigates to
 * the profile photo fragment 200 ms later, so the navigation comes after the drawer has started
 * closing.
 */
package com.norvinia.time_and_attendance.activity

import android.os.Handler
import android.os.Looper
import androidx.drawerlayout.widget.DrawerLayout
import com.norvinia.time_and_attendance.R

class DrawerCloseAndProfileAction(
    private val activity: NavigationActivity
) : () -> Unit {

    override fun invoke() {
        val drawer = activity.findViewById<DrawerLayout>(R.id.drawer_layout)
        drawer.closeDrawers()

        Handler(Looper.getMainLooper()).postDelayed(
            ProfilePhotoNavigationRunnable(activity),
            200L
        )
    }
}
