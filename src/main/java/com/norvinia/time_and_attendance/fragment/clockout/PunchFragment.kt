/*
 * Base screen for clocking in and out: subclasses find their views in initViews and wire them in
 * setupListeners, and this class keeps those views in step with PunchManager, PunchLocationManager
 * and the shared LocationViewModel. onCreate gets the view model and builds the unsynced-punch
 * observer. onViewCreated builds the options label, starts the one-second status tick, subscribes
 * the break, job, location and address observers, and requests the map asynchronously. onMapReady
 * sets mapReady, and only then do the lifecycle overrides forward calls to the MapView. The
 * options-expanded and offline-dismissed flags live in the companion object, so every instance
 * shares them; refresh reruns the setup steps in the same order.
 */
package com.norvinia.time_and_attendance.fragment.clockout

import android.animation.LayoutTransition
import android.app.Activity
import android.content.Intent
import android.graphics.Typeface
import android.location.Location
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.View
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.navigation.fragment.findNavController
import androidx.transition.TransitionManager

import com.norvinia.time_and_attendance.R
import com.norvinia.time_and_attendance.application.MyApplication
import com.norvinia.time_and_attendance.data.employee.EmployeeBreak
import com.norvinia.time_and_attendance.data.employee.EmployeeJob
import com.norvinia.time_and_attendance.data.employee.GhModelEmployee
import com.norvinia.time_and_attendance.data.punch.Punch
import com.norvinia.time_and_attendance.data.punch.PunchManager
import com.norvinia.time_and_attendance.events.EventBus
import com.norvinia.time_and_attendance.events.errors.SubmitPunchEvent
import com.norvinia.time_and_attendance.network.NetworkUtils
import com.norvinia.time_and_attendance.punchlocation.PunchLocationManager
import com.norvinia.time_and_attendance.util.AppUtils
import com.norvinia.time_and_attendance.views.PunchActionView
import com.norvinia.time_and_attendance.views.PunchMapView
import com.norvinia.time_and_attendance.views.PunchStatusView
import com.norvinia.time_attendance.viewmodels.LocationViewModel
import com.norvinia.time_attendance.util.setOnSafeClickListener
import com.norvinia.time_attendance.views.GhNestedScrollView
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.LatLng

import java.util.Timer

/**
 * Subclasses must assign showOptionsButton, optionsDivider, optionsBottom and optionsContainer
 * whenever they assign constraintRoot, and must set statusBorderColor before updateStatusView
 * runs. These are dereferenced with !!, while any other field left null just turns its updates
 * into no-ops through safe calls.
 */
abstract class PunchFragment : Fragment(), OnMapReadyCallback {

    var optionsLayout : ConstraintLayout? = null
    var statusView : PunchStatusView? = null
    var optionsContainer : ConstraintLayout? = null
    var showOptionsButton : Button? = null
    var optionsDivider : View? = null
    var optionsBottom : View? = null
    var scrollView: GhNestedScrollView? = null
    var constraintRoot : ConstraintLayout? = null
    /**
     * Passed straight to the status view on every updateStatusView call.
     */
    var statusType : String? = null
    /**
     * A color resource id, resolved with ContextCompat.getColor against the fragment's context.
     */
    var statusBorderColor : Int? = null
    var punchMap : PunchMapView? = null
    var customFieldsButton : View? = null
    var offlineNotice : ConstraintLayout? = null
    var syncNotice : ConstraintLayout? = null
    var noLocationView : View? = null
    var mapPlaceholder : View? = null
    /**
     * Holds the two-line "forgot to clock in / see more options" text, shown on the button while
     * the options are collapsed.
     */
    private var optionsLabel : SpannableString? = null
    /**
     * Attached in onResume and removed in onPause, so the unsynced count only updates while the
     * fragment is resumed.
     */
    private var unsyncedObserver : Observer<List<Punch>>? = null

    private var rootView: View? = null

    /**
     * Stays false from onViewCreated until the end of onMapReady, and each MapView lifecycle
     * forward checks it first.
     */
    private var mapReady = false

    var breakAction: PunchActionView? = null
    var jobAction: PunchActionView? = null
    var clockInAction: PunchActionView? = null
    var mainMiddleAction: PunchActionView? = null

    var viewModel: LocationViewModel? = null

    /**
     * Kept so refresh can run onMapReady again with the same map instead of waiting for a new
     * async callback.
     */
    private var googleMap: GoogleMap? = null

    /**
     * Re-applies punch data to views that already exist. Once the map has arrived, onMapReady
     * re-centres it through updateLocationFromLastKnown. Before that, location views are updated
     * directly, and only if the fragment is resumed.
     */
    fun refresh() {
        PunchManager.loadRepoPunchList()

        setupListeners()

        updateActionNames()

        updateStatusView()

        setupCustomFieldsButton()

        updateLayouts()

        googleMap?.let {
            onMapReady(it)
        } ?: updateLocationFromLastKnown()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Scoped to the activity, so this fragment and anything else in the same activity share
        // one instance. Its syncRequest is what the sync notice sets.
        viewModel = ViewModelProviders.of(activity!!).get(LocationViewModel::class.java)

        // A null list shows as a count of zero.
        unsyncedObserver = Observer<List<Punch>> { unsynced ->
            showUnsyncedCount(this, unsynced?.size ?: 0)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val forgotToClockIn = getString(R.string.forgot_to_clock_in_out)
        val moreOptions = getString(R.string.see_more_options)
        // For example, with a first string of 7 characters the span below starts at index 8, just
        // past the newline. Only the second line gets COLOR_TEXT; the first keeps the button's own
        // gray.
        val optionText = "$forgotToClockIn\n$moreOptions"

        PunchManager.loadRepoPunchList()

        optionsLabel = SpannableString(optionText)
        optionsLabel?.setSpan(
            ForegroundColorSpan(ContextCompat.getColor(context!!, R.color.COLOR_TEXT)),
            forgotToClockIn.length + 1, optionText.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        rootView = view

        // initViews must run before setupListeners and everything after it, because they read the
        // fields it assigns.
        initViews(view)
        setupListeners()

        // Tick the status view once per second
        statusView?.let {
            // A new Timer is made each time the view is created; updateTask runs at once and then
            // every 1000 ms.
            it.timer = Timer()
            it.timer?.schedule(it.updateTask, 0L, 1000L)
        }

        updateStatusView()

        // Each observer reads its LiveData's current value rather than the value it is handed,
        // which is why it is given the LiveData itself.
        val breakLiveData = PunchManager.getBreakLiveData()
        breakLiveData.observe(this, BreakObserver(this, breakLiveData))
        val jobLiveData = PunchManager.getJobLiveData()
        jobLiveData.observe(this, JobObserver(this, jobLiveData))
        val currentJobLiveData = PunchManager.getCurrentJobLiveData()
        currentJobLiveData.observe(this, ClockInJobObserver(this, currentJobLiveData))
        val locationLiveData = PunchLocationManager.getLocationLiveData()
        locationLiveData.observe(this, LocationObserver(this, locationLiveData))
        PunchManager.getAddressLiveData().observe(this, AddressObserver(this))

        setupCustomFieldsButton()

        punchMap = view.findViewById(R.id.punch_map_view)
        // The new view's MapView has not reported ready yet, so lifecycle forwarding pauses until
        // onMapReady.
        mapReady = false

        // When location capture is on and Play Services is available, the MapView is created and
        // hidden until updateLocationViews decides to show it. When capture is off, the map stays
        // hidden for this view.
        if (GhModelEmployee.doCaptureLocation()) {
            if (AppUtils.checkPlayServices(context!!)) {
                punchMap?.mapView?.onCreate(savedInstanceState)
                punchMap?.mapView?.getMapAsync(this)
                punchMap?.mapView?.isVisible = false
            }
        } else {
            punchMap?.isVisible = false
            punchMap?.mapView?.isVisible = false
        }

        updateLayouts()
    }

    /**
     * Subclasses may override this to change how the status view is filled.
     */
    open fun updateStatusView() {
        statusView?.setStatusType(statusType)
        statusView?.setProfileImage(GhModelEmployee.getPunchImage())
        statusView?.setProfileImageBorderColor(ContextCompat.getColor(context!!, statusBorderColor!!))
    }

    /**
     * beginDelayedTransition runs before the ConstraintSet is applied, so the change animates.
     * Collapsed anchors the button under optionsDivider and hides the container; expanded anchors
     * it under optionsBottom and shows it. The 300 ms delayed scroll to the bottom happens only
     * for an animated expand, so the initial layout is not scrolled.
     */
    private fun updateOptionsLayout(displayOptions: Boolean, animate: Boolean) {
        constraintRoot?.let {
            TransitionManager.beginDelayedTransition(it)

            val constraintSet = ConstraintSet()
            constraintSet.clone(it)

            if (!displayOptions) {
                constraintSet.clear(showOptionsButton!!.id, ConstraintSet.TOP)
                constraintSet.connect(showOptionsButton!!.id, ConstraintSet.TOP, optionsDivider!!.id, ConstraintSet.BOTTOM)
                constraintSet.setVisibility(optionsContainer!!.id, View.GONE)
            } else {
                constraintSet.clear(showOptionsButton!!.id, ConstraintSet.TOP)
                constraintSet.connect(showOptionsButton!!.id, ConstraintSet.TOP, optionsBottom!!.id, ConstraintSet.BOTTOM)
                constraintSet.setVisibility(optionsContainer!!.id, View.VISIBLE)
            }

            constraintSet.applyTo(it)

            if (displayOptions && animate) {
                scrollView?.postDelayed({
                    scrollView?.fullScroll(View.FOCUS_DOWN)
                }, 300L)
            }
        }

        // Button text and color are only set while attached, since getString and getColor need a
        // context.
        if (context != null) {
            if (displayOptions) {
                showOptionsButton?.text = getString(R.string.show_less_options)
                showOptionsButton?.setTextColor(ContextCompat.getColor(context!!, R.color.COLOR_TEXT))
            } else {
                showOptionsButton?.text = optionsLabel
                showOptionsButton?.setTextColor(ContextCompat.getColor(context!!, R.color.gray))
            }
        }
    }

    /**
     * Applies the stored expanded state without animation. A click toggles the shared flag, then
     * animates to the new state. The offline notice counts an unknown connection (null) as
     * offline. The sync notice is only reconsidered while the offline notice is hidden, and shows
     * when stored punches exist and no punch is in progress.
     */
    open fun updateLayouts() {
        val optionsVisible = PunchFragment.isOptionsExpanded()
        updateOptionsLayout(optionsVisible, false)

        showOptionsButton?.setOnSafeClickListener {
            PunchFragment.setOptionsExpanded(!PunchFragment.isOptionsExpanded())
            updateOptions(this@PunchFragment, PunchFragment.isOptionsExpanded())
        }

        offlineNotice?.setOnSafeClickListener {
            offlineNotice?.isVisible = false
            PunchFragment.dismissOffline()
        }

        syncNotice?.setOnSafeClickListener {
            syncNotice?.isVisible = false
            viewModel?.syncRequest?.value = true
        }

        // Lets size changes inside the scroll view animate; this is skipped when it has no
        // LayoutTransition.
        scrollView?.layoutTransition?.enableTransitionType(LayoutTransition.CHANGING)

        scrollView?.scrollTo(0, 0)

        offlineNotice?.let {
            it.isVisible = NetworkUtils.isConnected() != true && !offlineDismissed
        }
        val notice = offlineNotice
        if (notice != null && !notice.isVisible) {
            // Reads the current value only; a null value before loading counts as no punches.
            val punches = PunchManager.getRepoPunchesLiveData().value
            val hasPunches = punches != null && punches.isNotEmpty()
            syncNotice?.let {
                var showSync = false
                if (hasPunches) {
                    if (!PunchManager.isPunchInProgress()) {
                        showSync = true
                    }
                }
                it.isVisible = showSync
            }
        }
    }

    /**
     * Same text updates as the three observers, but it does not force the name views visible.
     */
    private fun updateActionNames() {
        val breakLiveData = PunchManager.getBreakLiveData()

        if (breakLiveData.value != null) {
            breakAction?.selectedBreak = breakLiveData.value
            breakAction?.findViewById<TextView>(R.id.action_name)?.text = breakLiveData.value?.break_type
        } else {
            breakAction?.findViewById<TextView>(R.id.action_name)?.text = MyApplication.instance.getString(R.string.please_select)
        }

        val jobLiveData = PunchManager.getJobLiveData()

        if (jobLiveData.value != null) {
            jobAction?.selectedJob = jobLiveData.value
            jobAction?.findViewById<TextView>(R.id.action_name)?.text = jobLiveData.value?.job_name
        } else {
            jobAction?.findViewById<TextView>(R.id.action_name)?.text = MyApplication.instance.getString(R.string.please_select)
        }

        val clockInJobLiveData = PunchManager.getCurrentJobLiveData()

        if (clockInJobLiveData.value != null) {
            clockInAction?.selectedJob = clockInJobLiveData.value
            clockInAction?.findViewById<TextView>(R.id.action_name)?.text = clockInJobLiveData.value?.job_name
        } else {
            clockInAction?.findViewById<TextView>(R.id.action_name)?.text = MyApplication.instance.getString(R.string.please_select)
        }
    }

    /**
     * Does nothing unless location capture is on. Trace: with location disabled, both coordinates
     * become null, so the map is hidden and the re-enable layout is shown. With location enabled,
     * offline, and a fix, the offline layout shows the coordinates instead. Online with a fix, the
     * map shows unless the break or schedule gate below hides it.
     */
    private fun updateLocationViews(lat: Double?, lng: Double?) {
        if (GhModelEmployee.doCaptureLocation()) {
            val hasLocation = PunchLocationManager.isLocationEnabled()
            // Coordinates are ignored while location is disabled
            val latitude = if (hasLocation) lat else null
            val longitude = if (hasLocation) lng else null

            punchMap?.let { map ->
                map.latitude = latitude
                map.longitude = longitude

                if (GhModelEmployee.doCaptureLocation()) {
                    if (latitude != null && longitude != null) {
                        map.visibility = View.VISIBLE
                        map.mapView?.visibility = View.VISIBLE

                        val position = LatLng(latitude, longitude)
                        map.mapView?.getMapAsync(PunchMapView.MapCenterCallback(position))
                    } else {
                        map.visibility = View.GONE
                        map.mapView?.visibility = View.GONE
                    }
                }

                map.forceLayout()
            }

            // While the placeholder is showing, both the no-location view and the map stay hidden.
            val mapMessageVisible = mapPlaceholder?.isVisible == true

            noLocationView?.let {
                var showNoLocation = false
                if (!mapMessageVisible) {
                    if (latitude != null && longitude != null) {
                        // Only a definite false counts as offline here; an unknown connection
                        // (null) shows the map.
                        showNoLocation = NetworkUtils.isConnected() == false
                    } else {
                        showNoLocation = true
                    }
                }
                it.isVisible = showNoLocation
            }
            // The map is shown exactly when the no-location view ended up hidden and no
            // placeholder is up.
            punchMap?.isVisible = noLocationView?.isVisible == false && !mapMessageVisible
            punchMap?.mapView?.isVisible = noLocationView?.isVisible == false && !mapMessageVisible

            if (noLocationView?.isVisible == true) {

                val noLocationReenable = noLocationView?.findViewById<View>(R.id.no_location_layout)
                val noLocationEnabledOffline = noLocationView?.findViewById<View>(R.id.location_enabled_offline_layout)

                if (PunchLocationManager.isLocationEnabled()) {
                    if (noLocationReenable != null) {
                        noLocationReenable.isVisible = NetworkUtils.isConnected() == true
                    }
                    if (noLocationEnabledOffline != null) {
                        noLocationEnabledOffline.isVisible = NetworkUtils.isConnected() == false
                    }

                    // Otherwise, online or without a fix, the re-enable layout wins and the
                    // offline layout is hidden.
                    if (noLocationEnabledOffline != null && noLocationEnabledOffline.isVisible && latitude != null && longitude != null) {
                        noLocationEnabledOffline.findViewById<TextView>(R.id.location_lat_lng)?.text = getString(R.string.lat_lng, latitude, longitude)
                    } else {
                        noLocationReenable?.isVisible = true
                        noLocationEnabledOffline?.isVisible = false
                    }
                } else {
                    noLocationReenable?.isVisible = true
                    noLocationEnabledOffline?.isVisible = false
                }
            }

            // Final gate. The map is hidden during an enforced break whose time is not up, outside
            // the schedule for a schedule-restricted employee, or when location is off or the
            // device is offline.
            if (punchMap?.isVisible == true && punchMap?.mapView?.isVisible == true) {
                if ((GhModelEmployee.isCurrentBreakEnforced() && GhModelEmployee.last_punch_status == "break" && !GhModelEmployee.breakTimeup) ||
                        (GhModelEmployee.isScheduledRestricted() && !GhModelEmployee.isScheduledNow())) {
                    punchMap?.isVisible = false
                    punchMap?.mapView?.isVisible = false
                } else if (!PunchLocationManager.isLocationEnabled() || NetworkUtils.isConnected() == false) {
                    punchMap?.isVisible = false
                    punchMap?.mapView?.isVisible = false
                }
            }

            rootView?.invalidate()
        }
    }

    /**
     * Looks the status view up by id rather than through statusView, and keeps the current image
     * when there is no punch image.
     */
    fun refreshProfileImage() {
        if (GhModelEmployee.getPunchImage() != null) {
            val punchStatusView = view?.findViewById<PunchStatusView>(R.id.punch_status_view)
            if (punchStatusView != null) {
                punchStatusView.setProfileImage(GhModelEmployee.getPunchImage())
            }
        }
    }

    /**
     * Opens the custom fields list read-only for the employee's last punch status.
     */
    private fun setupCustomFieldsButton() {
        customFieldsButton?.isVisible = true

        customFieldsButton?.setOnSafeClickListener {
            val args = bundleOf(
                    Pair("punchTag", GhModelEmployee.getLastPunchStatus()),
                    Pair("readonly", true))
            this@PunchFragment.findNavController().navigate(R.id.customFieldsListFragment, args, null)
        }
    }

    fun resetPunchStatus() {
        view?.findViewById<PunchStatusView>(R.id.punch_status_view)?.reset()
    }

    /**
     * Runs when ClockInOutFragment first shows this view, and again after each punch: the extra
     * options open collapsed.
     */
    open fun onFirstShow() {
        collapseOptions()
    }

    /**
     * The punch photo taken in CameraActivity (started by a PunchActionView of this view) is in
     * PunchManager's image; the punch is then submitted as one without a photo is.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a successful camera result submits; a cancelled capture sends nothing.
        if (requestCode == PunchActionView.CAMERA_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            EventBus.post(SubmitPunchEvent())
        }
    }

    // Shows the last known location while the fragment is on screen
    private fun updateLocationFromLastKnown() {
        // Runs only while attached and resumed, so a last known location that arrives before
        // onResume is ignored.
        if (context != null && isResumed && activity != null) {
            val location = PunchLocationManager.getLastKnownLocation()

            updateLocationViews(location?.latitude, location?.longitude)
        }
    }

    /**
     * On selection, the break name is shown and made visible. On null, the text falls back to
     * "please select" but its visibility is left as it was.
     */
    internal class BreakObserver(private val fragment: PunchFragment, private val liveData: MutableLiveData<EmployeeBreak>) : Observer<Any> {

        override fun onChanged(t: Any?) {
            if (liveData.value != null) {
                fragment.breakAction?.selectedBreak = liveData.value
                fragment.breakAction?.findViewById<TextView>(R.id.action_name)?.text = liveData.value?.break_type
                fragment.breakAction?.findViewById<TextView>(R.id.action_name)?.isVisible = true
            } else {
                fragment.breakAction?.findViewById<TextView>(R.id.action_name)?.text = MyApplication.instance.getString(R.string.please_select)
            }
        }
    }

    /**
     * Same pattern as BreakObserver, for the job action.
     */
    internal class JobObserver(private val fragment: PunchFragment, private val liveData: MutableLiveData<EmployeeJob>) : Observer<Any> {

        override fun onChanged(t: Any?) {
            if (liveData.value != null) {
                fragment.jobAction?.selectedJob = liveData.value
                fragment.jobAction?.findViewById<TextView>(R.id.action_name)?.text = liveData.value?.job_name
                fragment.jobAction?.findViewById<TextView>(R.id.action_name)?.isVisible = true
            } else {
                fragment.jobAction?.findViewById<TextView>(R.id.action_name)?.text = MyApplication.instance.getString(R.string.please_select)
            }
        }
    }

    /**
     * Same pattern, for the job chosen at clock-in.
     */
    internal class ClockInJobObserver(private val fragment: PunchFragment, private val liveData: MutableLiveData<EmployeeJob>) : Observer<Any> {

        override fun onChanged(t: Any?) {
            if (liveData.value != null) {
                fragment.clockInAction?.selectedJob = liveData.value
                fragment.clockInAction?.findViewById<TextView>(R.id.action_name)?.text = liveData.value?.job_name
                fragment.clockInAction?.findViewById<TextView>(R.id.action_name)?.isVisible = true
            } else {
                fragment.clockInAction?.findViewById<TextView>(R.id.action_name)?.text = MyApplication.instance.getString(R.string.please_select)
            }
        }
    }

    /**
     * A null location gives null coordinates, which takes updateLocationViews down its no-location
     * path.
     */
    internal class LocationObserver(private val fragment: PunchFragment, private val liveData: MutableLiveData<Location>) : Observer<Any> {

        override fun onChanged(t: Any?) {
            val latitude = liveData.value?.latitude
            val longitude = liveData.value?.longitude

            updateLocation(fragment, latitude, longitude)
        }
    }

    internal class AddressObserver(private val fragment: PunchFragment) : Observer<Any> {

        override fun onChanged(t: Any?) {
            // Expects the address LiveData to hold a String or null.
            fragment.punchMap?.setMapAddress(t as String?)
        }
    }

    /**
     * Must assign the view fields; onViewCreated calls it before anything reads them.
     */
    abstract fun initViews(view: View)

    /**
     * Called from onViewCreated and again on every refresh, so it must tolerate running more than
     * once on the same views.
     */
    abstract fun setupListeners()

    private val mapViewBundleKey = "MapViewBundleKey"

    /**
     * final, so subclasses cannot skip the MapView forwarding or the observer removal.
     */
    final override fun onPause() {
        super.onPause()

        if (GhModelEmployee.doCaptureLocation()) {
            if (mapReady) {
                punchMap?.mapView?.let { map ->
                    map.onPause()
                }
            }
        }

        // Pairs with the observe in onResume.
        PunchManager.getRepoPunchesLiveData().removeObserver(unsyncedObserver!!)
    }
    final override fun onResume() {
        super.onResume()

        if (GhModelEmployee.doCaptureLocation()) {
            if (mapReady) {
                punchMap?.mapView?.let { map ->
                    map.onResume()
                }
            }
        }

        // Re-attached on every resume; the LiveData delivers its current list, which refreshes the
        // count at once.
        PunchManager.getRepoPunchesLiveData().observe(this, unsyncedObserver!!)
    }
    final override fun onStop() {
        super.onStop()

        if (GhModelEmployee.doCaptureLocation()) {
            if (mapReady) {
                punchMap?.mapView?.let {
                    it.onStop()
                }
            }
        }
    }
    final override fun onStart() {
        super.onStart()

        if (GhModelEmployee.doCaptureLocation()) {
            if (mapReady) {
                punchMap?.mapView?.let {
                    it.onStart()
                }
            }
        }
    }
    final override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        var mapViewBundle: Bundle? = outState.getBundle(mapViewBundleKey)
        if (mapViewBundle == null) {
            mapViewBundle = Bundle()
            outState.putBundle(mapViewBundleKey, mapViewBundle)
        }

        // Map state is saved whenever location capture is on, even before the map reports ready.
        if (GhModelEmployee.doCaptureLocation()) {
            punchMap?.mapView?.let { map ->
                map.onSaveInstanceState(outState)
            }
        }
    }
    override fun onDestroyView() {
        // The MapView created in onViewCreated is destroyed with the view.
        if (GhModelEmployee.doCaptureLocation()) {
            // Unlike the other forwards, this does not check mapReady, matching onCreate, which
            // also runs before the map is ready.
            punchMap?.mapView?.onDestroy()
        }
        super.onDestroyView()
    }
    override fun onLowMemory() {
        super.onLowMemory()

        if (GhModelEmployee.doCaptureLocation()) {
            if (mapReady) {
                punchMap?.mapView?.let {
                    it.onLowMemory()
                }
            }
        }
    }

    /**
     * Called once by the MapView and again from refresh with the stored map.
     */
    final override fun onMapReady(map: GoogleMap) {
        googleMap = map

        if (GhModelEmployee.doCaptureLocation()) {
            // onStart (and onResume, when the fragment has already resumed) is forwarded here
            // because those overrides skip the MapView while mapReady is still false.
            punchMap?.mapView?.onStart()
            // Only the first call, while mapReady is still false, forwards onResume. Later calls
            // from refresh forward onStart again.
            if (!mapReady && isResumed) punchMap?.mapView?.onResume()
        }

        // Move the map's location button to the bottom of the map.
        val zoomControls: View? = punchMap?.findViewById("1".toInt())
        if (zoomControls != null) {
            val locationButtonLayoutParams = (zoomControls.parent as View).findViewById<View>("2".toInt()).layoutParams as RelativeLayout.LayoutParams
            // Drop the top alignment and align to the bottom
            locationButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0)
            locationButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE)
            // RelativeLayout margins are in pixels: 20 on the right and 20 on the bottom, none on
            // the left or top.
            locationButtonLayoutParams.setMargins(0, 0, 20, 20)
        }

        punchMap?.initMap(map)

        punchMap?.let {
            // The scroll view is handed the map view after the map is initialised.
            scrollView?.setMapView(it)
        }

        updateLocationFromLastKnown()

        // Set last, so during this first pass the lifecycle overrides still skip the MapView, and
        // the onResume forward above happens only once.
        mapReady = true
    }

    /**
     * Process-wide state shared by every PunchFragment: expanding the options on one punch screen
     * leaves the next one expanded until collapseOptions runs.
     */
    companion object {
        private var optionsExpanded: Boolean = false
        private var offlineDismissed : Boolean = false

        /**
         * Nothing in this class clears the flag again, so the offline notice stays dismissed for
         * the rest of the process.
         */
        fun dismissOffline() {
            PunchFragment.offlineDismissed = true
        }
        fun isOptionsExpanded(): Boolean {
            return optionsExpanded
        }

        /**
         * Only clears the flag; the layout follows on the next updateLayouts.
         */
        fun collapseOptions() {
            optionsExpanded = false
        }

        fun setOptionsExpanded(expanded: Boolean) {
            optionsExpanded = expanded
        }

        /**
         * Lets the observers reach the fragment's private location update.
         */
        fun updateLocation(fragment: PunchFragment, latitude: Double?, longitude: Double?) {
            fragment.updateLocationViews(latitude, longitude)
        }

        /**
         * Always animated, unlike the initial layout in updateLayouts.
         */
        fun updateOptions(fragment: PunchFragment, expanded: Boolean) {
            fragment.updateOptionsLayout(expanded, true)
        }

        /**
         * Example: with count 3, the plural text (for instance "3 unsynced punches") follows the
         * offline message after a space, and the bold span covers exactly its length at the end.
         * With count 0 the text is empty, the span has zero length, and the message ends in a
         * space. offlineNotice and syncNotice must both contain their message views.
         */
        fun showUnsyncedCount(fragment: PunchFragment, count: Int) {
            val unsyncedCountText = if (count > 0) {
                fragment.resources.getQuantityString(R.plurals.numberOfUnsyncedPunches, count, count)
            } else {
                ""
            }

            val unsyncedChangesString = fragment.resources.getString(R.string.no_internet_connection_offline)
            val unsyncedChangesMessage = "$unsyncedChangesString $unsyncedCountText"
            val spanText = SpannableString(unsyncedChangesMessage)
            spanText.setSpan(StyleSpan(Typeface.BOLD), spanText.length - unsyncedCountText.length, spanText.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

            (fragment.offlineNotice?.getViewById(R.id.punch_notification_message) as TextView).text = spanText
            (fragment.syncNotice?.getViewById(R.id.punch_sync_message) as TextView).text = unsyncedCountText

            // When not connected, the sync notice's visibility is left unchanged and only its text
            // is updated.
            if (NetworkUtils.isConnected() == true) {
                fragment.syncNotice?.let {
                    var showSync = false
                    if (count != 0) {
                        if (!PunchManager.isPunchInProgress()) {
                            showSync = true
                        }
                    }
                    it.isVisible = showSync
                }
            }
        }

    }

}
