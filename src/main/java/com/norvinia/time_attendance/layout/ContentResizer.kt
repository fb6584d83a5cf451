/*
 * Keeps the activity's root content view sized to the window's visible display frame.
 * startListening sets a flag and registers one listener on the view tree observer, which runs
 * layoutListener on each global layout pass. When the visible frame height changes, layoutListener
 * writes the new height into the root's layout params, lays the root out and requests a new
 * layout. stopListening clears the flag and removes the same listener instance.
 */
package com.norvinia.time_attendance.layout

import android.app.Activity
import android.graphics.Rect
import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

class ContentResizer(private val activity: Activity) {
    private val contentFrame = activity.findViewById<View>(android.R.id.content) as FrameLayout
    val contentView = contentFrame.getChildAt( ROOT_CHILD_INDEX)
    private val contentGroup = activity.findViewById<View>(android.R.id.content) as ViewGroup
    /**
     * rootView is child 0 of the same content frame as contentView, so both name one view.
     */
    val rootView = contentGroup.getChildAt(ROOT_CHILD_INDEX)
    val rootLayoutParams = rootView.layoutParams as FrameLayout.LayoutParams

    /**
     * Starts at 0, so the first pass with a nonzero visible height always resizes.
     */
    private var previousHeight: Int = 0
    private var listening = false

    // Resizes the root view to the visible display frame whenever its height changes
    private val layoutListener = {
        if (listening) {
            val visibleFrame = Rect()
            contentView.getWindowVisibleDisplayFrame(visibleFrame)
            val visibleFrameHeight = visibleFrame.height()
            // Acts only on a height change: a frame going from 1920 to 1100 sets the height to
            // 1100, and later passes at 1100 do nothing.
            if (visibleFrameHeight != previousHeight) {
                val params = rootLayoutParams
                params.height = visibleFrameHeight

                rootView.layout(visibleFrame.left, visibleFrame.top, visibleFrame.right, visibleFrame.bottom)
                contentView.requestLayout()

                previousHeight = visibleFrameHeight
            }
        }
    }

    private val globalLayoutListener = GlobalLayoutAdapter(layoutListener)

    fun startListening() {
        listening = true
        val vto = contentView.viewTreeObserver
        vto.addOnGlobalLayoutListener(globalLayoutListener)
    }

    fun stopListening() {
        listening = false
        val vto = contentView.viewTreeObserver
        // At API 16 and below, the deprecated removal call is used.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
            vto.removeOnGlobalLayoutListener(globalLayoutListener)
        } else {
            vto.removeGlobalOnLayoutListener(globalLayoutListener)
        }
    }

    companion object {
        private const val ROOT_CHILD_INDEX = 0
    }
}
