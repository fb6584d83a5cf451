package com.norvinia.time_attendance.viewmodels

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.q

import com.norvinia.time_and_attendance.data.location.Location2
import com.norvinia.time_and_attendance.data.punch.Punch

/**
 * Holds three independent holders; nothing in this class fills them, so callers must populate each
 * one.
 */
class AttendanceViewModel(application: Application)
    : AndroidViewModel(application) {

    var shifts = q<List<Location2>>()
    var pendingRecords = q<List<Punch>>()
    var history = q<List<Punch>>()
}
