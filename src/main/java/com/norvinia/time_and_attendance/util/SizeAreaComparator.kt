package com.norvinia.time_and_attendance.util

import android.util.Size
import java.util.Comparator

internal class SizeAreaComparator : Comparator<Size> {
    /**
     * Orders by area, ascending. Equal areas with different shapes, such as 4x1 and 2x2, compare
     * equal. signum reduces the Long difference to -1, 0 or 1.
     */
    override fun compare(lhs: Size, rhs: Size): Int {
        // We cast here to ensure the multiplications won't overflow
        return java.lang.Long.signum(
            lhs.width.toLong() * lhs.height - rhs.width.toLong() * rhs.height
        )
    }
}
