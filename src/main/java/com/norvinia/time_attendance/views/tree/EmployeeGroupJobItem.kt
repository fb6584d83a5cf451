/*
 * Tree node for a group job; its children are one leaf per entry in its groups list, each carrying
 * this same job as data.
 */
package com.norvinia.time_attendance.views.tree

import com.norvinia.time_and_attendance.data.employee.EmployeeGroupJob

class EmployeeGroupJobItem(private val job: EmployeeGroupJob): TreeItem {
    override fun getChildren(): List<TreeItem> {
        // New leaf wrappers are made on every call, so their visibility starts true each time,
        // apart from the job's own flag.
        val groupList = ArrayList<TreeItem>()
        for (group in job.groups) {
            groupList.add(EmployeeGroupJobGroupItem(job, group))
        }
        return groupList
    }

    override fun getName(): String? {
        return job.job
    }

    override fun getData(): Any? {
        return job
    }

    override fun getVisible(): Boolean {
        return job.visible
    }

    override fun setVisible(visible: Boolean) {
        job.visible = visible
    }
}
