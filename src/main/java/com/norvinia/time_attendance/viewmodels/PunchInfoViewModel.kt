/*
 * Mirrors PunchManager's recent and repository punch lists into LiveData fields the UI can
 * observe. It registers forever observers on creation and removes them when the view model is
 * cleared.
 */
package com.norvinia.time_attendance.viewmodels

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer

import com.norvinia.time_and_attendance.data.punch.Punch
import com.norvinia.time_and_attendance.data.punch.PunchManager

class PunchInfoViewModel(application: Application) : AndroidViewModel(application) {

    var recentRecords: MutableLiveData<List<Punch>>? = MutableLiveData()
    var pendingRecords: MutableLiveData<List<Punch>>? = MutableLiveData()

    /**
     * postValue hands the list to the main thread whatever thread the source emits on; a null
     * field drops the update.
     */
    private val recentObserver = Observer<List<Punch>> { punches ->
        recentRecords?.postValue(punches)
    }

    private val pendingObserver = Observer<List<Punch>> { punches ->
        pendingRecords?.postValue(punches)
    }

    /**
     * Mirrors recent punches into recentRecords and repository punches into pendingRecords each
     * time a source updates, until the view model is cleared.
     */
    init {
        PunchManager.getRecentPunchesLiveData().observeForever(recentObserver)

        PunchManager.getRepoPunchesLiveData().observeForever(pendingObserver)

    }

    /**
     * Must remove the same observer instances that init registered, because observeForever holds
     * them until removed.
     */
    override fun onCleared() {
        PunchManager.getRecentPunchesLiveData().removeObserver(recentObserver)
        PunchManager.getRepoPunchesLiveData().removeObserver(pendingObserver)
        super.onCleared()
    }

}
