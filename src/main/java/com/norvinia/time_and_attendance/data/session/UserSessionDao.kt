/*
 * Declares one operation, insert, which stores a UserSessionSnapshot and returns a Long.
 */
package com.norvinia.time_and_attendance.data.session

interface UserSessionDao {

    fun insert(session: UserSessionSnapshot): Long
}
