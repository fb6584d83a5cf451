package com.norvinia.time_and_attendance.events.errors

/**
 * Location updates are available again.
 */
class LocationAvailableEvent : ErrorBase(ErrorCode.LOCATION, "", "")
