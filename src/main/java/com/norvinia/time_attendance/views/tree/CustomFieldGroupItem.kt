/*
 * Wraps a custom field group as a tree node; name and visibility are read from and written to the
 * group itself, so filter changes stay in the data.
 */
package com.norvinia.time_attendance.views.tree

import com.norvinia.time_and_attendance.data.employee.CustomFieldGroup

class CustomFieldGroupItem(private val fieldGroup: CustomFieldGroup): TreeItem {

    /**
     * Builds fresh wrappers on every call; each child is cast to CustomFieldGroup, and the cast
     * throws for any other type.
     */
    override fun getChildren(): List<TreeItem> {
        val groupList = ArrayList<TreeItem>()
        for (group in fieldGroup.children) {
            groupList.add(CustomFieldGroupItem(group as CustomFieldGroup))
        }
        return groupList
    }

    override fun getName(): String? {
        return fieldGroup.group_name
    }

    override fun getData(): Any? {
        return fieldGroup
    }

    override fun getVisible(): Boolean {
        return fieldGroup.visible
    }

    override fun setVisible(visible: Boolean) {
        fieldGroup.visible = visible
    }

}
