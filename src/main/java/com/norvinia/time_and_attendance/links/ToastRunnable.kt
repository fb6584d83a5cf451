/*
 * Runnable that shows the given nullable message as a short Toast over the activity when run.
 */
package com.norvinia.time_and_attendance.links

import android.widget.Toast
import androidx.fragment.app.FragmentActivity

class ToastRunnable(private val activity: FragmentActivity, private val message: String?): Runnable {
    override fun run() {
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()
    }
}
