package com.norvinia.time_and_attendance.events.errors

/**
 * The number of unread chat messages changed.
 */
class UnreadMessagesEvent : ErrorBase(ErrorCode.MESSAGE, "", "")
