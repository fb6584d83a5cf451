package com.norvinia.time_and_attendance.data.location

interface LocationDao {

    fun insert(location: TrackedLocation): Long

    fun findByEmployeeId(employeeId: String) : List<TrackedLocation>

    /**
     * Despite its name, returns every location of the employee, not those of one punch.
     */
    fun findByPunchUuid(companyEmployeeId: String): List<TrackedLocation>

    fun delete(location: TrackedLocation)

}
