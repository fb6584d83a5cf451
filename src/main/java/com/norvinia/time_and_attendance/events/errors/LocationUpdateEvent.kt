package com.norvinia.time_and_attendance.events.errors

/**
 * The last known location changed: the receiver posts it as the tracked-fix event, under that name.
 */
typealias LocationUpdateEvent = TrackedLocationEvent
