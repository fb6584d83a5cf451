package com.norvinia.time_and_attendance.events.errors

/**
 * Tells the custom-field file rows that their file lists changed.
 */
class FilesChangedError : ErrorBase(ErrorCode.STORAGE, "", "")
