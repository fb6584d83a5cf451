/*
 * Declares the offline-load event under code NETWORK, reachable under two names.
 */
package com.norvinia.time_and_attendance.events.errors

/**
 * A page could not load because the device is offline.
 */
class NoConnectionError : ErrorBase(ErrorCode.NETWORK, "", "")

typealias NoConnectionEvent = NoConnectionError
