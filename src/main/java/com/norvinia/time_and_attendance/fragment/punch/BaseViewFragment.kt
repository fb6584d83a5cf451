package com.norvinia.time_and_attendance.fragment.punch

import com.norvinia.time_and_attendance.fragment.clockout.PunchFragment

/**
 * The child views of ClockInOutFragment (work, break and clock-out) are PunchFragments.
 */
typealias BaseViewFragment = PunchFragment
