/*
 * Shows the clocked-in screen's punch options, status line and continuous-tracking banner, filling
 * in fields and hooks inherited from PunchFragment. initViews binds the shared layout fields, and
 * setupListeners picks the visible punch buttons from the employee's job and break capture
 * settings. It also sets the status text and clocked-in colors. A companion flag shared by all
 * instances decides whether updateLayouts shows the banner. Dismissing the banner sets that flag,
 * and onFirstShow clears it.
 */
package com.norvinia.time_and_attendance.fragment.clockout

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import com.norvinia.time_and_attendance.R
import com.norvinia.time_and_attendance.application.MyApplication
import com.norvinia.time_and_attendance.data.employee.GhModelEmployee
import com.norvinia.time_and_attendance.util.AppUtils
import com.norvinia.time_and_attendance.views.PunchActionView
import com.norvinia.time_attendance.util.setOnSafeClickListener

class WorkViewFragment : PunchFragment() {


    companion object {
        /**
         * Shared by every instance through the companion object, so once the banner is dismissed
         * it stays hidden for later fragments until clearContinuousTrackingDismissed resets it.
         */
        private var continuousTrackingDismissed = false
        /**
         * Called from the banner's click listener in updateLayouts. While the flag is set, every
         * later updateLayouts hides the banner, in any instance.
         */
        fun markContinuousTrackingDismissed() {
            continuousTrackingDismissed = true
        }

        /**
         * Called from onFirstShow, so the next updateLayouts shows the banner again if continuous
         * tracking is on.
         */
        fun clearContinuousTrackingDismissed() {
            continuousTrackingDismissed = false
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_work_view, container, false)
    }





    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Logs a UI event for this screen being created, with 0 as the event value.
        AppUtils.logEvent(
            getString(R.string.category_ui),
            getString(R.string.onviewcreated),
            getString(R.string.workviewfragment),
            0L
        )

    }
    override fun initViews(view: View) {
        optionsLayout = requireView().findViewById(R.id.defaultOptions_work_layout)
        statusView = requireView().findViewById(R.id.punch_status_view)
        scrollView = requireView().findViewById(R.id.scrollView)
        // The cast throws ClassCastException if the options_layout view is not a ConstraintLayout.
        constraintRoot = requireView().findViewById<View>(R.id.options_layout) as ConstraintLayout
        optionsDivider = requireView().findViewById(R.id.defaultOptions_work_layout)
        optionsBottom = requireView().findViewById(R.id.moreOptions_work_layout)
        optionsContainer = requireView().findViewById(R.id.moreOptions_work_layout)
        showOptionsButton = requireView().findViewById(R.id.show_more_options_button_in_work)
        customFieldsButton = requireView().findViewById(R.id.punch_status_arrow)
        offlineNotice = requireView().findViewById(R.id.punch_offline_layout)
        syncNotice = requireView().findViewById(R.id.punch_sync_layout)
        noLocationView = requireView().findViewById(R.id.location_unavailable_layout)
        // This screen looks up no map placeholder, so mapPlaceholder is set to null.
        mapPlaceholder = null
    }

    override fun setupListeners() {
        // The two capture settings choose one of four button layouts. More option 1 is always
        // clock in and always becomes clockInAction. Unused default and more slots are set to
        // GONE.
        if (GhModelEmployee.doCaptureJob()) {
            if (GhModelEmployee.doCaptureBreak()){
                // transfer, break, clock out, clock in
                requireView().findViewById<PunchActionView>(R.id.default_option_1_work)
                    .setViewStyle("transfer")
                requireView().findViewById<PunchActionView>(R.id.default_option_2_work)
                    .setViewStyle("break")
                requireView().findViewById<PunchActionView>(R.id.default_option_3_work)
                    .setViewStyle("clock_out")
                requireView().findViewById<PunchActionView>(R.id.more_option_1_work)
                    .setViewStyle("clock_in")
                requireView().findViewById<PunchActionView>(R.id.more_option_2_work).visibility = View.GONE
                requireView().findViewById<PunchActionView>(R.id.more_option_3_work).visibility = View.GONE
                // Only the buttons in use get bound to action fields here. In this branch that is
                // transfer as jobAction, break as breakAction and clock in as clockInAction.
                jobAction = requireView().findViewById(R.id.default_option_1_work)
                breakAction = requireView().findViewById(R.id.default_option_2_work)
                clockInAction = requireView().findViewById(R.id.more_option_1_work)
            } else {
                // transfer, clock out, clock in
                requireView().findViewById<PunchActionView>(R.id.default_option_1_work)
                    .setViewStyle("transfer")
                requireView().findViewById<PunchActionView>(R.id.default_option_2_work)
                    .setViewStyle("clock_out")
                // With break capture off, the third default slot has no action, so it is removed
                // from the layout.
                requireView().findViewById<PunchActionView>(R.id.default_option_3_work).visibility = View.GONE
                requireView().findViewById<PunchActionView>(R.id.more_option_1_work)
                    .setViewStyle("clock_in")
                requireView().findViewById<PunchActionView>(R.id.more_option_2_work).visibility = View.GONE
                requireView().findViewById<PunchActionView>(R.id.more_option_3_work).visibility = View.GONE
                // breakAction is not assigned in this branch because no break button is shown.
                jobAction = requireView().findViewById(R.id.default_option_1_work)
                clockInAction = requireView().findViewById(R.id.more_option_1_work)
            }
        } else {
            // Example: job capture off and break capture on gives break and clock out in the
            // default slots, with clock in as the only more option.
            if (GhModelEmployee.doCaptureBreak()) {
                // break, clock out, clock in
                requireView().findViewById<PunchActionView>(R.id.default_option_1_work)
                    .setViewStyle("break")
                requireView().findViewById<PunchActionView>(R.id.default_option_2_work)
                    .setViewStyle("clock_out")
                requireView().findViewById<PunchActionView>(R.id.default_option_3_work).visibility = View.GONE
                requireView().findViewById<PunchActionView>(R.id.more_option_1_work)
                    .setViewStyle("clock_in")
                requireView().findViewById<PunchActionView>(R.id.more_option_2_work).visibility = View.GONE
                requireView().findViewById<PunchActionView>(R.id.more_option_3_work).visibility = View.GONE
                // Break moves up to the first default slot here because there is no transfer
                // button.
                breakAction = requireView().findViewById(R.id.default_option_1_work)
                clockInAction = requireView().findViewById(R.id.more_option_1_work)
            } else {
                // clock out, clock in
                requireView().findViewById<PunchActionView>(R.id.default_option_1_work)
                    .setViewStyle("clock_out")
                // With neither capture on, clock out is the only default option. Default slots 2
                // and 3 are hidden.
                requireView().findViewById<PunchActionView>(R.id.default_option_2_work).visibility = View.GONE
                requireView().findViewById<PunchActionView>(R.id.default_option_3_work).visibility = View.GONE
                requireView().findViewById<PunchActionView>(R.id.more_option_1_work)
                    .setViewStyle("clock_in")
                requireView().findViewById<PunchActionView>(R.id.more_option_2_work).visibility = View.GONE
                requireView().findViewById<PunchActionView>(R.id.more_option_3_work).visibility = View.GONE
                // Only clockInAction is bound here. Clock out has no action field assigned in this
                // method in any branch.
                clockInAction = requireView().findViewById(R.id.more_option_1_work)
            }

        }

        val statusColor = requireView().findViewById<TextView>(R.id.statusColor)
        // The status color strip always uses the clocked-in color, whatever the capture settings.
        statusColor.setBackgroundColor(ContextCompat.getColor(context!!, R.color.COLOR_CLOCKEDIN))

        // The status text names the last job only when job capture is on. An empty job path falls
        // back to the generic clocked-in text.
        statusType = if (GhModelEmployee.doCaptureJob()) {
            if (GhModelEmployee.getLastJobPath()?.isEmpty() == true) {
                MyApplication.instance.getString(R.string.currently_clocked_in_text)
            } else {
                // Builds the job_text string, then ": ", then the path. For example, a path
                // "Site/Crew" gives the job label followed by ": Site/Crew".
                MyApplication.instance.getString(R.string.job_text) + ": " + GhModelEmployee.getLastJobPath()
            }
        } else {
            MyApplication.instance.getString(R.string.currently_clocked_in_text)
        }

        // Holds a color resource id, not a resolved color value, unlike the getColor result used
        // above.
        statusBorderColor = R.color.COLOR_CLOCKEDIN
    }

    /**
     * After a punch the continuous tracking banner may show again.
     */
    override fun onFirstShow() {
        super.onFirstShow()
        clearContinuousTrackingDismissed()
    }

    override fun updateLayouts() {
        // The base layout update runs first, then this screen's banner visibility is applied on
        // top of it.
        super.updateLayouts()
            // The banner shows only when continuous tracking is on and nobody has dismissed it
            // since the last onFirstShow. Example: tracking on and flag false gives VISIBLE, and
            // tracking on and flag true gives GONE.
            requireView().findViewById<ConstraintLayout>(R.id.continuous_tracking_layout).visibility =
                    if (GhModelEmployee.isContinuousTracking() && !continuousTrackingDismissed) View.VISIBLE else View.GONE
            // A new listener is set on each updateLayouts call and replaces the previous one. It
            // hides the banner at once and sets the shared flag, so later updateLayouts calls keep
            // it hidden.
            requireView().findViewById<ConstraintLayout>(R.id.continuous_tracking_layout)
                ?.setOnSafeClickListener {
                    requireView().findViewById<ConstraintLayout>(R.id.continuous_tracking_layout)
                        ?.let { it.isVisible = false }
                    markContinuousTrackingDismissed()
                }
    }

}
