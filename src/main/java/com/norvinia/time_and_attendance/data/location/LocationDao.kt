package com.norvinia.time_and_attendance.data.location

interface LocationDao {

    fun insert(location: Location): Long

    fun findByEmployeeId(employeeId: String) : List<Location>

    /**
     * Returns a list, so one punch may match zero or several locations.
     */
    fun findByPunchUuid(punchUuid: String): List<Location>

    fun delete(location: Location)

}
