package com.norvinia.time_and_attendance.events.errors

/**
 * A single requested location fix arrived.
 */
class OneShotLocationEvent : ErrorBase(ErrorCode.LOCATION, "", "")
