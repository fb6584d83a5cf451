package com.norvinia.time_attendance.receiver

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.content.BroadcastReceiver
import com.norvinia.time_and_attendance.events.EventBus
import com.norvinia.time_and_attendance.events.errors.ChatRoomMessageEvent

/**
 * Posts a ChatRoomMessageEvent only when the "click_action" extra exactly equals
 * "chat_room_message"; every other intent is ignored.
 */
class FirebaseBroadcastReceiver: BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {

        val extras: Bundle? = intent.extras

        // Here we can process some external message
        extras?.apply {
            if (containsKey("click_action")) {
                // The cast throws if the extra is null or not a String, so senders must put a
                // string value under this key.
                val clickAction = get("click_action") as String
                // Here we can compare that click action with our existing actions
                if ("chat_room_message".compareTo(clickAction)==0) {
                    EventBus.post(ChatRoomMessageEvent())
                }
            }
        }
    }
}
