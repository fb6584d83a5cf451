/*
 * Handles errors from the fragment's event bus subscription by logging them through
 * AppUtils.logEvent in the UI category, with the error message appended.
 */
package com.norvinia.time_and_attendance.fragment

import com.norvinia.time_and_attendance.R
import com.norvinia.time_and_attendance.util.AppUtils

import io.reactivex.functions.Consumer

class ErrorEventListener(private val fragment: WebContentFragment):Consumer<Throwable> {

  override fun accept(error: Throwable?) {
    AppUtils.logEvent(fragment.getString(R.string.category_ui),
      "${fragment.getString(R.string.registereventbuslistener)} ${error?.message}",
      fragment.getString(R.string.webcontentfragment), 0L)
  }
}
