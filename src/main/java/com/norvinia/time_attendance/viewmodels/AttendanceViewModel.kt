/*
 * Holds three live lists for the UI: pending tracked locations, pending punches and punch history.
 * Nothing in this class fills them, so callers set the values.
 */
package com.norvinia.time_attendance.viewmodels

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData

import com.norvinia.time_and_attendance.data.location.TrackedLocation
import com.norvinia.time_and_attendance.data.punch.Punch

class AttendanceViewModel(application: Application)
    : AndroidViewModel(application) {

    var pendingLocations = MutableLiveData<List<TrackedLocation>>()
    var pendingRecords = MutableLiveData<List<Punch>>()
    var history = MutableLiveData<List<Punch>>()
}
