/*
 * Lists tracked locations with total, synced and unsynced counts, and starts a location sync from
 * a button or automatically on opening. An activity-scoped LocationInfoViewModel supplies two live
 * data sources: recentRecords refills the adapter and pendingRecords drives the counts, while the
 * total is read from the punch location manager's current list. The observers are attached in
 * onCreate, removed in onStop and added again in onStart. A sync shows a spinner and dismisses it
 * after a delay whether it succeeds or fails.
 */
package com.norvinia.time_and_attendance.fragment

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Typeface
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import com.norvinia.time_and_attendance.R
import com.norvinia.time_and_attendance.application.MyApplication
import com.norvinia.time_and_attendance.data.location.TrackedLocation
import com.norvinia.time_and_attendance.network.NetworkUtils
import com.norvinia.time_and_attendance.util.AppUtils
import com.norvinia.time_attendance.adapter.LocationAdapter
import com.norvinia.time_attendance.util.setOnSafeClickListener
import com.norvinia.time_attendance.viewmodels.LocationInfoViewModel

class LocationInfoFragment: BaseDialogFragment() {
    private lateinit var viewManager: RecyclerView.LayoutManager
    private lateinit var viewAdapter: LocationAdapter
    private lateinit var viewModel: LocationInfoViewModel
    /**
     * Kept as fields so the same observer instances can be removed in onStop and added again in
     * onStart.
     */
    private var locationsObserver: Observer<List<TrackedLocation>>? = null
    private var sizeObserver: Observer<List<TrackedLocation>>? = null

    companion object {
        /**
         * Styles as many leading characters of label as count has digits, at 1.3x size and bold,
         * so the label is expected to begin with the number; for count 125 the spans cover indices
         * 0 to 3, exclusive.
         */
        private fun buildCountLabel(label: String, count: Int): SpannableString {
            val spannable = SpannableString(label)
            val end = count.toString().length
            spannable.setSpan(RelativeSizeSpan(1.3f), 0, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            spannable.setSpan(StyleSpan(Typeface.BOLD), 0, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            return spannable
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Scoped to the hosting activity, so the view model is shared with anything else using
        // that scope; the fragment must be attached here.
        viewModel = ViewModelProviders.of(activity!!).get(LocationInfoViewModel::class.java)
        // LiveData delivers only once this fragment is started, which is after onViewCreated, so
        // the lateinit adapter is assigned before the first call.
        this.locationsObserver = Observer<List<TrackedLocation>> { t ->
            viewAdapter.locationList = t
            viewAdapter.notifyDataSetChanged()
        }
        // The size of pendingRecords is used as the pending count. The total is re-read on each
        // update.
        this.sizeObserver = Observer<List<TrackedLocation>> { t -> updateCounts(t.size) }
        // Tied to this fragment's lifecycle. Both observers are detached in onStop and attached
        // again in onStart.
        viewModel.recentRecords?.observe(this, this.locationsObserver!!)
        viewModel.pendingRecords?.observe(this, this.sizeObserver!!)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_location_info, container, false)

        view.findViewById<ConstraintLayout?>(R.id.sync_button_layout)?.setOnSafeClickListener {
            // isConnected returns a nullable value that is forced non-null here; without a
            // connection only the alert is shown.
            if (NetworkUtils.isConnected()!!) {
                spinnerDialog?.showSpinner(activity!!)
                syncLocations()
            } else {
                showAlert(getString(R.string.app_name), getString(R.string.no_internet_connection))
            }
        }

        // The autoSyncLocations argument starts a sync each time the view is created; without a
        // connection the button's alert appears instead.
        if (arguments?.getBoolean("autoSyncLocations", false) == true && NetworkUtils.isConnected()!!) {
            spinnerDialog?.showSpinner(activity!!)
            syncLocations()
        } else if (arguments?.getBoolean("autoSyncLocations", false) == true) {
            showAlert(getString(R.string.app_name), getString(R.string.no_internet_connection))
        }

        return view
    }

    @SuppressLint("StringFormatInvalid")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        MyApplication.instance.punchLocationManager.loadUnsyncedLocations()
        MyApplication.instance.punchLocationManager.loadLocations()

        setActionBarVisible(true)
        val act = activity as AppCompatActivity
        val supportActionBar = act.delegate.supportActionBar
        supportActionBar?.show()

        activity?.findViewById<Toolbar>(R.id.toolbar)
            ?.findViewById<TextView>(R.id.toolbar_title)
            ?.text = getString(R.string.location_info_title)

        val activity = this.activity as Context
        // The adapter starts from the manager's current list, or an empty one if it has no value
        // yet; recentRecords later replaces it through locationsObserver.
        val list: List<TrackedLocation> = MyApplication.instance.punchLocationManager.locationListLiveData.value ?: emptyList()

        viewAdapter = LocationAdapter(activity, list)
        viewManager = LinearLayoutManager(activity)

        view.findViewById<RecyclerView>(R.id.location_info_list)
            .apply {
                setHasFixedSize(true)
                layoutManager = viewManager
                adapter = viewAdapter
            }

        // The first pending count comes from unsyncedLocationsLiveData. Later updates come from
        // pendingRecords.
        val pendingCount: List<TrackedLocation> = MyApplication.instance.punchLocationManager.unsyncedLocationsLiveData.value ?: emptyList()
        updateCounts(pendingCount.size)
        AppUtils.logEvent(getString(R.string.category_ui), getString(R.string.oncreateview), getString(R.string.punchinfofragment), 0)
    }

    override fun onStart() {
        super.onStart()
        // LiveData ignores a repeat observe of an observer already registered with the same owner,
        // so the first onStart adds nothing; after onStop removed them, this reattaches them and
        // each receives the latest value.
        viewModel.recentRecords?.observe(this, locationsObserver!!)
        viewModel.pendingRecords?.observe(this, sizeObserver!!)
    }

    override fun onStop() {
        super.onStop()
        viewModel.recentRecords?.removeObserver(locationsObserver!!)
        viewModel.pendingRecords?.removeObserver(sizeObserver!!)
    }

    /**
     * Synced is the total minus pending, so 10 locations with 3 pending show 10, 7 and 3. Nothing
     * is updated while the fragment has no view.
     */
    private fun updateCounts(pending: Int) {
        val list: List<TrackedLocation> = MyApplication.instance.punchLocationManager.locationListLiveData.value ?: emptyList()
        val total = list.size

        view?.findViewById<TextView>(R.id.location_total)?.apply {
            val label = getString(R.string.punch_total, total)
            text = buildCountLabel(label, total)
        }

        view?.findViewById<TextView>(R.id.location_synced)?.apply {
            val synced = total - pending
            val syncedLabel = getString(R.string.punch_synced, synced)
            text = buildCountLabel(syncedLabel, synced)
        }

        view?.findViewById<TextView>(R.id.location_unsynced)?.apply {
            val label = getString(R.string.punch_unsynced, pending)
            text = buildCountLabel(label, pending)
        }
    }

    private fun syncLocations() {
        // The callbacks may arrive off the main thread, so UI work is posted to it; once the
        // fragment is detached, activity is null and nothing is shown.
        MyApplication.instance.punchLocationManager.syncLocations()
            .subscribe(Action {
                // Hide the spinner shortly after the sync has finished
                activity?.runOnUiThread {
                    spinnerDialog?.dismissAfterDelay(2000)
                }
            }, Consumer<Throwable> {
                // A failed sync also hides the spinner, and says so
                activity?.runOnUiThread {
                    spinnerDialog?.dismissAfterDelay(2000)
                    // Every sync error is reported with the no-internet message, whatever its
                    // cause.
                    showAlert(getString(R.string.app_name), getString(R.string.no_internet_connection))
                }
            })
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
