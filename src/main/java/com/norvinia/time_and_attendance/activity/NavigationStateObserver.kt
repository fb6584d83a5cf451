/*
 * Turns an integer navigation state into a screen change. State 0 sends the activity to the
 * dashboard through navigateToFragment and highlights its menu item. State 1 calls the server
 * api's updateEmployee and initServices, and refreshes the location session only when the activity
 * has a view model. It then navigates to clock in/out and sets the toolbar title, the current menu
 * id and the highlighted item. Any other value, including null, does nothing.
 */
package com.norvinia.time_and_attendance.activity

import androidx.lifecycle.Observer
import androidx.navigation.Navigation
import com.norvinia.time_and_attendance.R
import com.norvinia.time_and_attendance.application.MyApplication
import com.norvinia.time_and_attendance.network.ServerApi
import com.norvinia.time_attendance.viewmodels.LocationViewModel

class NavigationStateObserver(
    private val activity: NavigationActivity
) : Observer<Int?> {

    override fun onChanged(value: Int?) {
        val navController = Navigation.findNavController(activity, R.id.content_host)
        // This is null when the controller has no current destination yet; it is passed on to
        // navigateToFragment as is.
        val currentFragmentId = navController.currentDestination?.id

        when (value) {
            0 -> {
                val dashboardId = R.id.dashboard
                val title = R.string.dashboard

                activity.navigateToFragment(dashboardId, currentFragmentId, title)
                activity.highlightMenuItem(dashboardId)
            }

            1 -> {
                val clockId = R.id.clockinout
                // When clock in/out is already showing, the server refresh and the navigation are
                // both skipped.
                if (currentFragmentId == clockId) return

                MyApplication.instance.serverApi.updateEmployee()
                ServerApi.initServices()

                if (activity.viewModel != null) {
                    LocationViewModel.refreshSession()
                }

                Navigation.findNavController(activity, R.id.content_host)
                    .navigate(clockId, null, null)

                activity.toolbarTitle?.text =
                    activity.getString(R.string.clockInOut)

                activity.currentMenuId = clockId
                activity.highlightMenuItem(clockId)
            }
        }
    }
}
