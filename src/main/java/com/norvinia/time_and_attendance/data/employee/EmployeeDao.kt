/*
 * Declares the Employee table's data access: an insert-or-replace that returns the row id, an
 * update keyed by company_employee_id, a full read and a single-row lookup by id.
 */
package com.norvinia.time_and_attendance.data.employee

/**
 * Data access for the Employee table; EmployeeDao_Impl is the implementation.
 */
interface EmployeeDao {

    /**
     * Inserts or replaces the whole row and returns its SQLite row id.
     */
    fun persistEmployee(employee: Employee): Long

    /**
     * Overwrites the row with the same company_employee_id; a missing row changes nothing.
     */
    fun updateEmployeeStatusWithPunch(employee: Employee)

    fun getAll(): List<Employee>

    /**
     * Returns null when no row has that id.
     */
    fun fetchEmployeeById(employeeId: String): Employee?
}
