/*
 * Handles camera captures by shrinking each photo to a 360×360 thumbnail and publishing it through
 * PunchManager's image LiveData.
 */
package com.norvinia.time_and_attendance.fragment

import android.graphics.Bitmap
import com.norvinia.time_and_attendance.application.MyApplication
import com.norvinia.time_and_attendance.data.punch.PunchManager

class ProfileThumbnailFragment : CameraFragment() {

    override fun onImageCaptured(bitmap: Bitmap) {
        MyApplication.instance.let {
            // Scales with filtering and ignores the source aspect ratio. Setting value must happen
            // on the main thread.
            PunchManager.getImageLiveData().value = Bitmap.createScaledBitmap(bitmap, 360, 360, true)
        }
        // The full-size capture is released once the thumbnail has been made from it.
        bitmap.recycle()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object
}
