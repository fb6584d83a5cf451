/*
 * Subclass of the shared MainActivity that runs its whole start-up, then sets the notification
 * icon and color through NotificationHelper. That start-up may already have started the next
 * screen and called finish before these two calls run.
 */
package com.zenrador.hcm

import android.os.Bundle
import android.view.View
import com.norvinia.time_and_attendance.notification.NotificationHelper

class MainActivity: com.norvinia.time_and_attendance.activity.MainActivity() {

    /**
     * Separate from the parent's private map; the override below uses only this one.
     */
    private var cachedViews: HashMap<Int, View?>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        NotificationHelper.setNotificationIcon()
        NotificationHelper.setNotificationColor()
    }

    override fun findCachedView(id: Int): View? {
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
