/*
 * Shows an employee's elapsed punch time, status text and profile photo in a ConstraintLayout
 * inflated from punch_status_view. updateTask reads hours, minutes and seconds from
 * PunchTimerManager and writes the time text on the UI thread. Callers schedule it on timer, and
 * stopTimer cancels it. setStatusType colors a leading job or break label apart from the rest of
 * the text. setProfileImage shows the photo only when a bitmap is given and photo capture is on.
 */
package com.norvinia.time_and_attendance.views

import android.content.Context
import android.graphics.Bitmap
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.norvinia.time_and_attendance.R
import com.norvinia.time_and_attendance.application.MyApplication
import com.norvinia.time_and_attendance.data.employee.GhModelEmployee
import com.norvinia.time_attendance.timer.PunchTimerManager
import de.hdodenhof.circleimageview.CircleImageView
import java.util.Timer
import java.util.TimerTask

class PunchStatusView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    private var minutes: String = ""
    private var seconds: String = ""
    /**
     * Holds hours, minutes and seconds at indices 0, 1 and 2. An empty list means there is no time
     * to show.
     */
    private var timeParts: List<Int> = emptyList()
    var timer: Timer? = null
    // Refreshes the elapsed punch time on the UI thread
    val updateTask = object : TimerTask() {
        override fun run() {
            // TimerTask runs on the Timer's background thread, so post moves the view update onto
            // the UI thread.
            post {
                timeParts = PunchTimerManager.getSegmentList() as List<Int>
                if (timeParts.isNotEmpty()) {
                    // Pads minutes and seconds to two digits but leaves hours as they are. For
                    // example, [1, 5, 42] shows "1h:05m:42s".
                    minutes =
                        if (timeParts[1] < 10) "0" + timeParts[1] else timeParts[1].toString()
                    seconds =
                        if (timeParts[2] < 10) "0" + timeParts[2] else timeParts[2].toString()
                    findViewById<TextView>(R.id.punch_time_view).text =
                        timeParts[0].toString() + "h:" + minutes + "m:" + seconds + "s"
                } else {
                    // The empty case shows zeros without padding.
                    findViewById<TextView>(R.id.punch_time_view).text =
                        "0h:0m:0s"
                }
            }
        }
    }

    init {
        // Attaching to this view lets the findViewById calls below find the inflated children.
        LayoutInflater.from(context).inflate(R.layout.punch_status_view, this, true)
    }

    /**
     * A cancelled Timer discards its scheduled tasks and cannot be reused, so the field is
     * cleared.
     */
    fun stopTimer() {
        if (timer != null) {
            timer!!.cancel()
            timer = null
        }
    }

    /**
     * Clears the elapsed time shown, as for a view that is not on screen.
     */
    fun reset() {
        // Does not stop timer. If timer is still running, the next tick overwrites this text.
        timeParts = emptyList()
        findViewById<TextView>(R.id.punch_time_view).text = "0h:0m:0s"
    }

    /**
     * statusType must not be null, because the startsWith checks below use !!.
     */
    fun setStatusType(statusType: String?) {
        val statusSpan = SpannableString(statusType)
        // Add styling for Job/Break if detected at beginning of status string
        val jobLabel: String = MyApplication.instance.getString(R.string.job_text)
        val breakLabel: String =
            MyApplication.instance.getString(R.string.break_text)

        // The match is case-sensitive and needs the label, a colon and a space. With a
        // three-letter label, "Xyz: A1" is gray over indices 0 to 4 ("Xyz:") and white from index
        // 4 to the end (" A1").
        if (statusType?.startsWith("$jobLabel: ", false)!!) {

            statusSpan.setSpan(
                ForegroundColorSpan(
                    ContextCompat.getColor(context, R.color.gray)
                ),
                0,
                jobLabel.length + ":".length,
                0
            )

            statusSpan.setSpan(
                ForegroundColorSpan(
                    ContextCompat.getColor(
                        context,
                        R.color.white
                    )
                ),
                jobLabel.length + ":".length,
                statusSpan.length,
                0
            )

            // The styled text is set only when job capture is on. Otherwise the method ends
            // without touching the view, so the earlier text stays.
            if (GhModelEmployee.doCaptureJob()) {
                val statusTypeView = findViewById<TextView>(R.id.punch_status_type)
                statusTypeView.setText(statusSpan, TextView.BufferType.SPANNABLE)
                return
            }
        } else if (statusType?.startsWith("$breakLabel: ", false)!!) {

            statusSpan.setSpan(
                ForegroundColorSpan(
                    ContextCompat.getColor(context, R.color.gray)
                ),
                0,
                breakLabel.length + ":".length,
                0
            )

            statusSpan.setSpan(
                ForegroundColorSpan(
                    ContextCompat.getColor(
                        context,
                        R.color.white
                    )
                ),
                breakLabel.length + ":".length,
                statusSpan.length,
                0
            )

            // Same rule for breaks: without break capture, the view keeps its previous text.
            if (GhModelEmployee.doCaptureBreak()) {
                val statusTypeView = findViewById<TextView>(R.id.punch_status_type)
                statusTypeView.setText(statusSpan, TextView.BufferType.SPANNABLE)
                return
            }
        } else {
            // Any other status is gray throughout and is always shown.
            statusSpan.setSpan(
                ForegroundColorSpan(
                    ContextCompat.getColor(
                        context,
                        R.color.gray
                    )
                ),
                0,
                statusSpan.length,
                0
            )
            val statusTypeView = findViewById<TextView>(R.id.punch_status_type)
            statusTypeView.setText(statusSpan, TextView.BufferType.SPANNABLE)
        }
    }

    fun setProfileImage(bitmap: Bitmap?) {
        val profileImageView = findViewById<CircleImageView>(R.id.profileImageView)
        // The bitmap is set even when the view is then hidden. The view is visible only when
        // bitmap is non-null and photo capture is enabled.
        profileImageView.setImageBitmap(bitmap)
        val imageView = findViewById<CircleImageView>(R.id.profileImageView)
        imageView.visibility = if (bitmap != null && GhModelEmployee.doCapturePhoto()) VISIBLE else GONE
    }

    fun setProfileImageBorderColor(color: Int) {
        val profileImageView = findViewById<CircleImageView>(R.id.profileImageView)
        // Takes a resolved color int, not a resource id.
        profileImageView.borderColor = color
    }

}
