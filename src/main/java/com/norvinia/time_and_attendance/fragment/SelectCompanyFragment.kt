/*
 * Lists the user's company accesses from UserSession in a searchable RecyclerView, and switches
 * the session to whichever entry the user picks. Choosing an entry shows a spinner, applies that
 * access and employee id to UserSession, then requests the employee's data on an io thread. The
 * request's success and error subscribers wrap the presenter built with this fragment. The
 * fragment's ResultCallbacks methods then either alert the error or replace the activity with
 * NavigationActivity. Both of those methods post to the UI thread, because the request subscribes
 * on Schedulers.io() and never calls observeOn.
 */
package com.norvinia.time_and_attendance.fragment

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.core.view.isVisible
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import io.reactivex.schedulers.Schedulers
import com.norvinia.time_and_attendance.R
import com.norvinia.time_and_attendance.activity.NavigationActivity
import com.norvinia.time_and_attendance.callbacks.DataItemCallback
import com.norvinia.time_and_attendance.data.session.UserAccess
import com.norvinia.time_and_attendance.data.session.UserSession
import com.norvinia.time_and_attendance.login.SelectCompanyPresenter
import com.norvinia.time_and_attendance.network.ServerApi
import com.norvinia.time_and_attendance.util.AppUtils
import com.norvinia.time_and_attendance.views.listeners.ResultCallbacks
import com.norvinia.time_attendance.adapter.CompanyAdapter
import com.norvinia.time_attendance.util.setOnSafeClickListener

class SelectCompanyFragment : BaseDialogFragment(), DataItemCallback, ResultCallbacks {

    private val presenter = SelectCompanyPresenter(this)
    private var titleBarVisible: Boolean = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View?
    {
        return inflater.inflate(R.layout.fragment_select_company, container, false)
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?)
    {
        super.onViewCreated(view, savedInstanceState)

        // The fragment must be created with an arguments bundle, because the !! throws when
        // arguments is null. A bundle without the "titleBar" key defaults to true, which shows the
        // fragment's own toolbar.
        titleBarVisible = arguments?.getBoolean("titleBar", true)!!

        if (titleBarVisible)
        {
            view.findViewById<View>(R.id.toolbar).visibility = View.VISIBLE
        }
        else
        {
            // With its own toolbar hidden, the fragment instead reveals the hosting activity's
            // toolbar and retitles it with the switch_account string.
            view.findViewById<View>(R.id.toolbar).visibility = View.GONE
            activity?.findViewById<View>(R.id.toolbar)?.let { it.isVisible = true }
            activity?.findViewById<View>(R.id.toolbar)?.findViewById<TextView>(R.id.toolbar_title)?.text = getString(R.string.switch_account)
        }

        view.findViewById<View>(R.id.back_button).setOnSafeClickListener {
            // Going back pops the navigation back stack rather than finishing the activity.
            androidx.navigation.fragment.NavHostFragment.findNavController(this@SelectCompanyFragment).popBackStack()
        }

        val context = activity as Context

        // The adapter reads UserSession.accessList directly and gets this fragment as its item
        // callback, so taps on a row come back into this class.
        viewAdapter = CompanyAdapter(context, UserSession.accessList, this)
        viewManager = LinearLayoutManager(context)

        view.findViewById<RecyclerView>(R.id.company_list).also {
            // Fixed size lets RecyclerView skip re-measuring itself when the adapter's contents
            // change, which happens on every filter pass.
            it.setHasFixedSize(true)
            it.layoutManager = viewManager
            it.adapter = viewAdapter
        }

        val searchCompany = view.findViewById<SearchView>(R.id.search_company)

        searchCompany.setOnSafeClickListener {
            // Tapping the collapsed search icon expands it into an editable field.
            searchCompany.isIconified = false
        }

        searchCompany.setOnQueryTextListener(object : SearchView.OnQueryTextListener
                                             {
                                                 override fun onQueryTextChange(newText: String?): Boolean {
                                                     // Every keystroke runs the adapter's Filter, so the
                                                     // list narrows as the user types. Returning true
                                                     // marks the event handled.
                                                     viewAdapter.filter.filter(newText)
                                                     return true
                                                 }

                                                 override fun onQueryTextSubmit(query: String?): Boolean {
                                                     // A non-empty submit needs no work because
                                                     // onQueryTextChange has already filtered on the same
                                                     // text. Only an empty query resets the filter to "",
                                                     // and a null query does nothing.
                                                     query?.let { if (it.isEmpty()) viewAdapter.filter.filter("") }

                                            return true
                                        }
                                    })

        AppUtils.logEvent(
            getString(R.string.category_ui),
            getString(R.string.onviewcreated),
            getString(R.string.selectcompanyfragment),
            0L)
    }

    /**
     * Both lateinit fields are first set in onViewCreated, so the search listener and anything
     * else that reads them before then throws UninitializedPropertyAccessException.
     */
    private lateinit var viewManager: RecyclerView.LayoutManager

    private lateinit var viewAdapter: CompanyAdapter

    override fun onCompanySelected(userAccess: UserAccess) {
        showSpinner("", false)

        // The session switches to the new access before the request is made, so a failed request
        // leaves UserSession on the selected company.
        UserSession.applyUserAccess(userAccess)

        UserSession.updateEmployeeId(userAccess.company_employee_id)


        // The success subscriber gets both the presenter and the chosen access, while the error
        // subscriber gets only the presenter.
        ServerApi.getEmployeeData(userAccess.company_employee_id)
            .subscribeOn(Schedulers.io())
            .subscribe(SelectCompanyPresenter.SelectCompanyCallback(presenter, userAccess), SelectCompanyPresenter.SelectCompanyErrorCallback(presenter))
    }


    override fun showError(message: String) {
        activity?.runOnUiThread {
            // The spinner is hidden before the alert so the two never overlap. The alert title is
            // the app name.
            hideSpinner()
            showAlert(getString(R.string.app_name), message)
        }
    }

    override fun openNavigation()
    {
        // Reported from the io thread of the employee-data request.
        activity?.runOnUiThread {
        AppUtils.logEvent(
            getString(R.string.category_ui),
            getString(R.string.gotonextscreen),
            getString(R.string.selectcompanyfragment),
            0L)

        val intent = Intent(
            activity,
            NavigationActivity::class.java
        )

        // The spinner is cleared before the activity finishes. Finishing first means this
        // selection screen is not left beneath NavigationActivity on the back stack.
        hideSpinner()

        activity?.finish()

        startActivity(intent)
        }
    }
}
