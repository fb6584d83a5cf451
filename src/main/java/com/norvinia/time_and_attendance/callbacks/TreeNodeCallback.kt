/*
 * Single-method listener that passes one non-null TreeItemView to implementers.
 */
package com.norvinia.time_and_attendance.callbacks

import com.norvinia.time_attendance.views.tree.TreeItemView

interface TreeNodeCallback {
    fun onTreeNodeSelected(node: TreeItemView)
}
