/*
 * Drives the punch screen that offers clock-in, transfer, break and clock-out cards, building on
 * PunchFragment's inherited fields and update hooks. initViews binds those fields, setupListeners
 * fills the action slots according to whether jobs and breaks are captured, and updateLayouts
 * swaps the options for a schedule notice when the schedule restricts punching and no shift is
 * current. An exceeded-time notice shows while AppUtils reports the max time exceeded, until it is
 * tapped. The dismissal flag lives in the companion, so every instance shares it until
 * updateStatusView clears it. All view lookups go through a per-fragment cache that onDestroyView
 * empties.
 */
package com.norvinia.time_and_attendance.fragment.clockout

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.norvinia.time_and_attendance.R
import com.norvinia.time_and_attendance.application.MyApplication
import com.norvinia.time_and_attendance.data.employee.GhModelEmployee
import com.norvinia.time_and_attendance.util.AppUtils
import com.norvinia.time_and_attendance.views.PunchActionView
import com.norvinia.time_attendance.util.setOnSafeClickListener
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.HashMap

class ClockOutFragment : PunchFragment() {
    
    companion object {
        /**
         * Kept in the companion, so one flag serves every ClockOutFragment instance and survives
         * view recreation; it is set by a tap on the notice or by dismissExceededTime, and cleared
         * only in updateStatusView.
         */
        private var exceededTimeDismissed = false
        
        /**
         * Marks the exceeded time notice as dismissed.
         */
        fun dismissExceededTime() {
            // Only the flag changes here; a notice already on screen stays until the next
            // updateLayouts call re-evaluates its visibility.
            exceededTimeDismissed = true
        }
    }
    
    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment host adds the returned view to container
        // itself.
        return inflater.inflate(R.layout.fragment_clock_out, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        
        AppUtils.logEvent(
                getString(R.string.category_ui),
                getString(R.string.oncreateview),
                getString(R.string.clockoutfragment),
                0L
        )
    }

    override fun initViews(view: View) {
        // optionsLayout and optionsDivider both point at the default options row, and
        // optionsBottom and optionsContainer both point at the more-options row; statusView is
        // left null for this screen.
        optionsLayout = findViewById(R.id.defaultOptions_work_layout)
        statusView = null
        scrollView = findViewById(R.id.scrollView)
        // The cast throws if options_layout is missing or is not a ConstraintLayout, so initViews
        // must run after the view exists.
        constraintRoot = findViewById<View>(R.id.options_layout) as ConstraintLayout
        optionsDivider = findViewById(R.id.defaultOptions_work_layout)
        optionsBottom = findViewById(R.id.moreOptions_work_layout)
        optionsContainer = findViewById(R.id.moreOptions_work_layout)
        showOptionsButton = findViewById(R.id.show_more_options_button_in_work)
        offlineNotice = findViewById(R.id.punch_offline_layout)
        syncNotice = findViewById(R.id.punch_sync_layout)
        noLocationView = findViewById(R.id.location_unavailable_layout)
        mapPlaceholder = findViewById(R.id.schedule_notification_layout)
    }

    /**
     * Slots are filled in a fixed pattern: default slot 1 always becomes the clock_in card and
     * mainMiddleAction, default slots 2 and 3 are always hidden, and the more-options slots take
     * transfer, break and clock_out in that order, skipping disabled features and hiding leftover
     * slots. For example, with breaks but no jobs, more slot 1 is break, slot 2 is clock_out and
     * slot 3 is hidden.
     */
    override fun setupListeners() {
        // Main buttons - set up based on available options
        if (GhModelEmployee.doCaptureJob()) {
            if (GhModelEmployee.doCaptureBreak()) {
                // Jobs and breaks: Transfer, Break, Clock Out under more options
                findViewById<PunchActionView>(R.id.default_option_1_work)!!.setViewStyle("clock_in")
                // Each !! throws if that slot is missing from the layout, so all six slots must
                // exist in fragment_clock_out.
                findViewById<PunchActionView>(R.id.default_option_2_work)!!.visibility = View.GONE
                findViewById<PunchActionView>(R.id.default_option_3_work)!!.visibility = View.GONE
                findViewById<PunchActionView>(R.id.more_option_1_work)!!.setViewStyle("transfer")
                findViewById<PunchActionView>(R.id.more_option_2_work)!!.setViewStyle("break")
                findViewById<PunchActionView>(R.id.more_option_3_work)!!.setViewStyle("clock_out")
                jobAction = findViewById(R.id.more_option_1_work)
                breakAction = findViewById(R.id.more_option_2_work)
                mainMiddleAction = findViewById(R.id.default_option_1_work)
            } else {
                // Jobs only: Transfer, Clock Out under more options
                findViewById<PunchActionView>(R.id.default_option_1_work)!!.setViewStyle("clock_in")
                findViewById<PunchActionView>(R.id.default_option_2_work)!!.visibility = View.GONE
                findViewById<PunchActionView>(R.id.default_option_3_work)!!.visibility = View.GONE
                findViewById<PunchActionView>(R.id.more_option_1_work)!!.setViewStyle("transfer")
                findViewById<PunchActionView>(R.id.more_option_2_work)!!.setViewStyle("clock_out")
                findViewById<PunchActionView>(R.id.more_option_3_work)!!.visibility = View.GONE
                jobAction = findViewById(R.id.more_option_1_work)
                mainMiddleAction = findViewById(R.id.default_option_1_work)
            }
        } else {
            if (GhModelEmployee.doCaptureBreak()) {
                // Breaks only: Break, Clock Out under more options
                findViewById<PunchActionView>(R.id.default_option_1_work)!!.setViewStyle("clock_in")
                findViewById<PunchActionView>(R.id.default_option_2_work)!!.visibility = View.GONE
                findViewById<PunchActionView>(R.id.default_option_3_work)!!.visibility = View.GONE
                findViewById<PunchActionView>(R.id.more_option_1_work)!!.setViewStyle("break")
                findViewById<PunchActionView>(R.id.more_option_2_work)!!.setViewStyle("clock_out")
                findViewById<PunchActionView>(R.id.more_option_3_work)!!.visibility = View.GONE
                // jobAction and breakAction are assigned only in branches where that feature is
                // captured; otherwise they keep whatever value they already had.
                breakAction = findViewById(R.id.more_option_1_work)
                mainMiddleAction = findViewById(R.id.default_option_1_work)
            } else {
                // None: Clock Out only under more options
                findViewById<PunchActionView>(R.id.default_option_1_work)!!.setViewStyle("clock_in")
                findViewById<PunchActionView>(R.id.default_option_2_work)!!.visibility = View.GONE
                findViewById<PunchActionView>(R.id.default_option_3_work)!!.visibility = View.GONE
                findViewById<PunchActionView>(R.id.more_option_1_work)!!.setViewStyle("clock_out")
                findViewById<PunchActionView>(R.id.more_option_2_work)!!.visibility = View.GONE
                findViewById<PunchActionView>(R.id.more_option_3_work)!!.visibility = View.GONE
                mainMiddleAction = findViewById(R.id.default_option_1_work)
            }
        }
        // The clock-in card here is the main one: it shows the job picked for clock_in
        clockInAction = mainMiddleAction
    }

    override fun updateLayouts() {
        super.updateLayouts()

        // Update the schedule notification
        if (findViewById<View>(R.id.options_layout) != null &&
                findViewById<ConstraintLayout>(R.id.schedule_notification_layout) != null
        ) {
            // The notice replaces the options only when punching is schedule-restricted and no
            // shift is current; in every other case the options come back and the shift start
            // timer is stopped.
            if (GhModelEmployee.isScheduledRestricted() && !GhModelEmployee.isScheduledNow()) {
                updateScheduleVisibility(true)

                // A next shift more than 24 hours away gets generic not-scheduled text with no
                // times; a nearer one shows both the shift start and the earliest allowed
                // clock-in.
                if (GhModelEmployee.isScheduledAfter24Hours()) {
                    findViewById<TextView>(R.id.schedule_notification_title)!!.text =
                            getString(R.string.not_scheduled_to_work)
                    findViewById<TextView>(R.id.schedule_notification_message)!!.text =
                            getString(R.string.contact_manager_or_supervisor)
                    findViewById<TextView>(R.id.schedule_notification_extended_message)!!.visibility =
                            View.GONE
                } else {
                    findViewById<TextView>(R.id.schedule_notification_title)!!.text =
                            getString(R.string.early_for_next_shift)
                    findViewById<TextView>(R.id.schedule_notification_message)!!.text =
                            getString(R.string.shift_does_not_start_until) +
                                    "\n" +
                                    formatTime(GhModelEmployee.getNearestShiftStartTime())
                    findViewById<TextView>(R.id.schedule_notification_extended_message)!!.text =
                            getString(R.string.can_not_clock_in_before) +
                                    "\n" +
                                    formatTime(GhModelEmployee.getNearestShiftClockInStartTime())
                    findViewById<TextView>(R.id.schedule_notification_extended_message)!!.visibility =
                            View.VISIBLE

                    // This check runs after updateScheduleVisibility(true) above has called
                    // stopShiftStartTimer, so it sees the timer state after that stop.
                    if (!MyApplication.instance.punchTimerManager.isShiftStartTimerRunning()) {
                        // Start shift start timer if it is not running yet
                        MyApplication.instance.punchTimerManager.startShiftStartTimer()
                    }
                }
            } else {
                updateScheduleVisibility(false)
            }
        }

        // Show/hide exceeded time notice based on current state
        findViewById<ConstraintLayout>(R.id.exceeded_time_layout)?.setVisibility(
                if (AppUtils.isMaxTimeExceeded() && !exceededTimeDismissed) View.VISIBLE 
                else View.GONE
        )

        // The listener is set again on every updateLayouts call; a tap hides the notice and sets
        // the shared flag, so later updateLayouts calls keep it hidden even while the max time
        // stays exceeded.
        findViewById<ConstraintLayout>(R.id.exceeded_time_layout)?.setOnSafeClickListener {
            findViewById<ConstraintLayout>(R.id.exceeded_time_layout)!!.visibility = View.GONE
            exceededTimeDismissed = true
        }
    }

    /**
     * The shared dismissal is cleared first, so the !exceededTimeDismissed test below is always
     * true and the notice shows whenever AppUtils.isMaxTimeExceeded() is true, even if it was
     * dismissed before.
     */
    override fun updateStatusView() {
        // Reset the dismissed state
        exceededTimeDismissed = false

        // Show the exceeded time notice if applicable
        findViewById<ConstraintLayout>(R.id.exceeded_time_layout)?.setVisibility(
                if (AppUtils.isMaxTimeExceeded() && !exceededTimeDismissed) View.VISIBLE 
                else View.GONE
        )
    }

    /**
     * show = true hides the options row and, when location is captured, the map, and shows the
     * schedule notice; false does the reverse. The shift start timer is stopped in either case, so
     * a caller that needs it must start it afterwards, as updateLayouts does.
     */
    private fun updateScheduleVisibility(show: Boolean) {
        // Handle map visibility
        if (GhModelEmployee.doCaptureLocation()) {
            punchMap?.visibility = if (show) View.GONE else View.VISIBLE
            punchMap?.mapView?.visibility = if (show) View.GONE else View.VISIBLE
        }

        // Handle options visibility
        findViewById<View>(R.id.options_layout)!!.setVisibility(
                if (show) View.GONE else View.VISIBLE
        )

        // Handle notification visibility
        findViewById<ConstraintLayout>(R.id.schedule_notification_layout)!!.visibility =
                if (show) View.VISIBLE else View.GONE

        // Stop shift start timer
        MyApplication.instance.punchTimerManager.stopShiftStartTimer()
    }

    private fun formatTime(timeMillis: Long): String {
        val calendar = Calendar.getInstance()
        calendar.timeInMillis = timeMillis
        // The localized on_text is wrapped in single quotes so SimpleDateFormat prints it
        // literally, giving output shaped like "9:05 PM on" followed by weekday, month and day;
        // the pattern uses the default locale and time zone.
        val format = SimpleDateFormat("h:mm a '${getString(R.string.on_text)}' EEE, MMM d.")
        return format.format(calendar.time)
    }

    /**
     * Finds views by ID within this fragment's view hierarchy and caches them.
     */
    private val viewCache = HashMap<Int, View>()
    /**
     * Each id is looked up in the fragment's root view once and then served from viewCache. A
     * missing root view or an unknown id returns null without being cached, so a later call
     * retries. A cached view whose type does not match T also yields null through the safe cast.
     */
    fun <T : View> findViewById(id: Int): T? {
        if (!viewCache.containsKey(id)) {
            // The elvis return leaves before the assignment, so null is never stored in the cache.
            viewCache[id] = view?.findViewById(id) ?: return null
        }
        return viewCache[id] as? T
    }

    fun clearViewCache() {
        viewCache.clear()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The cache is emptied when the view hierarchy is torn down, so a recreated view is never
        // served views from the old hierarchy.
        clearViewCache()
    }
}
