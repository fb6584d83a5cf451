package com.norvinia.time_and_attendance.events.errors

/**
 * The no-argument constructor leaves requestId at 0; the other constructor may set it to null.
 */
class DefaultCountError : ErrorBase {
    var requestId: Int? = 0

    constructor() : super(ErrorCode.DEFAULT_COUNT, "", "")
    constructor(requestId: Int?) : super(ErrorCode.DEFAULT_COUNT, "", "") {
        this.requestId = requestId
    }
}
