package com.norvinia.time_and_attendance.events.errors

/**
 * The device's location setting is off.
 */
class LocationDisabledEvent : ErrorBase(ErrorCode.LOCATION, "", "")
