/*
 * Lets the list grow to the height of all its rows by swapping the parent's height constraint for
 * a very large AT_MOST bound, so ListView measures every row rather than only the offered height.
 */
package com.norvinia.time_and_attendance.views

import android.content.Context
import android.util.AttributeSet
import android.widget.ExpandableListView

class CustomExpandableListView(context: Context, attributeSet: AttributeSet) : ExpandableListView(context, attributeSet) {

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val customHeightMeasureSpec = MeasureSpec.makeMeasureSpec(999999,MeasureSpec.AT_MOST)
        super.onMeasure(widthMeasureSpec, customHeightMeasureSpec)
    }
}
