/*
 * Holds one recorded location as a plain value; only uuid must be set, while the coordinates, ids,
 * sync flag and punch links may all be null.
 */
package com.norvinia.time_and_attendance.data.location

data class Location(
    val uuid: String,
    val company_employee_id: String?,
    val company_id: Int?,
    val latitude: Double?,
    val longitude: Double?,
    val time_stamp: Long?,
    val timezone: String?,
    val device: String?,
    val accuracy: Float?,
    val sync_bln: Boolean?,
    val punch_uuid: String?,
    val punch_type: String?,
    val original_punch_uuid: String?,
    val original_punch_type: String?
)
