package com.norvinia.time_attendance.viewmodels

import android.app.Application
import android.graphics.Bitmap
import android.location.Location

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.q

import com.norvinia.time_and_attendance.application.MyApplication
import com.norvinia.time_and_attendance.punchlocation.PunchLocationManager

class LocationViewModel(application: Application) : AndroidViewModel(application) {
    var photo = q<Bitmap>()
    var pendingCount = q<Int>()
    var syncing = q<Boolean>()
    var online = q<Boolean>()

    /**
     * Companion helpers need no ViewModel instance; they delegate straight to app-wide managers.
     */
    companion object {
        fun updateLocation(location: Location) {
            val app = MyApplication.instance
            PunchLocationManager.saveLocation2(location)
        }

        fun refreshSession() {
            val app = MyApplication.instance
            app.settingsManager.refreshSession()
        }
    }

}
