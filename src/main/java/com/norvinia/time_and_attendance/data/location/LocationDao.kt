package com.norvinia.time_and_attendance.data.location

interface LocationDao {

    fun insert(location: Location2): Long

    fun findByEmployeeId(employeeId: String) : List<Location2>

    /**
     * Returns a list, so one punch may match zero or several locations.
     */
    fun findByPunchUuid(punchUuid: String): List<Location2>

    fun delete(location: Location2)

}
