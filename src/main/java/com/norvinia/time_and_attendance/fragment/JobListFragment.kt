/*
 * Shows the employee's jobs as a searchable expandable list and, when one is picked, publishes it
 * to the punch manager's live data. Items come from the flat job list when it has entries,
 * otherwise from the group job list, and onObjectSelected uses the same order to decide how to
 * cast the picked item. The ItemFilter gets this fragment as its callback, and onTreeNodesLoaded
 * puts the items it reports into the list view. The punchTag argument decides which live data
 * receives the selection.
 */
package com.norvinia.time_and_attendance.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.constraintlayout.widget.ConstraintLayout
import com.norvinia.time_and_attendance.R
import com.norvinia.time_and_attendance.application.MyApplication
import com.norvinia.time_and_attendance.callbacks.ObjectCallback
import com.norvinia.time_and_attendance.callbacks.TreeNodeListCallback
import com.norvinia.time_and_attendance.data.employee.EmployeeGroupJob
import com.norvinia.time_and_attendance.data.employee.EmployeeJob
import com.norvinia.time_and_attendance.data.employee.GhModelEmployee
import com.norvinia.time_and_attendance.util.AppUtils
import com.norvinia.time_attendance.util.setOnSafeClickListener
import com.norvinia.time_attendance.views.tree.EmployeeGroupJobItem
import com.norvinia.time_attendance.views.tree.EmployeeJobItem
import com.norvinia.time_attendance.views.tree.GhExpandableListView
import com.norvinia.time_attendance.views.tree.ItemFilter
import com.norvinia.time_attendance.views.tree.TreeItem

class JobListFragment : BaseDialogFragment(), TreeNodeListCallback, ObjectCallback {
    private var treeAdapter: ItemFilter? = null
    private val jobs = GhModelEmployee.getJobs()
    private val groupJobs = GhModelEmployee.getGroupJobs()
    private var punchTag = ""

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_job_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // A missing key gives an empty tag, which sends the selection to the job live data; the !!
        // means the fragment must be created with an arguments bundle.
        punchTag = arguments?.getString("punchTag", "")!!

        if (jobs.isNotEmpty()) {
            // This local list shadows the jobs field: this.jobs is the model's list, while jobs
            // here collects the tree items.
            val jobs = ArrayList<TreeItem>()
            // A "none" entry is offered when no job has to be picked
            if (!GhModelEmployee.isJobCaptureRequired()) jobs.add(EmployeeJobItem(EmployeeJob("", getString(R.string.none), true, mutableListOf())))
            for (element: EmployeeJob in this.jobs) {
                jobs.add(EmployeeJobItem(element))
            }
            treeAdapter = ItemFilter(jobs, this)
            requireView().findViewById<GhExpandableListView>(R.id.expand_list).setData(jobs)
            requireView().findViewById<GhExpandableListView>(R.id.expand_list).setItemSelectedListener(this)
            // Starts from an empty query, the same call the search box makes when its text is
            // cleared.
            treeAdapter?.filter("")
        } else if (groupJobs.isNotEmpty()) {
            val jobs = ArrayList<TreeItem>()
            // The group-job "none" entry has empty ids and the localized none text as its job
            // name, which onObjectSelected later maps back to null.
            if (!GhModelEmployee.isJobCaptureRequired()) jobs.add(EmployeeGroupJobItem(EmployeeGroupJob("", "", getString(R.string.none), true, ArrayList())))
            for (element: EmployeeGroupJob in this.groupJobs) {
                jobs.add(EmployeeGroupJobItem(element))
            }
            treeAdapter = ItemFilter(jobs, this)
            requireView().findViewById<GhExpandableListView>(R.id.expand_list).setData(jobs)
            requireView().findViewById<GhExpandableListView>(R.id.expand_list).setItemSelectedListener(this)
            treeAdapter?.filter("")
        }
        // Checks the fields, not the shadowing locals, so the empty-state layout appears only when
        // the model has neither jobs nor group jobs.
        if (jobs.isEmpty() && groupJobs.isEmpty()) {
            requireView().findViewById<ConstraintLayout>(R.id.list_empty).visibility = View.VISIBLE
        }

        requireView().findViewById<SearchView>(R.id.search_jobs).setOnSafeClickListener {
            requireView().findViewById<SearchView>(R.id.search_jobs).isIconified = false
        }
        requireView().findViewById<SearchView>(R.id.search_jobs).setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(s: String?): Boolean {
                // Filtering runs only on submit; typed text alone does not narrow the list.
                treeAdapter?.filter(s)
                AppUtils.hideKeyboard(view)
                return true
            }

            override fun onQueryTextChange(s: String?): Boolean {
                // Clearing the query restores the full list at once, without a submit.
                if (s?.isEmpty() == true) {
                    treeAdapter?.filter("")
                }
                return true
            }
        })

        view.findViewById<TextView>(R.id.toolbar_title)?.text = getString(R.string.job_list_title)
        AppUtils.logEvent(getString(R.string.category_ui), getString(R.string.oncreateview), getString(R.string.joblistfragment), 0)
    }

    override fun onObjectSelected(item: Any) {
        if (jobs.isNotEmpty()) {
            // In this branch the list was built from EmployeeJobItem, so the picked object is
            // taken as an EmployeeJob.
            val job = item as EmployeeJob?
            var selected: EmployeeJob? = job
            // The none entry is matched by job name, not id, so any job whose name equals the
            // localized none text also publishes null.
            if (job?.job_name?.compareTo(getString(R.string.none)) == 0) {
                selected = null
            }
            // Only the exact tag "clock_in" targets the current-job live data; every other tag,
            // including the empty default, targets the job live data.
            if (punchTag != "clock_in") {
                MyApplication.instance.punchManager.getJobLiveData().value = selected
            } else MyApplication.instance.punchManager.getCurrentJobLiveData().value = selected
        } else if (groupJobs.isNotEmpty()) {
            val job = item as EmployeeGroupJob
            // A group job is republished as a plain EmployeeJob built from its id and job name, so
            // observers see one type in both branches.
            var selected: EmployeeJob? = EmployeeJob(job.id, job.job, true, mutableListOf())
            if (selected?.job_name?.compareTo(getString(R.string.none)) == 0) {
                selected = null
            }
            if (punchTag == "clock_in") {
                MyApplication.instance.punchManager.getCurrentJobLiveData().value = selected

            } else MyApplication.instance.punchManager.getJobLiveData().value = selected

        }
    }

    /**
     * Called through TreeNodeListCallback; replaces the list contents with the given items, such
     * as the results of a filter run.
     */
    override fun onTreeNodesLoaded(items: List<TreeItem>) {
        requireView().findViewById<GhExpandableListView>(R.id.expand_list).setData(items)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
