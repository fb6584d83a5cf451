/*
 * Tree node that the list view draws and the filter shows or hides.
 */
package com.norvinia.time_attendance.views.tree

interface TreeItem {
    fun getChildren(): List<TreeItem>
    fun getName(): String?
    fun getData(): Any?
    fun getVisible(): Boolean
    fun setVisible(visible: Boolean)
}
