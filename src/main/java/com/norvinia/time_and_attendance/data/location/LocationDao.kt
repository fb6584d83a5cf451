package com.norvinia.time_and_attendance.data.location

interface LocationDao {

    fun insert(location: TrackedLocation): Long

    fun findByEmployeeId(employeeId: String) : List<TrackedLocation>

    /**
     * Returns a list, so one punch may match zero or several locations.
     */
    fun findByPunchUuid(punchUuid: String): List<TrackedLocation>

    fun delete(location: TrackedLocation)

}
