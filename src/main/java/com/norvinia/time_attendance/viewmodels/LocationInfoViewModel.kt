package com.norvinia.time_attendance.viewmodels

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer

import com.norvinia.time_and_attendance.data.location.Location2
import com.norvinia.time_and_attendance.punchlocation.PunchLocationManager

class LocationInfoViewModel(application: Application) : AndroidViewModel(application) {

    var recentRecords: MutableLiveData<List<Location2>>? = MutableLiveData()
    var pendingRecords: MutableLiveData<List<Location2>>? = MutableLiveData()

    private val recentObserver = Observer<List<Location2>> { locations ->
        recentRecords?.postValue(locations)
    }

    private val pendingObserver = Observer<List<Location2>> { locations ->
        pendingRecords?.postValue(locations)
    }

    /**
     * Forwards every update from PunchLocationManager: the employee list into recentRecords and
     * the punch list into pendingRecords, until the view model is cleared.
     */
    init {
        PunchLocationManager.employeeListLiveData.observeForever(recentObserver)

        PunchLocationManager.punchListLiveData.observeForever(pendingObserver)
    }

    override fun onCleared() {
        PunchLocationManager.employeeListLiveData.removeObserver(recentObserver)
        PunchLocationManager.punchListLiveData.removeObserver(pendingObserver)
        super.onCleared()
    }
}
