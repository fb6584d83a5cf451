/*
 * Holds a single live bitmap so a captured photo survives configuration changes.
 */
package com.norvinia.time_attendance.viewmodels

import android.app.Application
import android.graphics.Bitmap

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData

class PhotoViewModel(application: Application) : AndroidViewModel(application) {
    var photo = MutableLiveData<Bitmap>()
}
