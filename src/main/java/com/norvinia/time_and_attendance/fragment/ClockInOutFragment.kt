/*
 * Shows one of three child views (break, clock-out or work) chosen from the employee's last punch
 * status in the shared GhModelEmployee model. onResume hides the support action bar, sets the
 * toolbar title, then calls showFragmentForPunchStatus. That method picks the child, resets the
 * punch status of the other children, logs a UI event, and either refreshes the child if it is
 * already attached or puts it into the container. isFirstShow makes only the first pass call
 * onFirstShow on the chosen child. The dashboard button writes to an activity-scoped
 * LocationViewModel so the host can navigate.
 */
package com.norvinia.time_and_attendance.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import com.norvinia.time_and_attendance.R
import com.norvinia.time_and_attendance.data.employee.GhModelEmployee
import com.norvinia.time_and_attendance.data.session.UserSession
import com.norvinia.time_and_attendance.fragment.punch.BaseViewFragment
import com.norvinia.time_and_attendance.fragment.punch.BreakViewFragment
import com.norvinia.time_and_attendance.fragment.clockout.ClockOutFragment
import com.norvinia.time_and_attendance.fragment.clockout.WorkViewFragment
import com.norvinia.time_and_attendance.util.AppUtils
import com.norvinia.time_and_attendance.views.GhPunchNotificationDialog
import com.norvinia.time_attendance.util.setOnSafeClickListener
import com.norvinia.time_attendance.viewmodels.LocationViewModel

class ClockInOutFragment : BaseDialogFragment() {

    /**
     * Child fragments are created on first use and then reused, so the same instance stays in the
     * container and later passes refresh it instead of replacing it.
     */
    val clockOutFragment: ClockOutFragment by lazy {
        ClockOutFragment()
    }
    val breakViewFragment: BreakViewFragment by lazy {
        BreakViewFragment()
    }
    val workViewFragment: WorkViewFragment by lazy {
        WorkViewFragment()
    }
    val punchNotificationDialog: GhPunchNotificationDialog by lazy {
        GhPunchNotificationDialog()
    }
    /**
     * Stays true until the end of the first showFragmentForPunchStatus call, so onFirstShow runs
     * only for the child chosen on that first pass.
     */
    var isFirstShow = true

    private var viewModel: LocationViewModel? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Scoped to the host activity, so navigationState is shared with other fragments of the same
        // activity.
        viewModel = ViewModelProviders.of(activity!!).get(LocationViewModel::class.java)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_clockinout, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)

        setActionBarVisible(true)

        val dashboardButton = requireView().findViewById<Button>(R.id.dashboard_button)
        // Shown only when the session allows both dashboard viewing and punching; otherwise the
        // button is set to gone.
        dashboardButton?.isVisible = UserSession.ableToViewDashboard && UserSession.ableToDoPunch

        requireView().findViewById<Button>(R.id.dashboard_button)?.setOnSafeClickListener {
            // The dashboard button asks for state 0, the dashboard.
            viewModel?.navigationState?.value = 0
        }
    }

    override fun onResume() {
        super.onResume()
        // The host must be an AppCompatActivity, or this cast throws.
        val act = activity as AppCompatActivity
        act.supportActionBar?.hide()
        val toolbar = activity?.findViewById<View>(R.id.toolbar) as Toolbar?
        if (toolbar != null) {
            val title = toolbar.findViewById<View>(R.id.toolbar_title) as TextView?
            title?.text = getString(R.string.clockInOut)
        }
        // Runs again on every resume, so the child matches a punch status that may have changed
        // while the fragment was paused.
        showFragmentForPunchStatus()
    }

    override fun onPause() {
        super.onPause()
    }

    /**
     * Updates only the child that matches the current status: clock_out updates the clock-out
     * view; clock_in, transfer and resume_work update the work view; break and any other status
     * update nothing here.
     */
    fun refreshStatusViews() {
        if (GhModelEmployee.last_punch_status == "clock_out")
            clockOutFragment.updateStatusView()
        if (GhModelEmployee.last_punch_status == "clock_in" || GhModelEmployee.last_punch_status == "transfer"
            || GhModelEmployee.last_punch_status == "resume_work"
        ) {
            if (workViewFragment != null)
                workViewFragment.updateStatusView()
        }
    }

    fun showFragmentForPunchStatus() {
        // Opened before the choice is made; it gets a replace only when the target is not attached
        // yet, otherwise it commits empty.
        val transaction = childFragmentManager.beginTransaction()

        var targetFragment :Fragment

        // Any status other than a break or a clock-out shows the work view
        when (GhModelEmployee.last_punch_status) {
            "break" -> {
                // On a break only the work view's status is reset; the clock-out view is left as
                // it is.
                targetFragment = breakViewFragment
                if (isFirstShow)
                    breakViewFragment.onFirstShow()
                workViewFragment.resetPunchStatus()

                var category = getString(R.string.category_ui)
                var action = getString(R.string.determineviewtoshow) + " " + getString(R.string.type_break)
                var label = getString(R.string.breakviewfragment)
                AppUtils.logEvent(category, action,label,
                    0
                )
            }
            "clock_out" -> {
                // Clock-out resets both of the other children.
                targetFragment = clockOutFragment
                if (isFirstShow)
                    clockOutFragment.onFirstShow()
                breakViewFragment.resetPunchStatus()
                workViewFragment.resetPunchStatus()
                var category = getString(R.string.category_ui)
                var action = getString(R.string.determineviewtoshow) + " " + getString(R.string.type_clockout)
               var label = getString(R.string.clockoutfragment)
                AppUtils.logEvent(category, action,label,
                    0
                )
            }
            else -> {
                // Statuses such as clock_in, transfer, resume_work or any unknown value all land
                // here; only the break view is reset.
                targetFragment = workViewFragment
                if (isFirstShow)
                    workViewFragment.onFirstShow()
                breakViewFragment.resetPunchStatus()
                var category = getString(R.string.category_ui)
                var action = getString(R.string.determineviewtoshow) + " " + getString(R.string.type_work)
                var label = getString(R.string.workviewfragment)
                AppUtils.logEvent(category, action,label,
                    0
                )
            }
        }

        // An attached target is refreshed in place through BaseViewFragment, so each of the three
        // children must extend it; a new target replaces whatever clockinout_view holds.
        if (targetFragment.isAdded)
            (targetFragment as BaseViewFragment).refresh()
        else
            transaction.replace(R.id.clockinout_view, targetFragment)

        // commitNow applies the replace at once, so the child reports isAdded on the next call and
        // is refreshed instead of replaced.
        transaction.commitNow()
        isFirstShow = false
    }

    override fun onDestroyView() {
        super.onDestroyView()

    }
}
