/*
 * Extends CameraFragment with an empty bitmap handler, so bitmaps delivered to it are ignored.
 */
package com.norvinia.time_and_attendance.fragment

import android.graphics.Bitmap

class BitmapFragment : CameraFragment() {
    companion object {}

    override fun onBitmapReady(bitmap: Bitmap) {}

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
