package com.norvinia.time_attendance.views

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import androidx.core.widget.NestedScrollView

class GhNestedScrollView(
    context: Context,
    attributeSet: AttributeSet
) : NestedScrollView(context, attributeSet){

    var view: View? = null
    var bound: Rect = Rect()

    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {

        // Take the bound from the embedded view's hit rectangle, if there is a view
        view?.apply {
            // getHitRect fills bound in the parent's coordinates; with no view set, bound stays
            // empty and never contains a touch.
            getHitRect(bound)
        }
        // Adding scrollY moves the touch into scrolled-content coordinates, e.g. touch y 100 at
        // scrollY 400 is tested at 500.
        if (bound.contains(event.x.toInt(), event.y.toInt() + scrollY)) {
            // Belongs to view, let touch be passed to view instead of nestedScrollView
            return false
        }

        return super.onInterceptTouchEvent(event)
    }


    fun setMapView(mapView: View) {
        this.view = mapView
    }

}
