/*
 * Single row of the tree list: it shows a node's name, indents it by depth and adds a group
 * indicator for nodes with children. GhExpandableListView creates one per node and calls bind with
 * its row index and depth. When the row is tapped, the list reads group, collapsed, layer and
 * index back from it.
 */
package com.norvinia.time_attendance.views.tree

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.norvinia.time_and_attendance.R
import com.norvinia.time_and_attendance.application.MyApplication
import com.norvinia.time_and_attendance.callbacks.TreeNodeCallback
import com.norvinia.time_attendance.util.setOnSafeClickListener

class TreeItemView(context: Context): LinearLayout(context, null) {
    var itemName: TextView
    var groupIndicator: ImageView
    var itemLayout: LinearLayout
    var group = false
    /**
     * True while a group's descendant rows are hidden; a new row starts false, so groups start
     * expanded.
     */
    var collapsed = false
    var layer = 0
    var index = 0
    var item: TreeItem? = null
    var visible = true

    init {
        LayoutInflater.from(context).inflate(
            R.layout.tree_list_item, this, true
        )
        itemName = findViewById(R.id.job_title)
        groupIndicator = findViewById(R.id.groupIndicator)
        itemLayout = findViewById(R.id.item_layout)
    }

    fun bind(index:Int, layer: Int, item: TreeItem, listener: TreeNodeCallback) {
        this.item = item
        this.index = index
        this.layer = layer

        val scale = MyApplication.instance.resources.displayMetrics.density
        // Indent is 20 dp per layer converted to pixels; for example, layer 2 at density 2.0 gives
        // 80 px.
        val padding = ((layer * 20) * scale).toInt()
        itemLayout.setPadding(padding, 0, 0, 0)

        // Nodes with children are drawn as groups, in the group color and with an indicator.
        if (item.getChildren().isNotEmpty()) {
            group = true
            itemName.setTextColor(
                ContextCompat.getColor(MyApplication.instance.applicationContext,
                    R.color.tree_group)
            )
            // A newly built view has collapsed false, so groups start with group_indicator_up.
            val indicator = if (collapsed) R.drawable.group_indicator else R.drawable.group_indicator_up
            groupIndicator.setImageDrawable(
                ContextCompat.getDrawable(context, indicator)
            )
        } else {
            itemName.setTextColor(
                ContextCompat.getColor(MyApplication.instance.applicationContext,
                    R.color.tree_item)
            )
        }
        groupIndicator.visibility = if (group) View.VISIBLE else View.GONE
        itemName.text = item.getName()

        // The tap passes this row to the listener, which reads its fields to decide what to do.
        this.setOnSafeClickListener {
            listener.onTreeNodeSelected(this)
        }

        // Nodes already hidden by the filter start GONE.
        visibility = if (!item.getVisible()) View.GONE else View.VISIBLE
    }
}
