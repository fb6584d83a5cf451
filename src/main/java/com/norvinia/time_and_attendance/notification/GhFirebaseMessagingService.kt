/*
 * Receives push messages and new push tokens. onMessageReceived maps the message's click_action to
 * a NotificationType, builds the notification through NotificationHelper and posts it unless
 * NotificationHelper.chatRoomOpen is set. Before a chat-room notification is posted, its id is
 * added to NotificationHelper.notificationIds. onNewToken sends a refreshed token to the server
 * and stores it in the LoginInfo preferences, but only while that file's is_login flag is true.
 * The two Consumer objects only log how the registration call ended.
 */
package com.norvinia.time_and_attendance.notification

import android.content.Context
import android.content.SharedPreferences
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.norvinia.time_and_attendance.R
import com.norvinia.time_and_attendance.application.MyApplication
import com.norvinia.time_and_attendance.network.ServerApi
import com.norvinia.time_and_attendance.util.AppUtils.getNotificationType
import com.norvinia.time_and_attendance.util.AppUtils.logEvent
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import io.reactivex.functions.Consumer

class GhFirebaseMessagingService : FirebaseMessagingService() {
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        val notification: RemoteMessage.Notification? = remoteMessage.notification
        // Data-only messages have no notification part, so nothing is posted for them; they still
        // reach the closing log call.
        if (notification != null) {
            val messageData: Map<String, String> = MyApplication.instance.let {
                remoteMessage.data
            }
            val title: String = notification.title ?: ""
            val body: String = notification.body ?: ""
            // A missing click_action key gives null, which getNotificationType turns into UNKNOWN.
            val type = getNotificationType(messageData["click_action"])
            logEvent(
                MyApplication.instance.resources.getString(R.string.category_notification),
                MyApplication.instance.resources.getString(R.string.sendnotification) + "  " +
                        "${type.name} $title $body",
                MyApplication.instance.resources.getString(R.string.ghnotificationmanager),
                0
            )

            // notification id taken from the current time
            val id: Int = System.currentTimeMillis().toInt()
            // The id is the current time in milliseconds cut to its low 32 bits by toInt. The same
            // value goes to the builder, to notify and, for chat rooms, to notificationIds.
            val builder: NotificationCompat.Builder =
                NotificationHelper.buildNotification(type, title, body, messageData, id)
            val notificationManager =
                NotificationManagerCompat.from(MyApplication.instance.getApplicationContext())
            // Posted only while NotificationHelper.chatRoomOpen is false. Chat-room ids are recorded in
            // notificationIds before posting.
            if (!NotificationHelper.chatRoomOpen) {
                if (type == NotificationType.CHAT_ROOM_MESSAGE) {
                    NotificationHelper.notificationIds.add(id)
                }
                notificationManager.notify(id, builder.build())
            }
        }

        // Runs for every message, whether or not a notification was posted, with the whole
        // RemoteMessage text in the action.
        logEvent(
            MyApplication.instance.resources.getString(R.string.category_notification),
            MyApplication.instance.resources.getString(R.string.onmessagereceived) + " " +
                    remoteMessage.toString(),
            MyApplication.instance.resources.getString(R.string.ghfirebasemessagingservice),
            0
        )
    }

    override fun onNewToken(token: String) {
        val sharedPreferences: SharedPreferences = MyApplication.instance
            .getSharedPreferences("LoginInfo", Context.MODE_PRIVATE)
        val isLogin = sharedPreferences.getBoolean("is_login", false)
        // When the saved flag is false or absent, the token is neither sent to the server nor
        // stored.
        if (isLogin) {
            // The request runs on the io scheduler and subscribe returns at once. The token below
            // is therefore saved before the server answers, whatever that answer turns out to be.
            ServerApi.registerNotificationToken(MyApplication.instance.let {
                token
            }).subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .subscribe(
                    TokenRegisteredConsumer,
                    TokenUnregisteredConsumer
                )
            val editor = MyApplication.instance.applicationContext.getSharedPreferences(
                "LoginInfo",
                Context.MODE_PRIVATE
            ).edit()
            editor.putString("fcm_instance_id", token)
            // commit writes the preference synchronously on the calling thread, unlike the apply
            // calls in AppUtils.
            editor.commit()
        }
    }

    object TokenRegisteredConsumer : Consumer<Any?> {
        override fun accept(messageResponse: Any?) {
            logEvent(
                MyApplication.instance.resources.getString(R.string.category_ui),
                MyApplication.instance.resources.getString(R.string.onnewtokenregistered),
                MyApplication.instance.resources.getString(R.string.ghfirebasemessagingservice),
                0
            )
        }
    }

    /**
     * The error object passed in is not part of the logged event; only the fixed not-registered
     * text is logged.
     */
    object TokenUnregisteredConsumer : Consumer<Any?> {
        override fun accept(error: Any?) {
            logEvent(
                MyApplication.instance.resources.getString(R.string.category_ui),
                MyApplication.instance.resources.getString(R.string.onnewtokennotregistered),
                MyApplication.instance.resources.getString(R.string.ghfirebasemessagingservice),
                0
            )
        }
    }
}
