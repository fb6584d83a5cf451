package com.norvinia.time_attendance.viewmodels

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData

import com.norvinia.time_and_attendance.data.location.Location2
import com.norvinia.time_and_attendance.punchlocation.PunchLocationManager

class LocationInfoViewModel(application: Application) : AndroidViewModel(application) {

    var recentRecords: MutableLiveData<List<Location2>>? = MutableLiveData()
    var todayRecords: MutableLiveData<List<Location2>>? = MutableLiveData()

    /**
     * Forwards every update from PunchLocationManager: the employee list into recentRecords and
     * the punch list into todayRecords.
     */
    init {
        PunchLocationManager.employeeListLiveData.observeForever { locations ->
            recentRecords?.postValue(locations)
        }

        PunchLocationManager.punchListLiveData.observeForever { locations ->
            todayRecords?.postValue(locations)
        }
    }
}
