/*
 * Shows the image at imageUri, scaled to 720×1280, with two controls that both call clickListener.
 * The root view treats touch and hover events as handled, and opening the screen logs an analytics
 * event.
 */
package com.norvinia.time_and_attendance.fragment

import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.norvinia.time_and_attendance.R
import com.norvinia.time_and_attendance.util.AppUtils
import com.norvinia.time_attendance.util.setOnSafeClickListener
import java.io.IOException

class ScreenshotFragment : BaseDialogFragment() {

    /**
     * Called by both the back and done controls, with the root view as its argument.
     */
    var clickListener: View.OnClickListener? = null
    /**
     * Has to be set before onViewCreated. If it is null, no image is loaded.
     */
    var imageUri: Uri? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_screenshot, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // If reading the image throws an IOException, the image view is simply left empty.
        try {
            imageUri?.run {
                val bitmap = MediaStore.Images.Media.getBitmap(activity!!.contentResolver, imageUri)
                // A fixed size of 720×1280 without filtering, so a source with a different aspect
                // ratio is stretched.
                val scaledBitmap = Bitmap.createScaledBitmap(bitmap, 720, 1280, false)
                requireView().findViewById<ImageView>(R.id.screenshot_image).setImageBitmap(scaledBitmap)
            }
        } catch (_: IOException) {
        }

        requireView().findViewById<Button>(R.id.back_to_feedback).setOnSafeClickListener {
            clickListener!!.onClick(view)
        }

        requireView().findViewById<TextView>(R.id.back_to_feedback_done).setOnSafeClickListener {
            clickListener!!.onClick(view)
        }

        // Passes each touch to the view's own handling and then returns true, so every event
        // counts as handled.
        view.setOnTouchListener { view, motionEvent ->
            view.onTouchEvent(motionEvent)
            return@setOnTouchListener true
        }

        // Hover events are handled the same way, so they are marked as handled too.
        view.setOnHoverListener { view, motionEvent ->
            view.onHoverEvent(motionEvent)
            return@setOnHoverListener true
        }

        // Logged after the listeners are attached, even if the image failed to load.
        AppUtils.logEvent(
            getString(R.string.category_ui),
            getString(R.string.oncreateview),
            getString(R.string.screenshotfragment),
            0L
        )
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
