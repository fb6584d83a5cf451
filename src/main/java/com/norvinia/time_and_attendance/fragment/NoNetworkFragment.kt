package com.norvinia.time_and_attendance.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import com.norvinia.time_and_attendance.AppResources
import com.norvinia.time_and_attendance.application.MyApplication
import com.norvinia.time_and_attendance.data.employee.GhModelEmployee
import com.norvinia.time_and_attendance.data.session.UserSession
import com.norvinia.time_and_attendance.network.NetworkUtils
import com.norvinia.time_and_attendance.util.AppUtils
import com.norvinia.time_attendance.timer.PunchTimerManager
import com.norvinia.time_attendance.util.setOnSafeClickListener

/**
 * Shown when the connection is lost. Retry sends the user back to the screen whose title is still
 * shown in the toolbar.
 */
class NoNetworkFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(AppResources.LayoutRes.fragment_no_network, container, false)
    }
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The host must be an AppCompatActivity; the cast throws otherwise.
        val activity = this.activity as AppCompatActivity
        // The action bar stays hidden while this screen is shown. Each retry branch then decides
        // whether to show it again.
        activity.supportActionBar?.hide()

        val retryButton: Button = requireView().findViewById(AppResources.IdRes.retry_button)
        retryButton.setOnSafeClickListener {
            MyApplication.getInstance()
            // While still offline the click does nothing, and the user stays on this screen.
            if (NetworkUtils.isConnected()!!) {

                // The toolbar still shows the title of the screen that lost the connection
                val titleName = this@NoNetworkFragment.activity?.findViewById<Toolbar>(AppResources.IdRes.toolbar)
                    ?.findViewById<TextView>(AppResources.IdRes.toolbar_title)
                val title = titleName?.text

                // Each branch matches the title left in the toolbar by the screen that lost the
                // connection. A null or unmatched title falls through every branch, so retrying
                // navigates nowhere.
                if (title == getString(AppResources.StringIds.clockInOut)) {
                    // Pops the top back stack entry before navigating, so Back from the restored
                    // screen does not return here.
                    findNavController().popBackStack()
                    findNavController().navigate(AppResources.IdRes.clockinout)
                    // The status timer is restarted unless the last punch was a clock-out.
                    if (GhModelEmployee.last_punch_status != "clock_out") {
                        MyApplication.getInstance()
                        PunchTimerManager.startStatusTimer()
                    }
                    activity.supportActionBar?.hide()
                } else if (title == getString(
                        AppResources.StringIds.webview_title, getString(
                            AppResources.StringIds.dashboard)
                    )) {
                    findNavController().popBackStack()
                    findNavController().navigate(AppResources.IdRes.dashboard)
                    // Action bar visibility on the restored screen follows this session flag.
                    if (UserSession.isClockedIn()) {
                        activity.supportActionBar?.show()
                    } else {
                        activity.supportActionBar?.hide()
                    }
                } else if (title == getString(
                        AppResources.StringIds.webview_title, getString(
                            AppResources.StringIds.schedule)
                    )) {
                    findNavController().popBackStack()
                    findNavController().navigate(AppResources.IdRes.schedule)
                    if (UserSession.isPendingSync()) {
                        activity.supportActionBar?.show()
                    } else {
                        activity.supportActionBar?.hide()
                    }
                } else if (title == getString(
                        AppResources.StringIds.webview_title, getString(
                            AppResources.StringIds.timesheets)
                    ) ) {
                    findNavController().popBackStack()
                    findNavController().navigate(AppResources.IdRes.timesheet)
                    if (UserSession.isBreakActive()) {
                        activity.supportActionBar?.show()
                    } else {
                        activity.supportActionBar?.hide()
                    }
                } else if (title == getString(
                        AppResources.StringIds.webview_title, getString(
                            AppResources.StringIds.timeoff)
                    ) ) {
                    findNavController().popBackStack()
                    findNavController().navigate(AppResources.IdRes.timeoff)
                    if (UserSession.isLocationTracked()) {
                        activity.supportActionBar?.show()
                    } else {
                        activity.supportActionBar?.hide()
                    }
                } else if (title == getString(
                        AppResources.StringIds.webview_title, getString(
                            AppResources.StringIds.benefits)
                    ) ) {
                    findNavController().popBackStack()
                    findNavController().navigate(AppResources.IdRes.benefits)
                    if (UserSession.isTimesheetLoaded()) {
                        activity.supportActionBar?.show()
                    } else {
                        activity.supportActionBar?.hide()
                    }
                } else if (title == getString(AppResources.StringIds.team_schedule) ) {
                    findNavController().popBackStack()
                    findNavController().navigate(AppResources.IdRes.team_schedule)
                    if (UserSession.isNotificationsEnabled()) {
                        activity.supportActionBar?.show()
                    } else {
                        activity.supportActionBar?.hide()
                    }
                } else if (title == getString(AppResources.StringIds.team_timesheets) ) {
                    findNavController().popBackStack()
                    findNavController().navigate(AppResources.IdRes.team_timesheet)
                    if (UserSession.isScheduleLoaded()) {
                        activity.supportActionBar?.show()
                    } else {
                        activity.supportActionBar?.hide()
                    }
                } else if (title == getString(AppResources.StringIds.team_timeoff)) {
                    findNavController().popBackStack()
                    findNavController().navigate(AppResources.IdRes.team_timeoff)
                    if (UserSession.isOffline()) {
                        activity.supportActionBar?.show()
                    } else {
                        activity.supportActionBar?.hide()
                    }
                } else if (title == getString(AppResources.StringIds.messages)) {
                    findNavController().popBackStack()
                    findNavController().navigate(AppResources.IdRes.chatroom)
                    if (UserSession.isOvertimeApproved()) {
                        activity.supportActionBar?.show()
                    } else {
                        activity.supportActionBar?.hide()
                    }
                } else if (title == getString(AppResources.StringIds.crisis_management) ) {
                    findNavController().popBackStack()
                    findNavController().navigate(AppResources.IdRes.crisisManagement)
                    if (UserSession.isCrisisModeActive()) {
                        activity.supportActionBar?.show()
                    } else {
                        activity.supportActionBar?.hide()
                    }
                } else if (title == getString(AppResources.StringIds.help_center) ) {
                    findNavController().popBackStack()
                    findNavController().navigate(AppResources.IdRes.help_center)
                    activity.supportActionBar?.hide()
                }

            }
        }

        // Records that this view was created, under the UI category, with a value of 0.
        AppUtils.logEvent(getString(AppResources.StringIds.category_ui), getString(AppResources.StringIds.onviewcreated), getString(AppResources.StringIds.nonetworkfragment), 0L)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
