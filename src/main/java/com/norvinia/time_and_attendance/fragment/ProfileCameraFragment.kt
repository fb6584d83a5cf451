/*
 * Keeps a fresh capture as the employee's profile image. The copy it receives is JPEG-encoded into
 * GhModelEmployee, ProfileImageChangedEvent is posted, and the copy is freed. The original still
 * reaches PhotoViewModel through the base class.
 */
package com.norvinia.time_and_attendance.fragment

import android.graphics.Bitmap
import com.norvinia.time_and_attendance.application.MyApplication
import com.norvinia.time_and_attendance.data.employee.GhModelEmployee
import com.norvinia.time_and_attendance.events.EventBus
import com.norvinia.time_and_attendance.events.errors.ProfileImageChangedEvent
import com.norvinia.time_and_attendance.util.AppUtils

class ProfileCameraFragment : CameraFragment() {

    /**
     * Stores the capture as the JPEG-encoded profile image and posts the change event. The bitmap
     * is recycled only after encoding has read it.
     */
    override fun onImageCaptured(bitmap: Bitmap) {
        GhModelEmployee.setProfileImage(AppUtils.encodeImageJpeg(bitmap))
        MyApplication.instance.let {
            EventBus.post(ProfileImageChangedEvent())
        }
        // Only the copy made in CameraFragment is freed here; the original bitmap stays usable.
        bitmap.recycle()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object
}
