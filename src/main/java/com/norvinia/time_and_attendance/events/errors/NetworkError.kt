/*
 * Network failure event with empty message and data; NetworkErrorEvent is another name for this
 * class.
 */
package com.norvinia.time_and_attendance.events.errors

class NetworkError : ErrorBase(ErrorCode.NETWORK, "", "")

typealias NetworkErrorEvent = NetworkError
