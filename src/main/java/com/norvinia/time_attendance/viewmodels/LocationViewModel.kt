/*
 * Keeps UI live state for the photo, navigation, syncing, connectivity and sync requests. It also
 * has two static helpers that forward to the punch location manager without needing a view model
 * instance.
 */
package com.norvinia.time_attendance.viewmodels

import android.app.Application
import android.graphics.Bitmap
import android.location.Location

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData

import com.norvinia.time_and_attendance.application.MyApplication
import com.norvinia.time_and_attendance.punchlocation.PunchLocationManager

class LocationViewModel(application: Application) : AndroidViewModel(application) {
    var photo = MutableLiveData<Bitmap>()
    var navigationState = MutableLiveData<Int>()
    var syncing = MutableLiveData<Boolean>()
    var online = MutableLiveData<Boolean>()
    var syncRequest = MutableLiveData<Boolean>()

    companion object {
        // Goes through the PunchLocationManager object, while refreshSession uses the instance
        // held by MyApplication.
        fun updateLocation(location: Location) {
            PunchLocationManager.saveLocation(location)
        }

        fun refreshSession() {
            MyApplication.instance.punchLocationManager.refreshSession()
        }
    }

}
