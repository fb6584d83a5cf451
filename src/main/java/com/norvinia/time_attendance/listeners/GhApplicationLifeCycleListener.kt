/*
 * Reacts to the observed lifecycle's start and stop. It sets UserSession.sessionActive, may start
 * the logout countdown in PunchTimerManager, and posts a foreground or background event on
 * EventBus. Both handlers read the AUTO_LOGOUT string resource as the switch for the countdown.
 */
package com.norvinia.time_attendance.listeners

import android.content.Context

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent

import com.norvinia.time_and_attendance.R
import com.norvinia.time_and_attendance.application.MyApplication
import com.norvinia.time_and_attendance.data.session.UserSession
import com.norvinia.time_and_attendance.events.EventBus
import com.norvinia.time_and_attendance.events.errors.AppBackgroundEvent
import com.norvinia.time_and_attendance.events.errors.AppForegroundEvent
import com.norvinia.time_attendance.timer.PunchTimerManager

class GhApplicationLifeCycleListener: LifecycleObserver {
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onForeground(){
        UserSession.sessionActive = true
        val autoLogout: String = MyApplication.instance.getString(R.string.AUTO_LOGOUT)
        // toBoolean is true only for "true" in any letter case, so "TRUE" turns the countdown on,
        // while "yes" or "1" leave it off.
        val enableLogoutTimer = autoLogout.toBoolean()
        if(enableLogoutTimer)
            PunchTimerManager.startLogoutCountdown()
        EventBus.post(AppForegroundEvent())
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun onBackground(){
        val prefLogin = MyApplication.instance.getSharedPreferences("LoginInfo", Context.MODE_PRIVATE)
        val loginSaved = prefLogin.getBoolean("is_login", false)
        UserSession.sessionActive = false
        val autoLogout: String = MyApplication.instance.getString(R.string.AUTO_LOGOUT)
        val enableLogoutTimer = autoLogout.toBoolean()
        // On stop the countdown also needs the saved login flag, which defaults to false when the
        // is_login key is missing.
        if(enableLogoutTimer && loginSaved)
            PunchTimerManager.startLogoutCountdown()
        EventBus.post(AppBackgroundEvent())
    }
}
