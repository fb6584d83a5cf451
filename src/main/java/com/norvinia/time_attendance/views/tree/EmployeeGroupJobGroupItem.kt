/*
 * Leaf tree node for one group name of a group job; its data is the whole job, not the group
 * string.
 */
package com.norvinia.time_attendance.views.tree

import com.norvinia.time_and_attendance.data.employee.EmployeeGroupJob

class EmployeeGroupJobGroupItem(private val job: EmployeeGroupJob, private val group: String): TreeItem {
    /**
     * Kept per wrapper, starting true, and never written back to the job.
     */
    private var visibleState = true

    override fun getChildren(): List<TreeItem> {
        return ArrayList()
    }

    override fun getName(): String? {
        return group
    }

    override fun getData(): Any? {
        return job
    }

    override fun getVisible(): Boolean {
        return visibleState
    }

    override fun setVisible(visible: Boolean) {
        visibleState = visible
    }
}
