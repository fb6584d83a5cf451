/*
 * Exception type with no message or cause, caught or thrown only by its type.
 */
package com.norvinia.time_and_attendance.network.exception

class AppException : Exception()
