package com.norvinia.time_and_attendance.events.errors

/**
 * The app is back online.
 */
class OnlineEvent : ErrorBase(ErrorCode.NETWORK, "", "")
