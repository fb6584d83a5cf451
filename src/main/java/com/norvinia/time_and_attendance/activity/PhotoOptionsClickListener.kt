/*
 * Handles a choice from a photo options list by comparing the chosen label with string resources.
 * Take photo starts the camera capture intent only when the camera and storage write permissions
 * are both granted. If either is missing, on Android 6.0 and later it shows the drawer menu and
 * requests the camera and storage permissions. Choose file opens the file picker, and cancel
 * dismisses the dialog and shows the drawer menu.
 */
package com.norvinia.time_and_attendance.activity

import android.Manifest
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.provider.MediaStore
import androidx.core.content.ContextCompat
import com.norvinia.time_and_attendance.R

class PhotoOptionsClickListener(
    private val activity: NavigationActivity,
    private val optionLabels: Array<CharSequence>
) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, item: Int) {
        val takePhotoLabel = activity.getString(R.string.take_photo)
        // The item index points into optionLabels, so the array must hold the labels the dialog
        // lists, in the same order.
        val selected = optionLabels[item]

        // Labels are compared by equality with the resource text. A label that matches none of the
        // three strings is ignored, and the dialog stays open.
        if (selected == takePhotoLabel) {
            dialog.dismiss()

            val cameraGranted = ContextCompat.checkSelfPermission(
                activity,
                Manifest.permission.CAMERA
            ) == PackageManager.PERMISSION_GRANTED

            val storageGranted = ContextCompat.checkSelfPermission(
                activity,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) == PackageManager.PERMISSION_GRANTED

            if (cameraGranted && storageGranted) {
                val captureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                activity.startActivityForResult(
                    captureIntent,
                    activity.imageCaptureRequestCode
                )
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                activity.showDrawerMenu()
                // The permission result comes back under locationPermissionRequestCode, so that code's
                // result handler receives it.
                activity.requestPermissions(
                    arrayOf(
                        Manifest.permission.CAMERA,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE
                    ),
                    activity.locationPermissionRequestCode
                )
            }
        } else if (selected == activity.getString(R.string.choose_file)) {
            dialog.dismiss()
            NavigationActivity.pickFile(activity)
        } else if (selected == activity.getString(R.string.cancel)) {
            dialog.dismiss()
            activity.showDrawerMenu()
        }
    }
}
