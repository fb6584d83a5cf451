/*
 * Shows a loading dialog built from gh_spinner, either full-screen or wrap-content, and can
 * dismiss it later on the main thread. Each show call dismisses and replaces any dialog this
 * instance still holds, so one instance has at most one dialog open. The context from the last
 * show is kept so that dismissAfterDelay can check that the activity is still alive.
 */
package com.norvinia.time_and_attendance.views

import android.app.Dialog
import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import com.norvinia.time_and_attendance.R

class SpinnerDialog {

    var dialog: Dialog? = null
    private var progressBar: ProgressBar? = null
    var context: Context? = null

    /**
     * Uses no title and the full-screen, half-white layout.
     */
    fun showSpinner(context: Context): Dialog? {
        return createSpinner(context)
    }

    private fun createSpinner(context: Context): Dialog? {
        return createSpinner(context, null, false)
    }

    fun showSpinner(
        context: Context, title: String?, shouldWrapContent: Boolean
    ): Dialog? {
        return createSpinner(context, title, shouldWrapContent)
    }

    private fun createSpinner(
        context: Context, title: String?, shouldWrapContent: Boolean
    ): Dialog? {
        return buildSpinnerDialog(context, title, shouldWrapContent)
    }

    private fun buildSpinnerDialog(
        context: Context, title: String?, shouldWrapContent: Boolean
    ): Dialog? {
        val layoutInflater =
            context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // Inflated without a parent, so the window size set below decides the view's size.
        val view: View = layoutInflater.inflate(R.layout.gh_spinner, null)
        progressBar = view.findViewById(R.id.outLinear)
        this.context = context
        if (title != null) {
            val titleView = view.findViewById<TextView>(R.id.id_title)
            titleView.text = title
        }

        val size: Int
        // The wrap-content style drops the background. The full-screen style adds a halfWhite
        // backdrop. The progress bar is hidden in both cases.
        if (shouldWrapContent) {
            view.background = null
            size = ViewGroup.LayoutParams.WRAP_CONTENT
            if (progressBar != null) {
                progressBar!!.isVisible = false
            }
        } else {
            view.background =
                ColorDrawable(ContextCompat.getColor(context, R.color.halfWhite))
            size = ViewGroup.LayoutParams.MATCH_PARENT
            if (progressBar != null) {
                progressBar!!.isVisible = false
            }
        }

        if (dialog != null) {
            // Dismisses the earlier dialog before its reference is replaced, so it is not left on
            // screen with no handle.
            dialog!!.dismiss()
            dialog = null
        }
        dialog = Dialog(context, R.style.NewDialog)
        dialog!!.setContentView(view)
        // The dialog cannot be cancelled and has no cancel listener, so it closes only through
        // dismiss.
        dialog!!.setCancelable(false)
        dialog!!.setOnCancelListener(null)
        // The same size is used for width and height. MATCH_PARENT fills the window, while
        // WRAP_CONTENT fits the view.
        dialog!!.window?.setLayout(size, size)
        dialog!!.show()
        return dialog
    }

    /**
     * delay is in milliseconds. The dismissal acts on whatever dialog the field holds when the
     * delay ends, which may be a newer one shown in the meantime. If the context is not an
     * AppCompatActivity, the dialog stays open.
     */
    fun dismissAfterDelay(delay: Long) {
        val handler = Handler(Looper.getMainLooper())
        handler.postDelayed({
            try {
                // Only dismiss while the context is a live activity
                if (context != null) {
                    if (context is AppCompatActivity) {
                        // Check if the activity is not finishing before dismissing the dialog
                        if (!(context as AppCompatActivity).isFinishing && dialog != null) {
                            dialog?.dismiss()
                        }
                    }
                }
            } catch (e: Exception) {
                // Dismissal failures are ignored
            }
        }, delay)
    }

}
