/*
 * Location failure event with the LOCATION code and empty message and data.
 */
package com.norvinia.time_and_attendance.events.errors

class LocationError : ErrorBase(ErrorCode.LOCATION, "", "")
