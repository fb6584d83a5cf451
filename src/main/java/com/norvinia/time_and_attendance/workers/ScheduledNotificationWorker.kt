/*
 * Posts one notification described by the work's input data and logs both the run and the
 * notification's content. doWork reads a type ordinal, a title, a message and an int stored as
 * iconResId. It builds the notification through NotificationHelper with no extra data, posts it
 * under an id taken from the clock and returns success.
 */
package com.norvinia.time_and_attendance.workers

import android.content.Context
import androidx.core.app.NotificationManagerCompat
import androidx.work.ListenableWorker
import androidx.work.Worker
import androidx.work.WorkerParameters


import com.norvinia.time_and_attendance.R
import com.norvinia.time_and_attendance.application.MyApplication
import com.norvinia.time_and_attendance.notification.NotificationHelper
import com.norvinia.time_and_attendance.notification.NotificationType
import com.norvinia.time_and_attendance.util.AppUtils

class ScheduledNotificationWorker(context: Context, workerParams: WorkerParameters) : Worker(context, workerParams) {
    override fun doWork(): ListenableWorker.Result {
        AppUtils.logEvent(
            MyApplication.instance.resources.getString(R.string.category_data),
            MyApplication.instance.resources.getString(R.string.dowork),
            MyApplication.instance.resources.getString(R.string.schedulednotificationworker),
            0L
        )

        // The stored int is an index into NotificationType.entries. A missing key gives 0, the
        // first type, and a value outside the range throws.
        val type = NotificationType.entries[inputData.getInt("type", 0)]
        // A missing title or message becomes an empty string.
        val title = inputData.getString("title")?:""
        val message = inputData.getString("message")?:""
        val iconResId = inputData.getInt("iconResId", 0)
        MyApplication.instance.let{
            AppUtils.logEvent(
                MyApplication.instance.resources.getString(R.string.category_notification),
                MyApplication.instance.resources.getString(R.string.sendnotification) +" " +type.name + " " +title +" "+ message,
                MyApplication.instance.resources.getString(R.string.ghnotificationmanager),
                0L
            )
        }

        // The iconResId input goes into requestCode and is not passed as an icon.
        val notification = NotificationHelper.buildNotification(
            type = type,
            title = title,
            message = message,
            data = emptyMap(),
            requestCode = iconResId
        )

        // Converting the milliseconds to Int keeps only their low 32 bits, so the id can be
        // negative. Two posts in the same millisecond would share an id, and the later one would
        // replace the earlier.
        val notificationId = System.currentTimeMillis().toInt()
        NotificationManagerCompat.from(MyApplication.instance.applicationContext).notify(notificationId, notification.build())

        return ListenableWorker.Result.success()
    }
}
