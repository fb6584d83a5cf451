/*
 * Declares the file-request event under code STORAGE.
 */
package com.norvinia.time_and_attendance.events.errors

/**
 * A web page asked for a file; message may be "show_source" to ask for the source picker.
 */
class FileChooserError : ErrorBase(ErrorCode.STORAGE, "", "")

/**
 * Both names refer to the same class.
 */
typealias FileChooserEvent = FileChooserError
