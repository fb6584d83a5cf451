/*
 * Receives the location service's local broadcasts and passes them on. A location is posted to
 * PunchLocationManager's live data and may raise one-shot or tracked events. An availability extra
 * sets serviceBoundLiveData and posts an available or unavailable event. One intent may carry
 * either extra, and each is handled on its own.
 */
package com.norvinia.time_attendance.location

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.location.Location

import com.norvinia.time_and_attendance.data.employee.GhModelEmployee
import com.norvinia.time_and_attendance.events.EventBus
import com.norvinia.time_and_attendance.events.errors.LocationAvailableEvent
import com.norvinia.time_and_attendance.events.errors.LocationUnavailableEvent
import com.norvinia.time_and_attendance.events.errors.OneShotLocationEvent
import com.norvinia.time_and_attendance.events.errors.TrackedLocationEvent
import com.norvinia.time_and_attendance.punchlocation.PunchLocationManager
import com.google.android.gms.location.LocationAvailability

class LocationBroadcastReceiver: BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent) {
        val location: Location? = intent.getParcelableExtra("com.norvinia.time_attendance.location")
        if(location != null) {
            PunchLocationManager.getLocationLiveData().postValue(location)
            val oneShot = intent.getBooleanExtra("com.norvinia.time_attendance.oneshot", false)
            // The service sets this flag for one-shot fixes; it defaults to false when the extra
            // is absent.
            if (oneShot) {
                EventBus.post(OneShotLocationEvent())
            }
            val continuous = GhModelEmployee.isContinuousTracking()
            // Tracked events need continuous tracking and accuracy under 100 m, the same threshold
            // the service uses for foreground saves.
            if(continuous && location.accuracy < 100.0f) {
                EventBus.post(TrackedLocationEvent())
            }
        }
        val locationAvailability = intent.getParcelableExtra<LocationAvailability>(
            "com.norvinia.time_attendance.availability")
        if(locationAvailability != null) {
            // The posted value is the inverse of availability: true when location is unavailable,
            // false when it is available.
            if(!locationAvailability.isLocationAvailable){
                PunchLocationManager.serviceBoundLiveData.postValue(true)
                EventBus.post(LocationUnavailableEvent())
            } else {
                PunchLocationManager.serviceBoundLiveData.postValue(false)
                EventBus.post(LocationAvailableEvent())
            }
        }
    }
}
