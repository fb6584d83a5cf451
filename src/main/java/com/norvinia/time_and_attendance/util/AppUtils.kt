package com.norvinia.time_and_attendance.util

import android.content.DialogInterface
import androidx.navigation.NavOptionsBuilder
import com.norvinia.time_and_attendance.R
import com.norvinia.time_and_attendance.notification.NotificationType

object AppUtils {
    /**
     * A null or unrecognised click action maps to UNKNOWN. enumValueOf only receives names of
     * existing constants, so it cannot throw. A new action needs both a branch here and an enum
     * constant.
     */
    fun getNotificationType(clickAction: String?): NotificationType {
        return enumValueOf<NotificationType>(
            when (clickAction) {
                "com.norvinia.notifications.ACTION_CHAT_ROOM_MESSAGE" -> {
                    NotificationType.CHAT_ROOM_MESSAGE.name
                }
                "com.norvinia.notifications.ACTION_DAILY_SUMMARY_REPORT" -> {
                    NotificationType.DAILY_SUMMARY_REPORT.name
                }
                "com.norvinia.notifications.ACTION_HRQ_HELP" -> {
                    NotificationType.HRQ_HELP.name
                }

                "com.norvinia.notifications.ACTION_REPORT_CHANGED" -> {
                    NotificationType.REPORT_CHANGED.name
                }
                "com.norvinia.notifications.ACTION_SHIFT_ASSIGNMENT" -> {
                    NotificationType.SHIFT_ASSIGNMENT.name
                }
                "com.norvinia.notifications.ACTION_SHIFT_REPLACEMENT" -> {
                    NotificationType.SHIFT_REPLACEMENT.name
                }
                "com.norvinia.notifications.ACTION_TASK_ASSIGNMENT" -> {
                    NotificationType.TASK_ASSIGNMENT.name
                }
                "com.norvinia.notifications.ACTION_TIME_AND_ATTENDANCE" -> {
                    NotificationType.TIME_AND_ATTENDANCE.name
                }
                else -> {
                    NotificationType.UNKNOWN.name
                }
            }
        )
    }

    fun logEvent(category: String, action: String, label: String, value: Long) {
    }

    /**
     * which is ignored; cancel() also fires any OnCancelListener set on the dialog.
     */
    val DialogCancelListener: DialogInterface.OnClickListener =
        DialogInterface.OnClickListener { dialog, which ->
            dialog.cancel()
        }

    /**
     * Going forward slides the new screen in from the right and the old one out to the left;
     * popping reverses both. It is a var, so reassigning it changes every later navigation that
     * reads it.
     */
    var NavOptionsBuilder: NavOptionsBuilder.() -> Unit = {
        anim {
            enter = R.anim.slide_in_right
            exit = R.anim.slide_out_left
            popEnter = R.anim.slide_in_left
            popExit = R.anim.slide_out_right
        }
    }
}
