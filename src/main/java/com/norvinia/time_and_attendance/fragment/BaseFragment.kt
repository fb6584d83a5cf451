package com.norvinia.time_and_attendance.fragment

/**
 * The alert, confirm, spinner and action-bar helpers of BaseDialogFragment under the name its
 * screens use.
 */
open class BaseFragment : BaseDialogFragment()
