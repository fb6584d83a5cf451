/*
 * Carries two untyped values, set after construction, that identify the chosen notification and
 * its action.
 */
package com.norvinia.time_and_attendance.events.errors

/**
 * A notification action was chosen: notificationTag names the notification and actionType
 * the action (for example "show_source").
 */
class NotificationActionEvent : ErrorBase(ErrorCode.EVENT, "", "") {
    var notificationTag: Any? = null
    var actionType: Any? = null
}
