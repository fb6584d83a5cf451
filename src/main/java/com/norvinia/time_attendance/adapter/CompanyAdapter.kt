/*
 * Shows each UserAccess entry as a RecyclerView row with its company_name, and passes a tapped
 * entry to the DataItemCallback. Filtering is handled by a CompanyFilter that receives both the
 * entry list and this adapter.
 */
package com.norvinia.time_attendance.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.norvinia.time_and_attendance.R
import com.norvinia.time_and_attendance.callbacks.DataItemCallback
import com.norvinia.time_and_attendance.data.session.UserAccess
import com.norvinia.time_attendance.filter.CompanyFilter
import com.norvinia.time_attendance.util.setOnSafeClickListener

class CompanyAdapter(
    private val context: Context,
    var companyList: List<UserAccess>,
    private val onCompanyClickedListener: DataItemCallback
) :
    RecyclerView.Adapter<CompanyAdapter.CompanyViewHolder>(), Filterable {

    /**
     * Created lazily by getFilter and then reused. It keeps the list that companyList held at that
     * first call, even if companyList is reassigned later.
     */
    private var companyFilter: CompanyFilter? = null

    // Create new views (invoked by the layout manager)
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CompanyViewHolder {
        val layout = LayoutInflater.from(parent.context).inflate(
            R.layout.company_row,
            parent,
            false
        ) as ConstraintLayout

        return CompanyViewHolder(layout)
    }

    override fun getItemCount(): Int {
        return companyList.size
    }

    override fun onBindViewHolder(holder: CompanyViewHolder, position: Int) {

        holder.layout.setOnSafeClickListener {
            // The lambda indexes companyList with the position captured at bind time. The entry
            // reported is whatever sits at that index when the row is tapped, so a list changed
            // without rebinding hands back a different entry.
            onCompanyClickedListener.onCompanySelected(companyList[position])
        }

        val companyName = holder.layout.findViewById<TextView>(R.id.company_name)
        companyName.text = companyList[position].company_name
    }

    class CompanyViewHolder(
        val layout: ConstraintLayout
    ) : RecyclerView.ViewHolder(layout)

    override fun getFilter(): Filter {
        if (companyFilter == null)
            companyFilter = CompanyFilter(companyList, this)
        return companyFilter!!
    }
}
