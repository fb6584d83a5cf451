package com.norvinia.time_and_attendance.events.errors

/**
 * Asks for the file-source picker; data holds the id of the custom field the file is for.
 */
class ShowSourceError : ErrorBase(ErrorCode.STORAGE, "", "")
