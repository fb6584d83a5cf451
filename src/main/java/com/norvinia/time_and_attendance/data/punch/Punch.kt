package com.norvinia.time_and_attendance.data.punch

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Room table named after the class. The DAO queries use "punch", which SQLite matches regardless
 * of case.
 */
@Entity
data class Punch (
        @PrimaryKey var uuid: String,
        @ColumnInfo(name = "company_employee_id") var company_employee_id: String?,
        @ColumnInfo(name = "break_id") var break_id: String?,
        @ColumnInfo(name = "gh_id") var gh_id: String?,
        @ColumnInfo(name = "images") var image: String?,
        @ColumnInfo(name = "job_id") var job_id: String?,
        @ColumnInfo(name = "latitude") var latitude: Double?,
        @ColumnInfo(name = "longitude") var longitude: Double?,
        @ColumnInfo(name = "timezone") var timezone: String?,
        @ColumnInfo(name = "punch_time") var punch_time: Long?,
        @ColumnInfo(name = "punch_type") var punch_type: String?,
        @ColumnInfo(name = "punch_elapsed_time") var punchElapsedTime: Long?,
        @ColumnInfo(name = "sync_bln") var sync_bln: Boolean?,
        @ColumnInfo(name = "job_name") var job_name: String?,
        @ColumnInfo(name = "job_path") var job_path: String?,
        @ColumnInfo(name = "break_name") var break_name: String?,
        @ColumnInfo(name = "custom_fields") var customFields: String?,
        @ColumnInfo(name = "address") var address: String?,
        @ColumnInfo(name = "has_custom_fields_files") var has_custom_field_file: Boolean?,
)
