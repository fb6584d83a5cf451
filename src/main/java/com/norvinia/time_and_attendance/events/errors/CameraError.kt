/*
 * Camera failure event with the CAMERA code and empty message and data.
 */
package com.norvinia.time_and_attendance.events.errors

class CameraError : ErrorBase(ErrorCode.CAMERA, "", "")
