/*
 * Scrollable tree list that flattens TreeItem nodes into one column of TreeItemView rows, each
 * indented by depth. setData rebuilds every row in depth-first order, so a row's descendants are
 * always the unbroken run of rows after it with a greater layer. onTreeNodeSelected relies on that
 * order to expand or collapse a group by scanning forward. Tapping a leaf pops the navigation back
 * stack and hands the leaf's data to the listener set through setItemSelectedListener.
 */
package com.norvinia.time_attendance.views.tree

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.navigation.findNavController
import com.norvinia.time_and_attendance.R
import com.norvinia.time_and_attendance.callbacks.ObjectCallback
import com.norvinia.time_and_attendance.callbacks.TreeNodeCallback

class GhExpandableListView(
    context: Context,
    attributeSet: AttributeSet
) : NestedScrollView(context, attributeSet), TreeNodeCallback {
    /**
     * Same order as the rows in listLayout; a row's index is its position here.
     */
    private val itemViews = ArrayList<TreeItemView>()
    private val listLayout: LinearLayout
    private var items: List<TreeItem> = listOf()
    /**
     * Next row index handed to bind; reset by setData.
     */
    private var rowCount = 0
    private var itemSelectedListener: ObjectCallback? = null

    init {
        LayoutInflater.from(context).inflate(
            R.layout.gh_expandable_list_view, this, true
        )
        listLayout = findViewById(R.id.list_view_layout)
    }

    /**
     * Discards all existing rows and row state before building rows for the new list.
     */
    fun setData(items: List<TreeItem>) {
        listLayout.removeAllViews()
        itemViews.clear()
        rowCount = 0
        this.items = items

        addItems(this.items, 0)
    }

    fun setItemSelectedListener(listener: ObjectCallback) {
        this.itemSelectedListener = listener
    }

    /**
     * Pre-order walk: a node's row is added before its children's rows, which sit one layer
     * deeper.
     */
    private fun addItems(items: List<TreeItem>, layer: Int) {
        for (item in items) {
            val itemView = TreeItemView(context)
            itemView.bind(rowCount, layer, item, this)
            listLayout.addView(itemView)
            itemViews.add(itemView)
            rowCount++
            if (item.getChildren().isNotEmpty()) {
                // Recursive call
                addItems(item.getChildren(), layer + 1)
            }
        }
    }

    override fun onTreeNodeSelected(item: TreeItemView) {
        if (item.group) {
            // collapsed is true while the group's rows are hidden; the tap flips it below, so the
            // indicator shows the state the group is about to take.
            val indicator = if (item.collapsed) R.drawable.group_indicator_up else R.drawable.group_indicator
            item.groupIndicator.setImageDrawable(
                ContextCompat.getDrawable(context, indicator)
            )
            if (item.collapsed) {
                // Show the children, but for those hidden by the filter or a collapsed subgroup
                var i = item.index + 1
                // Example: rows A(0), B(1, collapsed), C(2), D(1); expanding A shows B, skips C
                // inside B, then shows D and stops at the end.
                while (i < itemViews.size && itemViews[i].layer > item.layer) {
                    val row = itemViews[i]
                    // Rows the filter hid stay hidden
                    row.visibility = if (row.item!!.getVisible()) View.VISIBLE else View.GONE
                    i++
                    // The rows of a collapsed subgroup stay hidden
                    if (row.group && row.collapsed) {
                        while (i < itemViews.size && itemViews[i].layer > row.layer) i++
                    }
                }
                item.collapsed = false
            } else {
                // Hide all children
                var i = item.index + 1
                // Nested groups keep their collapsed flag, so expanding this group again restores
                // their hidden rows.
                while (i < itemViews.size && itemViews[i].layer > item.layer) {
                    itemViews[i].visibility = View.GONE
                    i++
                }
                item.collapsed = true
            }
        } else {
            // This is a leaf
            findNavController().popBackStack()
            // Runs after the back stack pop; a leaf whose data is null throws here.
            itemSelectedListener?.onObjectSelected(item.item!!.getData()!!)
        }
    }
}
