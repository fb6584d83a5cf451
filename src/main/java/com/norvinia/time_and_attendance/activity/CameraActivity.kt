/*
 * Hosts one of three camera fragments, picked from intent flags, and turns the bitmap that appears
 * in the activity-scoped PhotoViewModel into a result for whoever started this screen. onCreate
 * first registers an observer on the view model's photo LiveData, then adds the chosen fragment
 * into container_layout with a back stack entry. When photo changes, the observer writes the
 * bitmap to a new JPEG in the public Pictures directory and finishes with its file URI, or
 * finishes canceled. findCachedView keeps a lazily created id-to-view map for repeated lookups.
 */
package com.norvinia.time_and_attendance.activity

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.view.View
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.norvinia.time_and_attendance.R
import com.norvinia.time_and_attendance.fragment.BitmapFragment
import com.norvinia.time_and_attendance.fragment.ProfileCameraFragment
import com.norvinia.time_and_attendance.fragment.ProfileThumbnailFragment
import com.norvinia.time_and_attendance.util.AppUtils
import com.norvinia.time_attendance.viewmodels.PhotoViewModel
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date

class CameraActivity : BaseActivity() {

    /**
     * Set in onCreate before the observer is attached; nullable only because it has no value at
     * construction.
     */
    private var viewModel: PhotoViewModel? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_camera)

        // Scoped to this activity, so lookups of PhotoViewModel with the same activity as owner
        // get this same instance.
        viewModel = ViewModelProviders.of(this@CameraActivity).get<PhotoViewModel>(PhotoViewModel::class.java)
        // A non-null bitmap is saved as a JPEG and returned under "photo_uri" with RESULT_OK. A
        // null bitmap, or a save that fails, cancels the screen.
        viewModel?.photo?.observe(this, object : Observer<Bitmap> {
            override fun onChanged(bitmap: Bitmap?) {
                if (bitmap != null) {
                    try {
                        val byteArrayOutputStream = ByteArrayOutputStream()
                        // Quality 100 is the maximum; the JPEG is built in memory first so the
                        // file gets one write of the finished bytes.
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream)
                        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
                        // The timestamp has second resolution, but createTempFile adds a generated
                        // part between prefix and suffix, so two saves in the same second still
                        // get different files.
                        val imageFileName = "JPEG_" + timeStamp + "_"
                        val storageDir = Environment.getExternalStoragePublicDirectory(
                            Environment.DIRECTORY_PICTURES)
                        // The result of mkdirs is not checked; if the directory is still missing,
                        // createTempFile throws and the catch below cancels.
                        storageDir.mkdirs()
                        val image = File.createTempFile(
                            imageFileName,  /* prefix */
                            ".jpeg",  /* suffix */
                            storageDir /* directory */
                        )
                        val fileOutputStream = FileOutputStream(image)
                        fileOutputStream.write(byteArrayOutputStream.toByteArray())
                        fileOutputStream.close()
                        // After recycle the bitmap can no longer be drawn, so nothing else may
                        // keep using this instance once it is saved.
                        bitmap.recycle()
                        val data = Intent()
                        val photoUri = Uri.fromFile(image)
                        data.putExtra("photo_uri", photoUri)
                        setResult(Activity.RESULT_OK, data)
                        finish()
                    } catch (e: Exception) {
                        // Any failure while compressing, creating or writing the file ends the
                        // screen with no data, the same as a null bitmap.
                        setResult(Activity.RESULT_CANCELED, null)
                        finish()
                    }

                } else {
                    setResult(Activity.RESULT_CANCELED, null)
                    finish()
                }
            }
        })

        // Both flags default to false. punchTag wins over photoTag, and with neither set
        // ProfileCameraFragment is shown.
        val punchTag = this.getIntent().getBooleanExtra("punchTag", false)
        val photoTag = this.getIntent().getBooleanExtra("photoTag", false)


        // One Bundle is created, and only the branch that runs fills it and hands it to its
        // fragment.
        val bundle = Bundle()

        if (punchTag) {

            val fragment = ProfileThumbnailFragment()
            val fragmentManager = supportFragmentManager
            val fragmentTransaction = fragmentManager.beginTransaction()
            // ProfileThumbnailFragment gets only punchTag, set to true.
            bundle.putBoolean("punchTag", true)
            fragment.arguments = bundle
            fragmentTransaction
                .add(R.id.container_layout, fragment)
                .addToBackStack("punchCamera")
                .commit()
        } else{
            if (photoTag) {
                val fragment = BitmapFragment()
                val fragmentManager = supportFragmentManager
                val fragmentTransaction = fragmentManager.beginTransaction()
                // BitmapFragment gets punchTag false and photoTag true.
                bundle.putBoolean("punchTag", false)
                bundle.putBoolean("photoTag", true)
                fragment.arguments = bundle
                fragmentTransaction.add(R.id.container_layout, fragment).addToBackStack("photoCamera")
                fragmentTransaction.commit()
            } else{
                val fragment = ProfileCameraFragment()
                val fragmentManager = supportFragmentManager
                val fragmentTransaction = fragmentManager.beginTransaction()
                // ProfileCameraFragment gets only punchTag false.
                bundle.putBoolean("punchTag", false)
                fragment.arguments = bundle
                fragmentTransaction
                    .add(R.id.container_layout, fragment)
                    .addToBackStack("profileCamera")
                    .commit()
            }
        }
        AppUtils.logEvent(getString(R.string.category_ui), getString(R.string.oncreate), getString(R.string.cameraactivity), 0L)
    }

    /**
     * Notification payloads are ignored on this screen.
     */
    override fun onNotificationData(notificationData: Map<String, Any>) {

    }

    private var cachedViews: HashMap<Int, View?>? = null

    /**
     * A null lookup result is stored but counts as a miss, so an id with no view is searched again
     * on each call.
     */
    fun findCachedView(id: Int): View? {
        if (cachedViews == null) {
            cachedViews = HashMap()
        }
        var cachedView = cachedViews!![id]
        if (cachedView == null) {
            cachedView = findViewById(id)
            cachedViews!![id] = cachedView
        }
        return cachedView
    }


}
