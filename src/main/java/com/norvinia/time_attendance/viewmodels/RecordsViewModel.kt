package com.norvinia.time_attendance.viewmodels

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.q

import com.norvinia.time_and_attendance.data.location.Location2
import com.norvinia.time_and_attendance.punchlocation.PunchLocationManager

class RecordsViewModel(application: Application) : AndroidViewModel(application) {

    var recentRecords: q<List<Location2>>? = q()
    var todayRecords: q<List<Location2>>? = q()

    /**
     * Forwards every update from PunchLocationManager: the employee list into recentRecords and
     * the punch list into todayRecords.
     */
    init {
        PunchLocationManager.getEmployeeListLiveData().a { locations ->
            recentRecords?.a(locations)
        }

        PunchLocationManager.getPunchListLiveData().a { locations ->
            todayRecords?.a(locations)
        }
    }
}
