/*
 * Sync failure event with the SYNC code and empty message and data.
 */
package com.norvinia.time_and_attendance.events.errors

class SyncError : ErrorBase(ErrorCode.SYNC, "", "")
