package com.norvinia.time_and_attendance.views

/**
 * The popup shown after a punch: a DialogHolder with its dialog and countdown view.
 */
typealias GhPunchNotificationDialog = DialogHolder
