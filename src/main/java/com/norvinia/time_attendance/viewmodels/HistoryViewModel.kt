package com.norvinia.time_attendance.viewmodels

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.q

import com.norvinia.time_and_attendance.data.punch.Punch
import com.norvinia.time_and_attendance.data.punch.PunchManager

class HistoryViewModel(application: Application) : AndroidViewModel(application) {

    var recentRecords: q<List<Punch>>? = q()
    var pendingRecords: q<List<Punch>>? = q()

    /**
     * Mirrors recent punches into recentRecords and repository punches into pendingRecords each
     * time a source updates.
     */
    init {
        PunchManager.getRecentPunchesLiveData().a { punches ->
            recentRecords?.a(punches)
        }

        PunchManager.getRepoPunchesLiveData().a { punches ->
            pendingRecords?.a(punches)
        }

    }

}
