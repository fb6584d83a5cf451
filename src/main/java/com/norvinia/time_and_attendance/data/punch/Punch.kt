/*
 * Room entity that stores one punch per row, keyed by uuid, with every other column nullable.
 */
package com.norvinia.time_and_attendance.data.punch

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity
data class Punch (
        @JvmField @PrimaryKey var uuid: String,
        @JvmField @ColumnInfo(name = "company_employee_id") var companyEmployeeId: String?,
        @JvmField @ColumnInfo(name = "break_id") var breakId: String?,
        @JvmField @ColumnInfo(name = "gh_id") var ghId: String?,
        @JvmField @ColumnInfo(name = "image") var image: String?,
        @JvmField @ColumnInfo(name = "job_id") var jobId: String?,
        @JvmField @ColumnInfo(name = "latitude") var latitude: Double?,
        @JvmField @ColumnInfo(name = "longitude") var longitude: Double?,
        @JvmField @ColumnInfo(name = "timezone") var timezone: String?,
        @JvmField @ColumnInfo(name = "punch_time") var punchTime: Long?,
        @JvmField @ColumnInfo(name = "punch_type") var punchType: String?,
        @JvmField @ColumnInfo(name = "punchElaspedTime") var punchElapsedTime: Long?,
        @JvmField @ColumnInfo(name = "sync_bln") var syncBln: Boolean?,
        @JvmField @ColumnInfo(name = "job_name") var jobName: String?,
        @JvmField @ColumnInfo(name = "job_path") var jobPath: String?,
        @JvmField @ColumnInfo(name = "break_name") var breakName: String?,
        @JvmField @ColumnInfo(name = "customFields") var customFields: String?,
        @JvmField @ColumnInfo(name = "address") var address: String?,
        @JvmField @ColumnInfo(name = "has_custom_field_file") var hasCustomFieldFile: Boolean?,
)
