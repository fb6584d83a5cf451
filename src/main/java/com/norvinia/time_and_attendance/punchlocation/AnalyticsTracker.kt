/*
 * Sends one Firebase Analytics event per message, taking both the event name and the parameter key
 * from string resources. initialize must run first.
 */
package com.norvinia.time_and_attendance.punchlocation

import android.content.Context
import android.os.Bundle

import com.norvinia.time_and_attendance.R
import com.norvinia.time_and_attendance.application.MyApplication
import com.google.firebase.analytics.FirebaseAnalytics

object AnalyticsTracker {
    private lateinit var firebaseAnalytics: FirebaseAnalytics

    /**
     * Until this runs, logEvent fails with UninitializedPropertyAccessException on the lateinit
     * field.
     */
    fun initialize(context: Context) {
        // Initialize Firebase Analytics
        firebaseAnalytics = FirebaseAnalytics.getInstance(context)
    }

    /**
     * The message goes in as a single string parameter; every call logs under the same event name.
     */
    fun logEvent(message: String) {
        // Prepare the event with a single parameter
        val params = Bundle().apply {
            putString(
                MyApplication.instance.resources
                    .getString(R.string.gh_event), message
            )
        }

        // Log the event under the custom event name
        firebaseAnalytics.logEvent(
            MyApplication.instance.resources.getString(
                R.string.gh_custom_vents
            ), params
        )
    }
}
