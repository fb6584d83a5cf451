package com.norvinia.time_and_attendance.data.session

/**
 * Only entity_id is non-null. Every token, name and permission flag may be null, so each caller
 * must decide what a missing able_to_* flag means. Data-class equality compares all fields, tokens
 * included.
 */
data class UserSession(
    val entity_id: String,
    val entity_type: String?,
    val fname: String?,
    val lname: String?,
    val gh_access_token: String?,
    val gh_authorization: String?,
    val gh_signature: String?,
    val company_employee_id: String?,
    val deviceBearerToken: String?,
    val gh_employer_id: Int?,
    val company_name: String?,
    val user_access: String?,
    val able_to_view_dashboard: Boolean?,
    val able_to_do_punch: Boolean?,
    val able_to_view_schedule: Boolean?,
    val able_to_view_sheet: Boolean?,
    val able_to_view_timeoff: Boolean?,
    val able_to_view_benefit: Boolean?,
    val able_to_manage_schedule: Boolean?,
    val able_to_manage_timesheet: Boolean?,
    val able_to_manage_timeoff: Boolean?,
    val able_to_view_chat: Boolean?,
    val unread_message_count: Int?,
    val uuid: String?,
    val mask_phone: String?,
    val able_to_manage_crisis: Boolean?,
    val able_to_debug: Boolean?,
    val session_debug_data: String?,
    val faceid_image: String?,
    val profile_image: String?,
    val help_center_link: String?
)
