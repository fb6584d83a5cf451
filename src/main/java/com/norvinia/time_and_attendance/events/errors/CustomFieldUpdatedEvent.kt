/*
 * Carries the id of a custom field, set after construction, under code EVENT.
 */
package com.norvinia.time_and_attendance.events.errors

/**
 * A file was attached to the custom field whose id is fieldId.
 */
class CustomFieldUpdatedEvent : ErrorBase(ErrorCode.EVENT, "", "") {
    var fieldId: String? = null
}
