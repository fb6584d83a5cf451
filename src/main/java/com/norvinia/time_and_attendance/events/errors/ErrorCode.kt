/*
 * Gives each ErrorBase category a fixed int from 0 to 26: EVENT first, then the rest in
 * alphabetical order. Because they are const, the values are copied into calling code when it is
 * compiled.
 */
package com.norvinia.time_and_attendance.events.errors

/**
 * Codes carried by the ErrorBase subclasses. EVENT marks plain notifications that report no
 * failure.
 */
object ErrorCode {
    const val EVENT = 0
    const val CAMERA = 1
    const val CODED_COUNT = 2
    const val CONFIGURATION = 3
    const val CONFLICT = 4
    const val COUNT = 5
    const val DEFAULT_COUNT = 6
    const val DOWNLOAD = 7
    const val FORBIDDEN = 8
    const val LOCATION = 9
    const val LOGIN = 10
    const val LOGOUT = 11
    const val MESSAGE = 12
    const val NETWORK = 13
    const val NOT_FOUND = 14
    const val PARSE = 15
    const val PERMISSION = 16
    const val PUNCH = 17
    const val SCHEDULE = 18
    const val SERVER = 19
    const val SESSION_EXPIRED = 20
    const val STORAGE = 21
    const val SYNC = 22
    const val TIMEOUT = 23
    const val UNAUTHORIZED = 24
    const val UPLOAD = 25
    /**
     * VALIDATION holds the highest value, 26.
     */
    const val VALIDATION = 26
}
