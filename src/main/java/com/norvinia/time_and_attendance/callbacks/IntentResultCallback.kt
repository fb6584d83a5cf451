/*
 * Listener given a String key and an Int paired with a nullable Intent.
 */
package com.norvinia.time_and_attendance.callbacks

import android.content.Intent

interface IntentResultCallback {
    fun onIntentResult(key: String, result: Pair<Int, Intent?>)
}
