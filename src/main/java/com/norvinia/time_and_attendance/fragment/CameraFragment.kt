/*
 * Launches the camera app from onCreate and turns its result into two deliveries: a copy goes to
 * the onImageCaptured hook and the original goes to the activity-scoped PhotoViewModel. If the
 * capture fails or is cancelled, the view model receives null instead. The captureRequested flag
 * is saved in onSaveInstanceState and read back in onCreate, so a recreated fragment does not
 * launch the camera a second time while the first request is still pending.
 */
package com.norvinia.time_and_attendance.fragment

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.provider.MediaStore
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import com.norvinia.time_attendance.viewmodels.PhotoViewModel

/**
 * Takes one picture with the device's camera app (MediaStore.ACTION_IMAGE_CAPTURE) and hands the
 * thumbnail it returns under "data" to the subclass and to CameraActivity, which saves it and
 * returns it to its caller. CameraActivity sets the arguments ("punchTag", "photoTag").
 */
open class CameraFragment : Fragment() {

    /**
     * Kept across recreation, so the camera is asked only once per fragment.
     */
    private var captureRequested = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // On a fresh start the bundle is null and the flag reads false; after recreation, the
        // saved value is read back.
        captureRequested = savedInstanceState?.getBoolean(CAPTURE_REQUESTED, false) ?: false
        if (!captureRequested) {
            // The flag is set before launching, so any state saved while the camera app is open
            // already records the request.
            captureRequested = true
            try {
                startActivityForResult(Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_IMAGE_CAPTURE)
            } catch (e: ActivityNotFoundException) {
                // No camera app: the screen closes as if cancelled.
                onBitmapCancelled()
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean(CAPTURE_REQUESTED, captureRequested)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results with other request codes are left to the superclass call above.
        if (requestCode != REQUEST_IMAGE_CAPTURE) return
        // A missing extra, or one that is not a Bitmap, becomes null through the safe cast and is
        // then handled as a cancel.
        val bitmap = data?.extras?.get("data") as? Bitmap
        if (resultCode == Activity.RESULT_OK && bitmap != null) {
            // The subclass gets a copy of its own, which it may keep or recycle; the original
            // goes back to CameraActivity.
            onImageCaptured(bitmap.copy(bitmap.config ?: Bitmap.Config.ARGB_8888, false))
            onBitmapReady(bitmap)
        } else {
            onBitmapCancelled()
        }
    }

    /**
     * The captured image, for the subclass to keep (punch image, profile image).
     */
    open fun onImageCaptured(bitmap: Bitmap) {}

    /**
     * The captured image is handed to CameraActivity through the activity's PhotoViewModel.
     */
    open fun onBitmapReady(bitmap: Bitmap) {
        photoViewModel()?.photo?.value = bitmap
    }

    private fun onBitmapCancelled() {
        // A null photo tells the view model's observer that no image came back.
        photoViewModel()?.photo?.value = null
    }

    private fun photoViewModel(): PhotoViewModel? =
        activity?.let { ViewModelProviders.of(it).get(PhotoViewModel::class.java) }

    companion object {
        /**
         * onActivityResult only accepts results carrying this request code.
         */
        const val REQUEST_IMAGE_CAPTURE = 1
        private const val CAPTURE_REQUESTED = "captureRequested"
    }
}
