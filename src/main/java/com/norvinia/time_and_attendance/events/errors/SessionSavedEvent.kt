package com.norvinia.time_and_attendance.events.errors

/**
 * Posted after the user session was saved to preferences and the database.
 */
class SessionSavedEvent : ErrorBase(ErrorCode.EVENT, "", "")
