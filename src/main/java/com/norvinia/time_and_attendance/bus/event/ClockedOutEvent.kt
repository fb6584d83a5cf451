package com.norvinia.time_and_attendance.bus.event

/**
 * Posted on the event bus when the employee clocked out.
 */
class ClockedOutEvent
