/*
 * Dialog that lists the employee's breaks as a searchable tree and publishes the one the user
 * picks. Each EmployeeBreak is wrapped in an EmployeeBreakItem and shown in the
 * GhExpandableListView. An ItemFilter holds the same items with this fragment as its callback, and
 * onTreeNodesLoaded puts filtered results back into the list. A selection reaches
 * onObjectSelected, which sets PunchManager's break LiveData. With no breaks, the empty-state
 * layout is shown and no filter is created.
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
import com.norvinia.time_and_attendance.callbacks.ObjectCallback
import com.norvinia.time_and_attendance.callbacks.TreeNodeListCallback
import com.norvinia.time_and_attendance.data.employee.EmployeeBreak
import com.norvinia.time_and_attendance.data.employee.GhModelEmployee
import com.norvinia.time_and_attendance.data.punch.PunchManager
import com.norvinia.time_and_attendance.util.AppUtils
import com.norvinia.time_attendance.util.setOnSafeClickListener
import com.norvinia.time_attendance.views.tree.EmployeeBreakItem
import com.norvinia.time_attendance.views.tree.GhExpandableListView
import com.norvinia.time_attendance.views.tree.ItemFilter
import com.norvinia.time_attendance.views.tree.TreeItem

class BreakListFragment : BaseDialogFragment(), TreeNodeListCallback, ObjectCallback {

    /**
     * Read once when the fragment instance is built. A later change to the employee's breaks
     * appears only in a new instance.
     */
    private val breaks: List<EmployeeBreak> = GhModelEmployee.getBreaks()
    /**
     * Stays null when there are no breaks, so the search listeners' safe calls then do nothing.
     */
    private var treeAdapter: ItemFilter? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(
            R.layout.fragment_break_list, container, false
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        if (breaks.isNotEmpty()) {
            val items = mutableListOf<TreeItem>()
            breaks.forEach { item ->
                items.add(EmployeeBreakItem(item))
            }
            treeAdapter = ItemFilter(items, this)
            // The list gets the full item set at once, before any filtering, and reports
            // selections to this fragment.
            this.requireView().findViewById<GhExpandableListView>(R.id.break_list).setData(items)
            this.requireView().findViewById<GhExpandableListView>(R.id.break_list).setItemSelectedListener(this)
            // Starts the filter from an empty query, the same call made when the search box is
            // cleared.
            treeAdapter?.filter("")
        }
        else{
            this.requireView().findViewById<ConstraintLayout>(R.id.list_empty).visibility = View.VISIBLE
        }
        val searchbreaks = this.requireView().findViewById<SearchView>(R.id.search_breaks)
        // A tap anywhere on the collapsed search view expands it for typing.
        searchbreaks.setOnSafeClickListener {
            this.requireView().findViewById<SearchView>(R.id.search_breaks).isIconified = false
        }
        searchbreaks.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String?): Boolean {
                // The filter runs only on submit. Typing "lun" changes nothing until the user
                // submits it.
                treeAdapter?.filter(query)
                AppUtils.hideKeyboard(view)
                return true
            }

            override fun onQueryTextChange(newText: String?): Boolean {
                // Only a fully cleared box refilters. Deleting the last character calls
                // filter(""), while partial edits leave the current results in place.
                if(newText != null && newText.isEmpty())
                    treeAdapter?.filter("")
                return true
            }

        })
        val toolbarTitle = view?.findViewById<TextView>(R.id.toolbar_title)
        if(toolbarTitle != null)
            toolbarTitle.text = getString(R.string.break_list_title)

        AppUtils.logEvent(getString(R.string.category_ui), getString(R.string.oncreateview),
            getString(R.string.breaklistfragment), 0L)
    }

    override fun onObjectSelected(obj: Any) {
        // obj must be an EmployeeBreak, or the cast throws. Setting value this way must happen on
        // the main thread, where list callbacks normally run.
        PunchManager.getBreakLiveData().value = obj as EmployeeBreak
    }

    override fun onTreeNodesLoaded(nodes: List<TreeItem>) {
        // view is null once the view is destroyed, so filter results that arrive late are dropped.
        view?.findViewById<GhExpandableListView>(R.id.break_list)?.let{
            it.setData(nodes)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
