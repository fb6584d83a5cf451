package com.norvinia.time_and_attendance.events.errors

/**
 * The no-argument constructor leaves count at 0; the other constructor may set it to null.
 */
class DefaultCountError : ErrorBase {
    var count: Int? = 0

    constructor() : super(ErrorCode.DEFAULT_COUNT, "", "")
    constructor(count: Int?) : super(ErrorCode.DEFAULT_COUNT, "", "") {
        this.count = count
    }
}
