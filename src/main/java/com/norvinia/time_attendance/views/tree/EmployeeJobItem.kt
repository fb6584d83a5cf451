/*
 * Tree node for a job and its nested child jobs, with name and visibility read from and written to
 * the job.
 */
package com.norvinia.time_attendance.views.tree

import com.norvinia.time_and_attendance.data.employee.EmployeeJob

class EmployeeJobItem(private val job: EmployeeJob): TreeItem {

    /**
     * Wraps each child afresh on every call; a null child throws NullPointerException.
     */
    override fun getChildren(): List<TreeItem> {
        val groupList = ArrayList<TreeItem>()
        for (childJob in job.children) {
            groupList.add(EmployeeJobItem(childJob!!))
        }
        return groupList
    }

    override fun getName(): String? {
        return job.job_name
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
