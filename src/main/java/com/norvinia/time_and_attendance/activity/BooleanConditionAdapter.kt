/*
 * Answers each navigate-up request by calling the given lambda and returning its result.
 */
package com.norvinia.time_and_attendance.activity

import androidx.navigation.ui.AppBarConfiguration

class BooleanConditionAdapter(private val condition: () -> Boolean) : AppBarConfiguration.OnNavigateUpListener {
    override fun onNavigateUp(): Boolean {
        return condition()
    }
}
