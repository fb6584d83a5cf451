/*
 * Single-method listener that hands implementers one non-null UserAccess value.
 */
package com.norvinia.time_and_attendance.callbacks

import com.norvinia.time_and_attendance.data.session.UserAccess

interface DataItemCallback {
    fun onCompanySelected(userAccess: UserAccess)
}
