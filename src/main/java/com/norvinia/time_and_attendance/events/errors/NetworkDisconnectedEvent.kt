package com.norvinia.time_and_attendance.events.errors

/**
 * The device lost its network connection.
 */
class NetworkDisconnectedEvent : ErrorBase(ErrorCode.NETWORK, "", "")
