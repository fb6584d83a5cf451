/*
 * A screen that lists recent punches and shows total, synced and unsynced counts. A sync button,
 * or an autoSyncPunches argument, starts a sync. The list and counts come from the punchManager
 * LiveData when the view is built, then from two ViewModel observers that replace the adapter's
 * list and recount the unsynced punches. A sync runs a punch upload and a location sync at once,
 * each with its own completion path. The spinner shown before a sync is dismissed from those
 * completion callbacks.
 */
package com.norvinia.time_and_attendance.fragment

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Typeface
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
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
import com.norvinia.time_and_attendance.R
import com.norvinia.time_and_attendance.application.MyApplication
import com.norvinia.time_and_attendance.data.punch.Punch
import com.norvinia.time_and_attendance.util.AppUtils
import com.norvinia.time_attendance.adapter.PunchAdapter
import com.norvinia.time_attendance.util.setOnSafeClickListener
import com.norvinia.time_attendance.viewmodels.PunchInfoViewModel
import io.reactivex.functions.Action

class PunchInfoFragment : BaseDialogFragment() {

    // The observers
    private var punchesObserver: Observer<List<Punch>>? = null
    /**
     * Both observers are kept in fields so onDestroy can remove the same instances that
     * onActivityCreated registered.
     */
    private var countObserver: Observer<List<Punch>>? = null
    private lateinit var viewModel: PunchInfoViewModel

    private lateinit var viewManager: RecyclerView.LayoutManager
    private lateinit var viewAdapter: PunchAdapter

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Scoped to the activity, so this fragment shares one PunchInfoViewModel with anything
        // else that asks that activity's provider for it.
        viewModel = ViewModelProviders.of(activity!!).get(PunchInfoViewModel::class.java)

        punchesObserver = Observer {
            viewAdapter?.apply {
                // The adapter gets a mutable copy of the emitted list, and every row is then
                // redrawn.
                this.punchList = it.toMutableList()
                notifyDataSetChanged()
            }
        }
        // The size of pendingRecords is taken as the unsynced count; updateCounts reads the total
        // itself.
        countObserver = Observer { punches ->
            val unsyncedCount = punches.size
            updateCounts(unsyncedCount)
        }

        // Registered with the fragment as lifecycle owner, so updates arrive only while it is
        // started.
        viewModel.recentRecords?.observe(this, punchesObserver!!)
        viewModel.pendingRecords?.observe(this, countObserver!!)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_punch_info, container, false)
        // A sync needs a connection; the spinner is shown first so the sync callbacks have one to
        // dismiss.
        view.findViewById<ConstraintLayout>(R.id.sync_button_layout)?.setOnSafeClickListener {
            if (MyApplication.instance.networkUtils.isConnected()!!) {
                spinnerDialog?.showSpinner(activity!!)
                syncPunches()
            } else {
                showAlert(getString(R.string.app_name), getString(R.string.no_internet_connection))
            }
        }
        // A caller can pass autoSyncPunches = true to start the same sync as soon as the view is
        // created, with the same connectivity check.
        arguments?.let {
            if (it.getBoolean("autoSyncPunches", false)) {
                if (MyApplication.instance.networkUtils.isConnected()!!) {
                    spinnerDialog?.showSpinner(activity!!)
                    syncPunches()
                } else {
                    showAlert(getString(R.string.app_name), getString(R.string.no_internet_connection))
                }
            }
        }
        return view
    }

    @SuppressLint("StringFormatInvalid")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Asks the manager to load both the unsynced and the recent lists; the LiveData read below
        // may not hold them yet.
        MyApplication.instance.punchManager.loadRepoPunchList()
        MyApplication.instance.punchManager.loadPunchList()

        setActionBarVisible(true)
        (activity as AppCompatActivity).supportActionBar?.show()

        val toolbar = (activity?.findViewById<Toolbar>(R.id.toolbar))
        toolbar?.findViewById<TextView>(R.id.toolbar_title)?.text = getString(R.string.punch_info_title)

        val context = activity as Context
        // Before the first load the value may be null, so the adapter starts with an empty list
        // and punchesObserver fills it later.
        val punches = MyApplication.instance.punchManager.getRecentPunchesLiveData().value ?: listOf()
        viewAdapter = PunchAdapter(context, punches.toMutableList())
        viewManager = LinearLayoutManager(context)

        view.findViewById<RecyclerView>(R.id.punch_info_list).apply {
            // use this setting to improve performance if you know that changes
            // in content do not change the layout size of the RecyclerView
            setHasFixedSize(true)
            // use a linear layout manager
            layoutManager = viewManager
            adapter = viewAdapter
        }
        // The initial unsynced count is the size of the repo punch list, or 0 if it has no value
        // yet.
        val unsyncedCount = MyApplication.instance.punchManager.getRepoPunchesLiveData().value?.size ?: 0
        updateCounts(unsyncedCount)

        AppUtils.logEvent(getString(R.string.category_ui),
                getString(R.string.oncreateview), getString(R.string.punchinfofragment), 0L)

    }

    override fun onDestroy() {
        super.onDestroy()
        viewModel.recentRecords?.removeObserver(punchesObserver!!)
        viewModel.pendingRecords?.removeObserver(countObserver!!)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    private fun updateCounts(unSyncedSize: Int) {
        // The total is the recent list size and synced is total minus unsynced; for example, 10
        // recent with 3 unsynced shows 10, 7 and 3.
        val punchSize = MyApplication.instance.punchManager.getRecentPunchesLiveData().value?.size ?: 0
        view?.findViewById<TextView>(R.id.punch_total)?.let {
            val countText = getString(R.string.punch_total, punchSize)
            it.text = highlightCount(countText, punchSize)
        }
        view?.findViewById<TextView>(R.id.punch_synced)?.let {
            val syncedCount = punchSize - unSyncedSize
            val countText = getString(R.string.punch_synced, syncedCount)
            it.text = highlightCount(countText, syncedCount)
        }
        view?.findViewById<TextView>(R.id.punch_unsynced)?.let {
            val countText = getString(R.string.punch_unsynced, unSyncedSize)
            it.text = highlightCount(countText, unSyncedSize)
        }
    }

    /**
     * Enlarges the text 1.3 times and bolds it over as many leading characters as the count has
     * digits, so it relies on the formatted string starting with the number; a count of 12 styles
     * the first two characters.
     */
    private fun highlightCount(countText: String, count: Int): SpannableString {
        val spannable = SpannableString(countText)
        val stringCount = count.toString()
        val length = stringCount.length
        spannable.setSpan(RelativeSizeSpan(1.3f), 0, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        spannable.setSpan(StyleSpan(Typeface.BOLD), 0, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        return spannable
    }

    // Two independent streams. A punch sync that completes does nothing further, while an error
    // falls back to syncOrRefresh. The spinner is dismissed when the location sync ends, and a
    // failed location sync is reported.
    private fun syncPunches() {
        // A completed punch sync needs no action here; the spinner is left to the location stream.
        MyApplication.instance.punchManager.syncPunches()
                .subscribe(Action {
                }, {
                    // If the punch sync fails, the code falls back to uploading pending punches or
                    // refreshing the list.
                    syncOrRefresh()
                })

        MyApplication.instance.punchLocationManager.syncLocations().subscribe(Action {
            activity?.apply {
                runOnUiThread {
                    // The spinner is touched on the UI thread because the callback may run on
                    // another thread; it closes 2000 ms later.
                    spinnerDialog?.dismissAfterDelay(2000L);
                }
            }
        }, { _ ->
            activity?.runOnUiThread {
                spinnerDialog?.dismissAfterDelay(2000L)
                // The failure is shown with an empty title, using the no-connection message.
                showAlert("", resources.getString(R.string.no_internet_connection))
            }
        })
    }

    private fun syncOrRefresh() {
        //If there are unsynced punches, attempt to upload it.  Otherwise, refresh the punch list
        if (MyApplication.instance.punchManager.getRepoPunchesLiveData().value?.size!! > 0) {
            MyApplication.instance.punchManager.uploadPunches().subscribe(Action {
                activity?.runOnUiThread{
                    // After a successful upload, the list is redrawn and the spinner is dismissed
                    // on the UI thread.
                    viewAdapter.notifyDataSetChanged()
                    spinnerDialog?.dismissAfterDelay(2000L);
                }
            }, { _ ->
                activity?.runOnUiThread{
                    // A failed upload dismisses the spinner and shows the no-connection message.
                    spinnerDialog?.dismissAfterDelay(2000L);
                    showAlert("", resources.getString(R.string.no_internet_connection));
                }
            })
        } else {
            // With nothing pending, this only redraws the list with its current data and closes
            // the spinner.
            viewAdapter.notifyDataSetChanged()
            spinnerDialog?.dismissAfterDelay(2000L);
        }
    }
}
