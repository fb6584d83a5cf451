/*
 * Server failure event with the SERVER code and empty message and data.
 */
package com.norvinia.time_and_attendance.events.errors

class ServerError : ErrorBase(ErrorCode.SERVER, "", "")
