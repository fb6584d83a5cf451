/*
 * Storage failure event with the STORAGE code and empty message and data.
 */
package com.norvinia.time_and_attendance.events.errors

class StorageError : ErrorBase(ErrorCode.STORAGE, "", "")
