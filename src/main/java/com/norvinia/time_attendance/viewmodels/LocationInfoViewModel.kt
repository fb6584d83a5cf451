/*
 * Copies the location tracker's two LiveData streams into this view model's own LiveData for the
 * UI. Two forever observers forward each list as it arrives, and onCleared detaches them.
 */
package com.norvinia.time_attendance.viewmodels

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer

import com.norvinia.time_and_attendance.data.location.TrackedLocation
import com.norvinia.time_and_attendance.punchlocation.PunchLocationManager

class LocationInfoViewModel(application: Application) : AndroidViewModel(application) {

    var recentRecords: MutableLiveData<List<TrackedLocation>>? = MutableLiveData()
    var pendingRecords: MutableLiveData<List<TrackedLocation>>? = MutableLiveData()

    /**
     * postValue lets the source emit from any thread; if the field has been set to null, the
     * update is dropped.
     */
    private val recentObserver = Observer<List<TrackedLocation>> { locations ->
        recentRecords?.postValue(locations)
    }

    private val pendingObserver = Observer<List<TrackedLocation>> { locations ->
        pendingRecords?.postValue(locations)
    }

    /**
     * Forwards every update from PunchLocationManager: the location list into recentRecords and
     * the unsynced locations into pendingRecords, until the view model is cleared.
     */
    init {
        PunchLocationManager.locationListLiveData.observeForever(recentObserver)

        PunchLocationManager.unsyncedLocationsLiveData.observeForever(pendingObserver)
    }

    /**
     * Without removal, the forever observers would keep this view model reachable from the
     * manager's LiveData.
     */
    override fun onCleared() {
        PunchLocationManager.locationListLiveData.removeObserver(recentObserver)
        PunchLocationManager.unsyncedLocationsLiveData.removeObserver(pendingObserver)
        super.onCleared()
    }
}
