package com.norvinia.time_and_attendance.fragment.punch

import com.norvinia.time_and_attendance.fragment.clockout.OnBreakFragment

/**
 * The on-break child view of ClockInOutFragment.
 */
typealias BreakViewFragment = OnBreakFragment
