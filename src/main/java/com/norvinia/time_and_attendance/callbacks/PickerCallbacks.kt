/*
 * Four-method listener for an Int with a nullable Intent, a Boolean, a Uri array and a no-argument
 * notice.
 */
package com.norvinia.time_and_attendance.callbacks

import android.content.Intent
import android.net.Uri

interface PickerCallbacks {
    fun onActivityResult(result: Pair<Int, Intent?>)
    fun onJsConfirmAnswered(confirmed: Boolean)
    fun onFilesPicked(fileUris: Array<Uri>)
    fun onJsAlertClosed()
}
