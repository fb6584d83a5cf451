/*
 * Exposes methods to the JavaScript of a WebView page. Each bridged method forwards to the handler
 * the host has assigned and does nothing when that handler is null, so handlers must be set before
 * the page calls them. getHTML instead reads the page markup, matches known error texts and posts
 * the matching error event on EventBus, tagged with requestId. WebView runs these methods on its
 * own background thread, not the main thread.
 */
package com.norvinia.time_and_attendance.util

import android.content.Context
import android.webkit.JavascriptInterface
import com.norvinia.time_and_attendance.callbacks.ActionCallback
import com.norvinia.time_and_attendance.callbacks.CodeCallback
import com.norvinia.time_and_attendance.callbacks.NameCallback
import com.norvinia.time_and_attendance.callbacks.ResetCallback
import com.norvinia.time_and_attendance.callbacks.StringBooleanCallback
import com.norvinia.time_and_attendance.callbacks.StringCallback
import com.norvinia.time_and_attendance.callbacks.TextChangeCallback
import com.norvinia.time_and_attendance.callbacks.TitleCallback
import com.norvinia.time_and_attendance.events.EventBus
import com.norvinia.time_and_attendance.events.errors.CodedCountError
import com.norvinia.time_and_attendance.events.errors.CountError
import com.norvinia.time_and_attendance.events.errors.DefaultCountError

class WebAppInterface internal constructor(private val mContext: Context) {
    var drawerHandler: ResetCallback? = null
    var authHandler: StringCallback? = null
    var externalLinkHandler: TitleCallback? = null
    var signInHandler: ActionCallback? = null
    var pageShownHandler: NameCallback? = null
    var teamScheduleHandler: CodeCallback? = null
    var chatCountHandler: StringBooleanCallback? = null
    var moduleNavigator: TextChangeCallback? = null
    /**
     * Copied into every error event from getHTML; it may still be null there.
     */
    var requestId: Int? = null

    @JavascriptInterface
    fun showDrawerMenu() {
        drawerHandler?.showDrawerMenu()
    }

    /**
     * The checks run in order and the first match wins. The Access Denied and template texts also
     * start with the generic error prefix, so they must be tested before the generic case.
     */
    @JavascriptInterface
    fun getHTML(html: String) {
        // known error pages are reported as error events for the current request
        if (html.indexOf("{\"success\":0,\"msg\":\"Access Denied") != -1) {
            EventBus.post(DefaultCountError(requestId))
        } else if (html.indexOf("{\"success\":0,\"msg\":\"Time sheet template not found by id:") !=
            -1
        ) {
            EventBus.post(CodedCountError(requestId))
        } else if (html.indexOf("{\"success\":0,\"msg\":") != -1 &&
            html.indexOf(
                "Not Found",
                0,
                true
            ) != -1
        ) { // generic server error JSON
            EventBus.post(CountError(requestId))
        } else if (html.indexOf("Fatal error") != -1) {
            EventBus.post(CountError(requestId))
        } else if (html.indexOf("<h1>Page not found</h1><br>The page you were looking for has moved or is no longer active.    <br>") !=
            -1
        ) {
            EventBus.post(CountError(requestId))
        }
    }

    @JavascriptInterface
    fun setAuthData(authData: String) {
        authHandler?.setAuthData(authData)
    }

    @JavascriptInterface
    fun openExternalLink(link: String) {
        externalLinkHandler?.openExternalLink(link)
    }

    @JavascriptInterface
    fun backToSignIn() {
        signInHandler?.backToSignIn()
    }

    @JavascriptInterface
    fun onPageShown(message: String) {
        if (pageShownHandler != null) {
            pageShownHandler!!.onPageShown(message)
        }
    }

    @JavascriptInterface
    fun showTeamSchedule(message: String) {
        if (teamScheduleHandler != null) {
            teamScheduleHandler!!.showTeamSchedule(message)
        }
    }

    @JavascriptInterface
    fun chatMessageCount(count: String, operation: String) {
        if (chatCountHandler != null) {
            // Only the exact text "subtract" passes true; any other operation passes false.
            chatCountHandler!!.chatMessageCount(count, operation == "subtract")
        }
    }

    @JavascriptInterface
    fun gotoModule(message: String) {
        if (moduleNavigator != null) {
            moduleNavigator!!.gotoModule(message)
        }
    }
}
