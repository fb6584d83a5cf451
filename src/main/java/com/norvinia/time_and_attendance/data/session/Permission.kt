package com.norvinia.time_and_attendance.data.session

/**
 * Permission
 *
 * Feature permissions of the session.
 *
 * Raw name matches the SharedPreferences key exactly — no prefix needed.
 */
enum class Permission {
    /**
     * Names equal the preference keys written in saveToPreferences.
     */
    able_to_view_dashboard,
    able_to_do_punch,
    able_to_view_schedule,
    able_to_view_sheet,
    able_to_view_timeoff,
    able_to_view_benefit,
}
