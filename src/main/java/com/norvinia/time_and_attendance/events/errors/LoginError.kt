/*
 * Login failure event with the LOGIN code and empty message and data.
 */
package com.norvinia.time_and_attendance.events.errors

class LoginError : ErrorBase(ErrorCode.LOGIN, "", "")
