package com.norvinia.time_and_attendance.events.errors

/**
 * Posted when a push notification opens the chat room.
 */
class ChatRoomMessageEvent : ErrorBase(ErrorCode.EVENT, "", "")
