/*
 * Room queries over the punch table, each returning its list newest first by punch_time.
 */
package com.norvinia.time_and_attendance.data.punch

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update

@Dao
interface PunchDao {
        @Query("SELECT * FROM punch WHERE company_employee_id = :companyEmployeeId ORDER BY punch_time DESC")
        fun getPunchesByEmployee(companyEmployeeId: String): List<Punch>

        @Query("SELECT * FROM punch WHERE company_employee_id = :companyEmployeeId AND sync_bln = 0 ORDER BY punch_time DESC")
        fun getUnsyncedPunches(companyEmployeeId: String): List<Punch>

        @Query("SELECT * FROM punch WHERE job_id = :jobId ORDER BY punch_time DESC")
        fun getPunchesByJob(jobId: String): List<Punch>

        /**
         * Rows are matched by uuid, so a punch with no stored row changes nothing.
         */
        @Update(onConflict = OnConflictStrategy.IGNORE)
        fun updatePunch(punch: Punch)

        /**
         * Returns the SQLite row id of the written row.
         */
        @Insert(onConflict = OnConflictStrategy.REPLACE)
        fun insertPunch(punch: Punch): Long
}
