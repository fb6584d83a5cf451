/*
 * Single-method listener that hands implementers one non-null CustomField value.
 */
package com.norvinia.time_and_attendance.callbacks

import com.norvinia.time_and_attendance.data.employee.CustomField

interface CustomFieldCallback {
    fun onCustomFieldSelected(customField: CustomField)
}
