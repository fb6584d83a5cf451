/*
 * Leaf tree node for an employee break, named by its break type.
 */
package com.norvinia.time_attendance.views.tree

import com.norvinia.time_and_attendance.data.employee.EmployeeBreak

class EmployeeBreakItem(private val employeeBreak: EmployeeBreak): TreeItem {
    /**
     * Visibility lives only in this wrapper and starts true; the break object itself is never
     * changed.
     */
    private var visibleState = true

    override fun getChildren(): List<TreeItem> {
        return ArrayList()
    }

    override fun getName(): String? {
        return employeeBreak.break_type
    }

    override fun getData(): Any? {
        return employeeBreak
    }
    override fun getVisible(): Boolean {
        return visibleState
    }

    override fun setVisible(visible: Boolean) {
        visibleState = visible
    }
}
