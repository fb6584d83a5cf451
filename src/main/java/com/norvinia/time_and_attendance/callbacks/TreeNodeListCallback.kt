/*
 * Single-method listener that delivers a read-only List of TreeItem values at once.
 */
package com.norvinia.time_and_attendance.callbacks

import com.norvinia.time_attendance.views.tree.TreeItem

interface TreeNodeListCallback {
    fun onTreeNodesLoaded(nodes: List<TreeItem>)
}
