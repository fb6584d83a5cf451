/*
 * Filters a list of UserAccess entries by company name for a CompanyAdapter. performFiltering
 * builds the matching subset, and publishResults gives that subset to the adapter and refreshes
 * it.
 */
package com.norvinia.time_attendance.filter

import android.widget.Filter
import com.norvinia.time_and_attendance.data.session.UserAccess
import com.norvinia.time_attendance.adapter.CompanyAdapter
import java.util.ArrayList

class CompanyFilter(
    private val companyList: List<UserAccess>,
    private val companyAdapter: CompanyAdapter
) : Filter() {

    /**
     * A copy of the starting list, returned whole when the query is null or empty.
     */
    private val allCompanies = ArrayList(companyList)

    override fun performFiltering(query: CharSequence?): FilterResults {
        val results = FilterResults()

        if (query?.isNotEmpty() == true) {
            val matchingCompanies = ArrayList<UserAccess>()
            val queryString = query.toString()

            for (company in companyList) {
                // This is a case-insensitive substring match, so the query "dep" matches a
                // company_name of "North Depot".
                if (company.company_name.indexOf(queryString, ignoreCase = true) != -1) {
                    matchingCompanies.add(company)
                }
            }

            results.values = matchingCompanies
            results.count = matchingCompanies.size
        } else {
            results.values = allCompanies
            results.count = allCompanies.size
        }

        return results
    }

    override fun publishResults(constraint: CharSequence?, results: FilterResults?) {
        // When a non-empty query matches nothing, the count is 0, and the adapter keeps the list
        // it already shows.
        if (results?.count != 0) {
            companyAdapter.companyList = results?.values as List<UserAccess>
            companyAdapter.notifyDataSetChanged()
        }
    }
}
