package com.norvinia.time_and_attendance.events.errors

/**
 * Posted when the server refuses a punch with the access-denied text: the server no longer accepts the auth token,
 * so it is the invalid-token event under another name.
 */
typealias AccessDeniedEvent = InvalidAuthTokenEvent
