package com.norvinia.time_and_attendance.views.listeners

/**
 * Opens a screen, moves to a named destination, or goes back.
 */
interface VerificationCodeView {
    fun openScreen()
    fun navigateTo(destination:String)
    fun goBack()
}
