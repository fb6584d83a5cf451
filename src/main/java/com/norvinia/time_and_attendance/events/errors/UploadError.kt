/*
 * Upload failure event with the UPLOAD code and empty message and data.
 */
package com.norvinia.time_and_attendance.events.errors

class UploadError : ErrorBase(ErrorCode.UPLOAD, "", "")
