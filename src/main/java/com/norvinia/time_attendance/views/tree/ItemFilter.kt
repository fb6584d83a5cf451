/*
 * Android Filter that hides tree nodes whose names do not contain the query, ignoring case, by
 * setting each node's visible flag in place. performFiltering first marks every node visible. For
 * a non-null query it then runs a second pass that shows matching leaves, every node under a
 * matching group, and any group with a visible descendant. publishResults hands the same list, now
 * flagged, to the listener.
 */
package com.norvinia.time_attendance.views.tree

import android.widget.Filter
import com.norvinia.time_and_attendance.callbacks.TreeNodeListCallback
import java.util.Locale

class ItemFilter(itemList: List<TreeItem>, dataChangedListener: TreeNodeListCallback): Filter() {
    private val items = itemList
    private val listener = dataChangedListener
    override fun performFiltering(query: CharSequence?): FilterResults {
        val results = FilterResults()
        for(item in this.items) {
            filterItem(item, query, true)
        }
        // Perform actual filtering
        if (query != null) {
            for(item in this.items) {
                filterItem(item, query, false)
            }
        }

        // The returned list is the input list itself; only visibility flags differ.
        results.values = this.items
        results.count = this.items.size



        return results
    }

    override fun publishResults(query: CharSequence?, results: FilterResults?) {
        // An empty input list gives count 0, so the listener is not called.
        if (results == null || results.count != 0) {
            listener.onTreeNodesLoaded(results?.values as List<TreeItem>)
        }
    }

    private fun filterItem(item: TreeItem, query: CharSequence?, init: Boolean) {
        if (item.getChildren().isNotEmpty()) {
            // Group item
            matchItem(item, query, init)
        } else {
            // Leaf item
            if (!init) {
                item.setVisible(item.getName()!!.lowercase(Locale.getDefault()).indexOf(query.toString().lowercase(Locale.getDefault()),
                    0, true) != -1)
            } else {
                item.setVisible(init)
            }
        }
    }

    /**
     * Returns whether the node ends up visible. Example, query "ar": a group Office with leaves
     * Clerk and Cart shows Cart, hides Clerk, and stays visible; a group named Warehouse shows all
     * its children.
     */
    private fun matchItem(item: TreeItem?, query: CharSequence?, init: Boolean): Boolean {
        if (item == null) return false
        if (item.getChildren().isEmpty()) {
            // A leaf
            if (!init) {
                item.setVisible(item.getName()!!.lowercase(Locale.getDefault()).indexOf(query.toString().lowercase(Locale.getDefault()),
                    0, true) != -1)
            } else {
                item.setVisible(init)
            }
            return item.getVisible()
        } else {
            if (item.getName()!!.lowercase(Locale.getDefault()).indexOf(query.toString().lowercase(Locale.getDefault()),
                    0, true) != -1) {
                for(child in item.getChildren()) {
                    matchItem(child, query, true)
                }
                item.setVisible(true)
                return true
            } else {
                var result = false
                for(child in item.getChildren()) {
                    val childVisible = matchItem(child, query, init)
                    result = result || childVisible
                }
                item.setVisible(result)
                return result
            }

        }
    }
}
