package com.norvinia.time_and_attendance.views.listeners

/**
 * Shows, hides and refreshes a list that the implementer owns.
 */
interface PortalLoginView {
    fun showList()
    fun hideList()
    fun onListRefresh()
}
