/*
 * Builds and posts this app's notifications through one shared singleton whose fields hold the
 * channels, the launch intent, the icon and color resources and a chat flag.
 * createNotificationChannels must run first: it creates two channels on API 26+ and the shared
 * launch intent that buildNotification later fills and wraps in a PendingIntent. sendNotification
 * builds nothing itself; it logs and hands the values to SyncScheduler. The tracking methods build
 * and post a separate ongoing notification with a custom view and their own intent.
 */
package com.norvinia.time_and_attendance.notification

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.os.Build
import android.os.Bundle
import android.widget.RemoteViews
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.norvinia.time_and_attendance.R
import com.norvinia.time_and_attendance.activity.MainActivity
import com.norvinia.time_and_attendance.application.MyApplication
import com.norvinia.time_and_attendance.data.session.UserSession
import com.norvinia.time_and_attendance.network.SyncScheduler
import com.norvinia.time_and_attendance.util.AppUtils
import com.google.gson.GsonBuilder

object NotificationHelper {

    private const val FOREGROUND_CHANNEL_ID = "Gh_Foreground_Channel_Id"
    private const val BACKGROUND_CHANNEL_ID = "Gh_Background_Channel_Id"
    private const val NOTIFICATION_TYPE = "notificationType"
    private const val KEY_FCM_DATA = "fcm_data"
    private const val KEY_DATA = "data"

    internal var chatRoomOpen = false

    /**
     * Shared by every buildNotification call: each call overwrites its KEY_FCM_DATA extra, and it
     * stays null until createNotificationChannels runs.
     */
    private var launchIntent: Intent? = null
    private var contentIntent: PendingIntent? = null

    private var backgroundChannel: NotificationChannel? = null
    private var foregroundChannel: NotificationChannel? = null
    /**
     * Emptied on every createNotificationChannels call.
     */
    internal val notificationIds = mutableListOf<Int>()

    /**
     * Stays the app icon until setNotificationIcon switches it; buildNotification and
     * buildTrackingNotification read it when they run.
     */
    private var iconRes = R.drawable.app_icon
    private var colorRes = R.color.COLOR_MAIN
    private var defaultIconRes = R.drawable.app_icon

    fun setChatRoomOpen(value: Boolean) {
        chatRoomOpen = value
    }

    fun setNotificationIcon() {
        iconRes = R.drawable.notification_icon
    }

    fun setNotificationColor() {
        colorRes = R.color.COLOR_MAIN
    }

    /**
     * Calling this again with the same ids keeps the system's existing channels, so their sound
     * and vibration settings stay as first created.
     */
    fun createNotificationChannels() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name: CharSequence = MyApplication.instance.getString(R.string.channel_name)
            val description = MyApplication.instance.getString(R.string.channel_description)

            val importance = NotificationManager.IMPORTANCE_DEFAULT

            // The two channels differ only in vibration; neither has a channel sound, so on API
            // 26+ the builder's setSound has no effect.
            foregroundChannel = NotificationChannel(FOREGROUND_CHANNEL_ID, name, importance).apply {
                setDescription(description)
                enableVibration(false)
                setSound(null, null)
                setShowBadge(true)
            }

            backgroundChannel = NotificationChannel(BACKGROUND_CHANNEL_ID, name, importance).apply {
                setDescription(description)
                enableVibration(true)
                setSound(null, null)
                setShowBadge(true)
            }

            val notificationManager =
                MyApplication.instance.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(foregroundChannel!!)
            notificationManager.createNotificationChannel(backgroundChannel!!)
        }

        // Unlike the channels, this intent is created on every API level.
        launchIntent =
            Intent(MyApplication.instance.applicationContext, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                        Intent.FLAG_ACTIVITY_CLEAR_TASK
            }

        notificationIds.clear()
    }

    fun buildNotification(
        type: NotificationType,
        title: String,
        message: String,
        data: Map<String, Any>?,
        requestCode: Int
    ): NotificationCompat.Builder {

        val icon = iconRes
        // The type is stored by ordinal, so reordering NotificationType changes how stored values
        // are read. Data is added only when non-empty; for example, mapOf("id" to 5) is stored as
        // the JSON string {"id":5} under "data".
        val bundle = Bundle().apply {
            putInt(NOTIFICATION_TYPE, type.ordinal)
            if (data != null && !data.isEmpty()) {
                putString(KEY_DATA, GsonBuilder().create().toJson(data))
            }
        }

        // If createNotificationChannels has not run, this does nothing and no bundle reaches any
        // intent.
        launchIntent?.apply {
            putExtra(KEY_FCM_DATA, bundle)
        }

        // Extras are not part of intent matching, so calls with the same requestCode share one
        // PendingIntent and FLAG_UPDATE_CURRENT makes the latest bundle win. Distinct request
        // codes keep separate data.
        contentIntent = PendingIntent.getActivity(
            MyApplication.instance.applicationContext,
            requestCode,
            launchIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // The default path uses the background channel and the default notification sound, which
        // applies only below API 26.
        var builder = NotificationCompat.Builder(
            MyApplication.instance.applicationContext,
            BACKGROUND_CHANNEL_ID
        )
            .setSmallIcon(icon)
            .setContentTitle(title)
            .setContentText(message)
            .setStyle(NotificationCompat.BigTextStyle().bigText(message))
            .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
            .apply {
                setPriority(NotificationCompat.PRIORITY_DEFAULT)
                setColor(MyApplication.instance.resources.getColor(colorRes))
                setContentIntent(contentIntent)
                setAutoCancel(true)
            }

        val isUserLoggedIn = UserSession.sessionActive

        // Chat messages during an active session use the foreground channel, without a sound
        if (isUserLoggedIn && type == NotificationType.CHAT_ROOM_MESSAGE) {
            // The replacement carries the same content and intent but omits setSound, so it is
            // also silent on older devices.
            builder =
                NotificationCompat.Builder(
                    MyApplication.instance.applicationContext,
                    FOREGROUND_CHANNEL_ID
                )
                    .setSmallIcon(icon)
                    .setContentTitle(title)
                    .setContentText(message)
                    .setStyle(NotificationCompat.BigTextStyle().bigText(message))
                    .apply {
                        setPriority(NotificationCompat.PRIORITY_DEFAULT)
                        setColor(MyApplication.instance.resources.getColor(colorRes))
                        setContentIntent(contentIntent)
                        setAutoCancel(true)
                    }
        }

        return builder

    }

    /**
     * Nothing is built or shown here: the values go to SyncScheduler with delayMillis unchanged,
     * and the log text joins them with single spaces.
     */
    fun sendNotification(
        delayMillis: Long,
        type: NotificationType,
        title: String,
        message: String,
        requestCode: Int
    ) {
        AppUtils.logEvent(
            MyApplication.instance.resources.getString(R.string.category_notification),
            MyApplication.instance.resources.getString(R.string.sendnotification) + " " + delayMillis + " " + type.name + " " + title + " " + message,
            MyApplication.instance.resources.getString(R.string.ghnotificationmanager),
            0L
        )

        SyncScheduler.scheduleNotification(
            delayMillis,
            type,
            title,
            message,
            requestCode
        )
    }

    fun cancelAllNotifications() {
        val notificationManager =
            NotificationManagerCompat.from(MyApplication.instance.applicationContext)
        // Removes every notification the app has shown, not only those from buildNotification.
        notificationManager.cancelAll()
    }

    /**
     * The on-the-clock text is read once while the notification is built, so the shown time
     * changes only when it is rebuilt and posted again.
     */
    fun buildTrackingNotification(): Notification {
        val resultIntent =
            Intent(MyApplication.instance.applicationContext, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                        Intent.FLAG_ACTIVITY_CLEAR_TASK
            }

        val remoteViews =
            RemoteViews(
                MyApplication.instance.packageName,
                R.layout.continuous_tracking_notification
            )
        remoteViews.setTextViewText(
            R.id.tracking_notification_time_text,
            AppUtils.getOnTheClockText()
        )
        resultIntent.putExtra("com.norvinia.time_attendance.started_from_notification", true)

        // With no update flag, an existing matching PendingIntent for request code 0 is returned
        // unchanged.
        val resultPendingIntent = PendingIntent.getActivity(
            MyApplication.instance.applicationContext,
            0,
            resultIntent,
            PendingIntent.FLAG_IMMUTABLE
        )

        // This builder starts without a channel; on API 26+ the channel comes from the channel_id
        // string resource, set below, rather than from the two ids created above.
        val builder = NotificationCompat.Builder(MyApplication.instance.applicationContext)
        builder.setOngoing(true)
        builder.setPriority(NotificationCompat.PRIORITY_DEFAULT)
        builder.setSmallIcon(iconRes)
        builder.setContentIntent(resultPendingIntent)
        builder.setAutoCancel(false)
        // Posting again under the same id updates the content without sounding or vibrating again.
        builder.setOnlyAlertOnce(true)
        builder.setStyle(NotificationCompat.DecoratedCustomViewStyle())
        builder.setColor(MyApplication.instance.resources.getColor(colorRes))
        builder.setCustomContentView(remoteViews)
        builder.setCustomBigContentView(remoteViews)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId(MyApplication.instance.getString(R.string.channel_id))
        }
        return builder.build()
    }

    fun showTrackingNotification() {
        val notificationManager =
            NotificationManagerCompat.from(MyApplication.instance.applicationContext)

        // A string resource id serves as the notification id, so repeated calls replace one
        // notification instead of adding more.
        notificationManager.notify(
            R.string.tracking_notification_id,
            buildTrackingNotification()
        )

    }

}
