/*
 * Configuration failure event with the CONFIGURATION code and empty message and data.
 */
package com.norvinia.time_and_attendance.events.errors

class ConfigurationError : ErrorBase(ErrorCode.CONFIGURATION, "", "")
