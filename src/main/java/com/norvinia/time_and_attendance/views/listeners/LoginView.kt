package com.norvinia.time_and_attendance.views.listeners

/**
 * Lets an authentication screen show loading and errors, and retry.
 */
interface LoginView {
    fun showLoading()
    fun hideLoading()
    fun showError(message:String)
    fun onRetry()
}
