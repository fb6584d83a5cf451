/*
 * Turns each broadcast it receives into an app-wide event by asking ConnectivityManager for the
 * active network, posting NetworkDisconnectedEvent when there is none or it is not connected and
 * NetworkConnectedEvent otherwise.
 */
package com.norvinia.time_and_attendance.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager

import com.norvinia.time_and_attendance.application.MyApplication
import com.norvinia.time_and_attendance.events.EventBus
import com.norvinia.time_and_attendance.events.errors.NetworkConnectedEvent
import com.norvinia.time_and_attendance.events.errors.NetworkDisconnectedEvent

class NetworkChangeReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        val cm = context?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork = cm.activeNetworkInfo

        // A null network means no network at all, and one that exists but is still connecting also
        // counts as disconnected.
        if (activeNetwork == null || !activeNetwork.isConnected) {
            MyApplication.instance.apply {
                EventBus.post(NetworkDisconnectedEvent())
            }
        } else {
            MyApplication.instance.apply {
                EventBus.post(NetworkConnectedEvent())
            }
        }
    }
}
