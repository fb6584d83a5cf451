package com.norvinia.time_and_attendance.events.errors

/**
 * The last known location changed.
 */
class LocationUpdateEvent : ErrorBase(ErrorCode.LOCATION, "", "")
