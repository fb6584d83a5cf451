/*
 * Parse failure event with the PARSE code and empty message and data.
 */
package com.norvinia.time_and_attendance.events.errors

class ParseError : ErrorBase(ErrorCode.PARSE, "", "")
