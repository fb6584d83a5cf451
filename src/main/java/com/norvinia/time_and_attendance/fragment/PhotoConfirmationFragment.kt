/*
 * Shows a profile photo in a circular view and, when confirmed, uploads it and passes it on to the
 * rest of the app. The bitmap comes from one of two places: a content URI passed in the arguments
 * under "profileImageURI", which is loaded and padded square, or the session's base64 image. The
 * done handler checks the file size, shows the spinner and starts the upload on the RxJava io
 * scheduler. SaveObserver or ErrorObserver then hides the spinner, and on success the dialog
 * closes and the new photo is stored. profileBitmap and imageUri are set in onViewCreated and read
 * later by the click handlers and observers.
 */
package com.norvinia.time_and_attendance.fragment

import com.norvinia.time_and_attendance.R

import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.ViewModelProviders
import androidx.navigation.fragment.findNavController
import com.norvinia.time_and_attendance.data.employee.GhModelEmployee
import com.norvinia.time_and_attendance.data.session.UserSession
import com.norvinia.time_and_attendance.network.ApiResponse
import com.norvinia.time_and_attendance.network.ServerApi
import com.norvinia.time_and_attendance.util.AppUtils
import com.norvinia.time_attendance.util.setOnSafeClickListener
import com.norvinia.time_attendance.viewmodels.LocationViewModel
import de.hdodenhof.circleimageview.CircleImageView
import io.reactivex.functions.Consumer
import java.io.IOException

class PhotoConfirmationFragment : BaseDialogFragment() {
    /**
     * Holds the image that SaveObserver stores after the upload returns, so it must still be the
     * uploaded bitmap when the response arrives.
     */
    private var profileBitmap: Bitmap? = null
    /**
     * Set only when arguments exist; without it the done button does nothing, so the session-image
     * path can only be cancelled.
     */
    private var imageUri: Uri? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_photo_confirmation, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        try {
            val bundle = this.arguments
            if (bundle != null) {
                imageUri = bundle.getParcelable<Uri>("profileImageURI") as Uri
                profileBitmap = MediaStore.Images.Media.getBitmap(this.activity!!.contentResolver, imageUri)
                // The padded copy replaces the loaded one and is what gets displayed and uploaded.
                profileBitmap = AppUtils.padBitmapSquare(profileBitmap!!)
            } else {
                val bitmapImage = UserSession.profileImage
                if (bitmapImage != null) {
                    // No URI is set on this path.
                    profileBitmap = AppUtils.decodeBase64Bitmap(bitmapImage)
                }
            }

            val profileImageView = view.findViewById<CircleImageView>(R.id.profile_image)
            // An IOException while loading jumps past this, leaving profileBitmap null, so done
            // uploads nothing.
            profileImageView.setImageBitmap(profileBitmap)
        } catch (ex: IOException) {

        }

        val cancel = view.findViewById<TextView>(R.id.btn_cancel)
        cancel.setOnSafeClickListener {
            // Closes the dialog without uploading.
            findNavController().popBackStack()
        }

        val done = view.findViewById<TextView>(R.id.btn_done)
        done.setOnSafeClickListener {
            imageUri?.let {
                // The limit is checked on the source file behind the URI, not the padded bitmap:
                // 1500 KB passes, 1501 KB shows the alert.
                if (AppUtils.getFileSizeKb(it) <= 1500) {
                    profileBitmap?.let {
                        // This message is cleared by hideSpinner in SaveObserver on success or in
                        // ErrorObserver on failure.
                        showSpinner("", false)
                        uploadProfileImage(it)
                    }
                } else {
                    showAlert(getString(R.string.app_name), getString(R.string.profile_image_too_big))
                }
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    private fun uploadProfileImage(bitmap: Bitmap?) {
        val authToken: String?
        authToken = UserSession.ghAuthorization
        // A request is sent only when a session token exists.
        if (authToken != null && bitmap != null) {
            // With no observeOn, the consumers run on the emitting thread, which is why
            // SaveObserver posts its UI work to the main thread.
            ServerApi.uploadProfileImage(bitmap)
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .subscribe(SaveObserver(), ErrorObserver())
        }
    }

    /**
     * On a successful response, UI work is posted with runOnUiThread. The dialog closes, then the
     * stored employee image and the shared activity view model photo are set from profileBitmap.
     * An unsuccessful response only clears the message; the dialog stays open.
     */
    private inner class SaveObserver : Consumer<Any?> {
        override fun accept(any: Any?) {
            // Any other response type throws here.
            val apiResponse = any as ApiResponse
            if (apiResponse.isSuccess) {
                activity?.runOnUiThread {
                    hideSpinner()
                    findNavController().popBackStack()
                    // The stored employee image is the padded bitmap re-encoded as JPEG.
                    GhModelEmployee.setProfileImage(AppUtils.encodeImageJpeg(profileBitmap!!))
                    // The model is scoped to the activity, so other fragments of the same activity
                    // see the new photo.
                    val activityViewModel = ViewModelProviders.of(activity!!)[LocationViewModel::class.java]
                    activityViewModel.photo.value = profileBitmap
                }
            } else {
                activity?.runOnUiThread { hideSpinner() }
            }
        }
    }

    private inner class ErrorObserver : Consumer<Any?> {
        override fun accept(throwable: Any?) {
            val categoryUi = getString(R.string.category_ui)
            // The action label joins the two strings with a space, such as "<updateprofileimage>
            // <type_error>".
            val updateprofileimage= "${getString(R.string.updateprofileimage)} ${getString(R.string.type_error)}"
            val photoconfirmationfragment = getString(R.string.photoconfirmationfragment)
            AppUtils.logEvent(categoryUi,updateprofileimage,photoconfirmationfragment,0)
            // Clears the spinner shown by the done handler.
            hideSpinner()
        }
    }
}
