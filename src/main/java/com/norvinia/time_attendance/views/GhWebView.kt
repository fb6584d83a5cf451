/*
 * WebView that, after normal key handling, tells an optional listener when the Enter key is
 * released.
 */
package com.norvinia.time_attendance.views

import android.content.Context
import android.util.AttributeSet
import android.view.KeyEvent
import android.webkit.WebView
import com.norvinia.time_and_attendance.callbacks.RefreshCallback

class GhWebView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : WebView(context, attrs, defStyleAttr)  {

    var enterKeyListener: RefreshCallback? = null


    /**
     * Super runs first so the page still gets the key; acting only on ACTION_UP fires once per
     * press, and super's result is returned unchanged.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // check target combo
        val result = super.dispatchKeyEvent(event)
        if (event.action == KeyEvent.ACTION_UP && event.keyCode == KeyEvent.KEYCODE_ENTER) {
            enterKeyListener?.onEnterKey()
        }
        return result
    }


}
