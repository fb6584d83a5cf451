package com.norvinia.time_and_attendance.events.errors

/**
 * Location updates are not available.
 */
class LocationUnavailableEvent : ErrorBase(ErrorCode.LOCATION, "", "")
