/*
 * Names one attached file and its id, made parcelable by the Parcelize plugin.
 */
package com.norvinia.time_and_attendance.data.employee

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class CustomFieldFile (
        var file_name: String,
        var cf_file_id: String,
): Parcelable
