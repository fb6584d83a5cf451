/*
 * Shows the on-break punch screen: it binds the shared punch views, restyles the action buttons
 * for a break, and switches between an enforced-break notice and the normal options and map. It
 * listens to the EventBus from onCreate to onDestroy, so its subscription outlives any single
 * view. A BreakTimeUpError event re-runs updateLayouts on the UI thread, which then shows the
 * options again.
 */
package com.norvinia.time_and_attendance.fragment.clockout

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer
import com.norvinia.time_and_attendance.R
import com.norvinia.time_and_attendance.application.MyApplication
import com.norvinia.time_and_attendance.data.employee.GhModelEmployee
import com.norvinia.time_and_attendance.events.EventBus
import com.norvinia.time_and_attendance.events.errors.BreakTimeUpError
import com.norvinia.time_and_attendance.network.NetworkUtils
import com.norvinia.time_and_attendance.punchlocation.PunchLocationManager
import com.norvinia.time_and_attendance.util.AppUtils
import com.norvinia.time_and_attendance.views.PunchActionView
import com.google.android.gms.maps.OnMapReadyCallback

class OnBreakFragment : PunchFragment(), OnMapReadyCallback {

    /**
     * Holds the EventBus subscription from onCreate until onDestroy disposes it.
     */
    private val disposables: CompositeDisposable? = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        disposables?.let {
            // BreakStateObserver handles each event and BreakErrorObserver is the onError handler;
            // after an error RxJava ends the subscription, so later break-time-up events no longer
            // refresh the screen.
            it.add(EventBus.asObservable().subscribe(BreakStateObserver(), BreakErrorObserver()))
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_onbreak_view, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        AppUtils.logEvent(getString(R.string.category_ui), getString(R.string.onviewcreated), getString(R.string.breakviewfragment), 0)
    }

    override fun onDestroy() {
        super.onDestroy()
        disposables?.dispose()
    }


    /**
     * The view parameter is not read; every lookup goes through requireView(), which throws unless
     * onCreateView has already returned a view.
     */
    override fun initViews(view: View) {
        optionsLayout = requireView().findViewById(R.id.defaultOptions_work_layout)
        statusView = requireView().findViewById(R.id.punch_status_view)
        scrollView = requireView().findViewById(R.id.scrollView)
        constraintRoot = requireView().findViewById<View>(R.id.options_layout) as ConstraintLayout
        optionsContainer = requireView().findViewById(R.id.moreOptions_work_layout)
        optionsDivider = requireView().findViewById(R.id.defaultOptions_work_layout)
        optionsBottom = requireView().findViewById(R.id.moreOptions_work_layout)
        showOptionsButton = requireView().findViewById(R.id.show_more_options_button_in_work)
        customFieldsButton = requireView().findViewById(R.id.punch_status_arrow)
        noLocationView = requireView().findViewById(R.id.location_unavailable_layout)
        offlineNotice = requireView().findViewById(R.id.punch_offline_layout)
        syncNotice = requireView().findViewById(R.id.punch_sync_layout)
        mapPlaceholder = null
    }

    /**
     * Option 1 becomes resume-work and option 2 clock-out, and the first extra option becomes
     * clock-in; the other slots are hidden.
     */
    override fun setupListeners() {
        (requireView().findViewById<View>(R.id.default_option_1_work) as PunchActionView).setViewStyle("resume_work")
        (requireView().findViewById<View>(R.id.default_option_2_work) as PunchActionView).setViewStyle("clock_out")
        (requireView().findViewById<View>(R.id.default_option_3_work) as PunchActionView).visibility = View.GONE
        (requireView().findViewById<View>(R.id.more_option_1_work) as PunchActionView).setViewStyle("clock_in")
        (requireView().findViewById<View>(R.id.more_option_2_work) as PunchActionView).visibility = View.GONE
        (requireView().findViewById<View>(R.id.more_option_3_work) as PunchActionView).visibility = View.GONE
        jobAction = requireView().findViewById(R.id.default_option_1_work)
        clockInAction = requireView().findViewById(R.id.more_option_1_work)
        // A detached fragment has a null context, so this throws instead of skipping the colour.
        requireView().findViewById<View>(R.id.statusColor).setBackgroundColor(context?.let {
            ContextCompat.getColor(
                it,
                R.color.COLOR_ONBREAK
            )
        } ?: throw NullPointerException())
        // With break capture on, the text is the break label plus last_break, such as "Break:
        // Lunch"; otherwise it is the generic on-break message.
        statusType = (if (GhModelEmployee.doCaptureBreak()) MyApplication.instance.getString(R.string.break_text) + ": " + GhModelEmployee.last_break else MyApplication.instance.getString(
            R.string.currently_on_break_text
        ))
        statusBorderColor = R.color.COLOR_ONBREAK
    }


    @SuppressLint("StringFormatInvalid")
    override fun updateLayouts() {
        super.updateLayouts()
        // Nothing past super.updateLayouts() runs unless both layouts are in the current view and
        // punchMap exists, so an event that arrives while the view is gone changes nothing here.
        if (view?.findViewById<View>(R.id.break_enforced_notification_layout) != null && view?.findViewById<View>(R.id.options_layout) != null && punchMap != null) {
            // The notice is shown only while an enforced break is still running: the last punch
            // must be "break" and breakTimeup must still be false.
            if (GhModelEmployee.isCurrentBreakEnforced() && GhModelEmployee.last_punch_status == "break" && !GhModelEmployee.breakTimeup) {
                (requireView().findViewById<View>(R.id.options_layout)).visibility = View.GONE
                // The map is hidden only when location capture is on; otherwise its visibility is
                // left as it was.
                if (GhModelEmployee.doCaptureLocation()) {
                    punchMap?.showAddress = false
                    punchMap?.let { it.isVisible = false }
                    punchMap?.mapView?.let { it.isVisible = false }
                }
                (requireView().findViewById<View>(R.id.break_enforced_notification_layout)).visibility =
                    View.VISIBLE
                (requireView().findViewById<View>(R.id.enforce_break_title) as TextView).text =
                    (getString(
                        R.string.break_required_minimum,
                        *arrayOf(GhModelEmployee.getCurrentBreakDuration(), GhModelEmployee.getCurrentBreakType())
                    ))
                // last_punch_time is in seconds, so it is multiplied by 1000 for Joda
                // milliseconds; a null value throws.
                var breakEndTime = org.joda.time.DateTime((GhModelEmployee.last_punch_time
                    ?: throw NullPointerException()) * 1000L)
                // With a zero duration the shown return time equals the punch time. For a punch at
                // 12:15 PM with a 30-minute duration, the message shows "12:45 PM".
                if (GhModelEmployee.getCurrentBreakDuration() != 0) {
                    breakEndTime = breakEndTime.plusMinutes(
                        GhModelEmployee.getCurrentBreakDuration()
                    )
                }
                (requireView().findViewById<View>(R.id.enforce_break_message) as TextView).text = getString(
                    R.string.please_come_back,
                    *arrayOf<Any>(breakEndTime.toString("h:mm aa"))
                )
            } else {
                (requireView().findViewById<View>(R.id.options_layout)).visibility = View.VISIBLE
                // On this branch the address is shown again, but the map itself stays hidden
                // unless location is enabled and the device is connected.
                if (GhModelEmployee.doCaptureLocation()) {
                    punchMap?.showAddress = true
                    // isConnected() returning null counts as offline here, because only true
                    // passes the check.
                    if (!PunchLocationManager.isLocationEnabled() || NetworkUtils.isConnected() != true) {
                        punchMap?.let { it.isVisible = false }
                        punchMap?.mapView?.let { it.isVisible = false }
                    } else {
                        // This branch is reached only when doCaptureLocation() is true, so the map
                        // is always made visible here.
                        punchMap?.let { it.isVisible = GhModelEmployee.doCaptureLocation() }
                        punchMap?.mapView?.let { it.isVisible = GhModelEmployee.doCaptureLocation() }
                    }
                }
                (requireView().findViewById<View>(R.id.break_enforced_notification_layout)).visibility =
                    View.GONE
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    private inner class BreakStateObserver() : Consumer<Any> {
        @Throws(Exception::class)
        override fun accept(o: Any) {
            // Every other event type is ignored. If the fragment has no activity, the refresh is
            // skipped.
            if (o is BreakTimeUpError)
                activity?.runOnUiThread(Runnable { updateLayouts() })
        }
    }

    /**
     * Only a generic UI error event is logged; the Throwable passed in is not recorded.
     */
    private inner class BreakErrorObserver() : Consumer<Any> {
        @Throws(Exception::class)
        override fun accept(o: Any) {
            AppUtils.logEvent(
                getString(R.string.category_ui),
                getString(R.string.type_error),
                getString(R.string.breakviewfragment),
                0
            )
        }
    }
}
