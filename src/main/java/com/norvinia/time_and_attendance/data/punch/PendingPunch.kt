/*
 * Gathers a punch's data in memory before it is stored, and records the time, boot-relative time
 * and zone when it is constructed.
 */
package com.norvinia.time_and_attendance.data.punch

import android.os.SystemClock
import com.norvinia.time_and_attendance.data.employee.CustomFieldValue
import java.util.TimeZone

class PendingPunch(company_employee_id: String, punch_type: String) {
    var companyEmployeeId: String = company_employee_id
    var punchType: String = punch_type
    /**
     * Whole seconds since the epoch, truncated, so 12,345 ms becomes 12.
     */
    var punchTime: Long = System.currentTimeMillis() / 1000
    var ghId: String? = null
    var image: String? = null
    var breakId: String? = null
    var jobId: String? = null
    var jobName: String? = null
    var breakName: String? = null
    var address: String? = null
    var latitude: Double? = null
    var longitude: Double? = null
    var timezone: String = TimeZone.getDefault().id
    /**
     * Seconds since device boot, which keep counting steadily even if the wall clock is changed.
     */
    var punchElapsedTime: Long? = SystemClock.elapsedRealtime() / 1000
    var customFields: Map<String, CustomFieldValue> = mapOf()
    var jobPath: String = ""
    var hasCustomFieldFile: Boolean = false

    companion object
}
