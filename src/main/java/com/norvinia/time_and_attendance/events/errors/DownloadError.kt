/*
 * Download failure event with the DOWNLOAD code and empty message and data.
 */
package com.norvinia.time_and_attendance.events.errors

class DownloadError : ErrorBase(ErrorCode.DOWNLOAD, "", "")
