package com.norvinia.time_attendance.viewmodels

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData

import com.norvinia.time_and_attendance.data.punch.Punch
import com.norvinia.time_and_attendance.data.punch.PunchManager

class PunchInfoViewModel(application: Application) : AndroidViewModel(application) {

    var recentRecords: MutableLiveData<List<Punch>>? = MutableLiveData()
    var pendingRecords: MutableLiveData<List<Punch>>? = MutableLiveData()

    /**
     * Mirrors recent punches into recentRecords and repository punches into pendingRecords each
     * time a source updates.
     */
    init {
        PunchManager.getRecentPunchesLiveData().observeForever { punches ->
            recentRecords?.postValue(punches)
        }

        PunchManager.getRepoPunchesLiveData().observeForever { punches ->
            pendingRecords?.postValue(punches)
        }

    }

}
