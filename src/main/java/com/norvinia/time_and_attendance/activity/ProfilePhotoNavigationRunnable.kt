/*
 * Runnable that finds the nav controller in content_host and navigates to the profile photo
 * fragment with no arguments or navigation options.
 */
package com.norvinia.time_and_attendance.activity

import androidx.navigation.Navigation
import com.norvinia.time_and_attendance.R

class ProfilePhotoNavigationRunnable(
    private val activity: NavigationActivity
) : Runnable {

    override fun run() {
        val navController = Navigation.findNavController(activity, R.id.content_host)
        navController.navigate(R.id.profilePhotoFragment, null, null)
    }
}
