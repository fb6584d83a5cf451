package com.norvinia.time_and_attendance.events.errors

/**
 * A location fix from continuous tracking arrived.
 */
class TrackedLocationEvent : ErrorBase(ErrorCode.LOCATION, "", "")
