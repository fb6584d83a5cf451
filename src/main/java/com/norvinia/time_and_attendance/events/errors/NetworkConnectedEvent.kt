package com.norvinia.time_and_attendance.events.errors

/**
 * The device is connected to a network.
 */
class NetworkConnectedEvent : ErrorBase(ErrorCode.NETWORK, "", "")
