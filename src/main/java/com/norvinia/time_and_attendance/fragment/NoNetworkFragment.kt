/*
 * Shows a full-screen offline screen whose retry button returns the user to the screen that lost
 * its connection. When the retry is tapped and the device is connected, the text currently shown
 * in the activity's toolbar title is the only input used to choose the destination. The code
 * compares it against string resources in order, pops the current back-stack entry, navigates to
 * the matching destination, and then shows or hides the action bar according to that destination's
 * rule. A UI event is logged each time the view is created.
 */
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
import com.norvinia.time_and_attendance.R
import com.norvinia.time_and_attendance.data.employee.GhModelEmployee
import com.norvinia.time_and_attendance.data.session.UserSession
import com.norvinia.time_and_attendance.network.NetworkUtils
import com.norvinia.time_and_attendance.util.AppUtils
import com.norvinia.time_attendance.timer.PunchTimerManager
import com.norvinia.time_attendance.util.setOnSafeClickListener

class NoNetworkFragment : Fragment() {

    /**
     * Inflates with attachToRoot false, because the fragment manager attaches the returned view to
     * the container itself.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_no_network, container, false)
    }
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The unchecked cast throws if the fragment is hosted by an activity that is not an
        // AppCompatActivity. The value is captured here and reused later inside the click
        // listener.
        val activity = this.activity as AppCompatActivity
        // Hides the action bar on entry so the offline layout has no bar, whatever the previous
        // screen showed.
        activity.supportActionBar?.hide()

        val retryButton: Button = requireView().findViewById(R.id.retry_button)
        retryButton.setOnSafeClickListener {
            // If there is still no connection, the tap does nothing and the user stays on this
            // screen until a later tap succeeds.
            if (NetworkUtils.isConnected()!!) {

                // The toolbar still shows the title of the screen that lost the connection
                val titleView = this@NoNetworkFragment.activity?.findViewById<Toolbar>(R.id.toolbar)
                    ?.findViewById<TextView>(R.id.toolbar_title)
                // If the toolbar or its title view cannot be found, the title is null and no
                // branch below matches, so a connected retry leaves the user here.
                val title = titleView?.text

                // Every branch follows the same order: pop the current entry first, then navigate,
                // so the new destination is pushed onto the stack without this screen beneath it.
                // Titles must match the resource text exactly, and web screens are matched against
                // webview_title formatted with the screen name.
                if (title == getString(R.string.clockInOut)) {
                    findNavController().popBackStack()
                    findNavController().navigate(R.id.clockinout)
                    // A null status also differs from "clock_out", so the status timer starts
                    // whenever the last punch is anything other than a recorded clock-out.
                    if (GhModelEmployee.last_punch_status != "clock_out") {
                        PunchTimerManager.startStatusTimer()
                    }
                    // The clock in/out destination always hides the bar, regardless of session
                    // state.
                    activity.supportActionBar?.hide()
                } else if (title == getString(
                        R.string.webview_title, getString(
                            R.string.dashboard)
                    )) {
                    findNavController().popBackStack()
                    findNavController().navigate(R.id.dashboard)
                    // From here on, each web or team destination reads a different UserSession
                    // flag to decide the bar's visibility. For example, returning to the dashboard
                    // shows the bar only while clockedIn is true.
                    if (UserSession.clockedIn) {
                        activity.supportActionBar?.show()
                    } else {
                        activity.supportActionBar?.hide()
                    }
                } else if (title == getString(
                        R.string.webview_title, getString(
                            R.string.schedule)
                    )) {
                    findNavController().popBackStack()
                    findNavController().navigate(R.id.schedule)
                    if (UserSession.pendingSync) {
                        activity.supportActionBar?.show()
                    } else {
                        activity.supportActionBar?.hide()
                    }
                } else if (title == getString(
                        R.string.webview_title, getString(
                            R.string.timesheets)
                    ) ) {
                    findNavController().popBackStack()
                    findNavController().navigate(R.id.timesheet)
                    if (UserSession.breakActive) {
                        activity.supportActionBar?.show()
                    } else {
                        activity.supportActionBar?.hide()
                    }
                } else if (title == getString(
                        R.string.webview_title, getString(
                            R.string.timeoff)
                    ) ) {
                    findNavController().popBackStack()
                    findNavController().navigate(R.id.timeoff)
                    if (UserSession.locationTracked) {
                        activity.supportActionBar?.show()
                    } else {
                        activity.supportActionBar?.hide()
                    }
                } else if (title == getString(
                        R.string.webview_title, getString(
                            R.string.benefits)
                    ) ) {
                    findNavController().popBackStack()
                    findNavController().navigate(R.id.benefits)
                    if (UserSession.timesheetLoaded) {
                        activity.supportActionBar?.show()
                    } else {
                        activity.supportActionBar?.hide()
                    }
                } else if (title == getString(R.string.team_schedule) ) {
                    findNavController().popBackStack()
                    findNavController().navigate(R.id.team_schedule)
                    if (UserSession.notificationsEnabled) {
                        activity.supportActionBar?.show()
                    } else {
                        activity.supportActionBar?.hide()
                    }
                } else if (title == getString(R.string.team_timesheets) ) {
                    findNavController().popBackStack()
                    findNavController().navigate(R.id.team_timesheet)
                    if (UserSession.scheduleLoaded) {
                        activity.supportActionBar?.show()
                    } else {
                        activity.supportActionBar?.hide()
                    }
                } else if (title == getString(R.string.team_timeoff)) {
                    findNavController().popBackStack()
                    findNavController().navigate(R.id.team_timeoff)
                    if (UserSession.offline) {
                        activity.supportActionBar?.show()
                    } else {
                        activity.supportActionBar?.hide()
                    }
                } else if (title == getString(R.string.messages)) {
                    findNavController().popBackStack()
                    findNavController().navigate(R.id.chatroom)
                    if (UserSession.overtimeApproved) {
                        activity.supportActionBar?.show()
                    } else {
                        activity.supportActionBar?.hide()
                    }
                } else if (title == getString(R.string.crisis_management) ) {
                    findNavController().popBackStack()
                    findNavController().navigate(R.id.crisisManagement)
                    if (UserSession.crisisModeActive) {
                        activity.supportActionBar?.show()
                    } else {
                        activity.supportActionBar?.hide()
                    }
                } else if (title == getString(R.string.help_center) ) {
                    findNavController().popBackStack()
                    // The help center always hides the bar and reads no session flag. Any title
                    // not listed above falls through with no navigation.
                    findNavController().navigate(R.id.help_center)
                    activity.supportActionBar?.hide()
                }

            }
        }

        // Logging runs after the listener is registered, on every view creation, including
        // recreation after a configuration change, and passes 0L as the numeric value.
        AppUtils.logEvent(getString(R.string.category_ui), getString(R.string.onviewcreated), getString(R.string.nonetworkfragment), 0L)
    }

    /**
     * Only delegates to the superclass. Nothing is released here, and the click listener goes away
     * together with the view.
     */
    override fun onDestroyView() {
        super.onDestroyView()
    }

}
