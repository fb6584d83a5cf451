/*
 * Holds one company's employee id, employer id, three auth tokens and the user's names, used when
 * switching the active company.
 */
package com.norvinia.time_and_attendance.data.session

data class UserAccess(
    val company_name: String,
    var company_employee_id: String,
    var gh_employer_id: Int,
    var gh_access_token: String,
    var gh_authorization: String,
    var gh_signature: String,
    var fname: String,
    var lname: String
)
