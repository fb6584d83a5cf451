/*
 * Hosts the time-off web page and bridges the page's file-chooser, alert and confirm requests to
 * the rest of the app. The chrome client posts each request as an error event on EventBus and
 * parks the page's callback in companion-object fields. The fragment's onJsAlertClosed,
 * onJsConfirmAnswered and onActivityResult answer those callbacks later. onCreateView either
 * reuses the already-loaded view or builds a fresh one and injects a WebAppInterface, and
 * onPageLoaded records whether the page loaded while online. Because the pending fields live in
 * the companion, every instance of every subclass shares them.
 */
package com.norvinia.time_and_attendance.fragment

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.JsResult
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.core.view.isVisible
import com.norvinia.time_and_attendance.R
import com.norvinia.time_and_attendance.activity.NavigationActivity
import com.norvinia.time_and_attendance.events.EventBus
import com.norvinia.time_and_attendance.events.errors.JsAlertError
import com.norvinia.time_and_attendance.events.errors.JsConfirmError
import com.norvinia.time_and_attendance.events.errors.FileChooserError
import com.norvinia.time_and_attendance.events.errors.NoConnectionError
import com.norvinia.time_and_attendance.network.NetworkUtils
import com.norvinia.time_and_attendance.util.AppUtils
import com.norvinia.time_and_attendance.util.WebAppInterface

abstract class TimeOffWebFragment : WebContentFragment() {
    /**
     * The client keeps no reference to a fragment; it writes only the shared companion fields, so
     * whichever instance receives the answer completes the request.
     */
    private class TimeOffChromeClient internal constructor() : WebChromeClient() {
        override fun onShowFileChooser(
            webView: WebView?, filePathCallback: ValueCallback<Array<Uri>?>?,
            fileChooserParams: FileChooserParams?
        ): Boolean {
            // A chooser request still pending is answered with null, which WebView treats as
            // cancelled, before the new callback takes its place.
            if (pendingFileCallback != null) {
                pendingFileCallback!!.onReceiveValue(null)
                pendingFileCallback = null
            }
            pendingFileCallback = filePathCallback
            EventBus.post(FileChooserError())
            // Returning true tells WebView the app will answer filePathCallback itself, so the
            // request stays open until onActivityResult runs.
            return true
        }

        override fun onJsAlert(
            view: WebView?,
            url: String?,
            message: String?,
            result: JsResult?
        ): Boolean {
            // The page's alert stays blocked until pendingJsResult is confirmed or cancelled
            // through onJsAlertClosed or onJsConfirmAnswered.
            pendingJsResult = result
            val error = JsAlertError()
            error.message = message
            EventBus.post(error)
            // Returning true suppresses WebView's default dialog and leaves the result for this
            // app to answer.
            return true
        }

        override fun onJsConfirm(
            view: WebView?,
            url: String?,
            message: String?,
            result: JsResult?
        ): Boolean {
            // Shares the alert's field, so the newest dialog replaces any earlier one and only it
            // can be answered.
            pendingJsResult = result
            val error = JsConfirmError()
            error.message = message
            EventBus.post(error)
            return true
        }
    }

    /**
     * Final, so subclasses keep the client that fills the companion fields the answer methods
     * read.
     */
    final override fun createWebChromeClient(): WebChromeClient {
        return TimeOffChromeClient()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Reuse path: the loaded page survives, so only the container and toolbar are refreshed
        // and no second JavaScript interface is added.
        if (getRootView() != null && isPageLoaded() && !hasFcmParameters()) {
            checkContainerShown()
            updateToolbar(getRootView())
            return getRootView()
        }
        // Cleared first so the new page counts as unloaded until onPageLoaded reports a clean,
        // online load.
        setPageLoaded(false)
        contentView = super.onCreateView(inflater, container, savedInstanceState)
        val webAppInterface =
            WebAppInterface(context!!)
        // Unlike ScheduleWebFragment, this page also routes external links through this fragment.
        webAppInterface.externalLinkHandler = this
        spinnerLayout?.also {
            it.isVisible = false
        }
        // Both casts throw ClassCastException unless the host activity is a NavigationActivity.
        webAppInterface.drawerHandler = activity as NavigationActivity
        webAppInterface.pageShownHandler = activity as NavigationActivity
        webAppInterface.requestId = getPageType()
        // Page script reaches webAppInterface through a JavaScript object named "Android".
        webView!!.addJavascriptInterface(webAppInterface, "Android")
        AppUtils.logEvent(
            getString(R.string.category_ui),
            getString(R.string.oncreateview) + " " + getUrl(),
            getString(R.string.basetimeofffragment),
            0L
        )
        // contentView is asserted non-null, so a null result from super.onCreateView throws here.
        onContentReady(contentView!!)
        return contentView
    }

    final override fun onPageLoaded(errored: Boolean) {
        super.onPageLoaded(errored)
        // The connectivity check runs before the errored flag, so a load that finishes offline is
        // marked unloaded even when it reports no error; a null from isConnected throws.
        if (!NetworkUtils.isConnected()!!) {
            EventBus.post(NoConnectionError())
            setPageLoaded(false)
            updateToolbar(contentView)
            return
        }
        // An errored load while online leaves the flag unchanged, which after a fresh onCreateView
        // is still false.
        if (!errored) {
            checkContainerShown()
            setPageLoaded(true)
        }
    }

    /**
     * An alert can only be acknowledged, so closing it always confirms.
     */
    final override fun onJsAlertClosed() {
        if (pendingJsResult != null) {
            pendingJsResult!!.confirm()
        }
    }

    /**
     * The answer closes any open dialog: true confirms it and false cancels it.
     */
    final override fun onJsConfirmAnswered(confirmed: Boolean) {
        if (pendingJsResult != null) {
            if (confirmed) {
                pendingJsResult!!.confirm()
            } else {
                pendingJsResult!!.cancel()
            }
        }
    }

    /**
     * parseResult turns the result code and Intent into a Uri array, or null when nothing was
     * picked; the callback is cleared either way so a later result cannot reach it.
     */
    final override fun onActivityResult(result: Pair<Int, Intent?>) {
        if (pendingFileCallback != null) {
            pendingFileCallback!!.onReceiveValue(
                WebChromeClient.FileChooserParams.parseResult(
                    result.first,
                    result.second
                )
            )
        }
        pendingFileCallback = null
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Static storage outlives any single fragment and holds at most one pending file request and
     * one pending dialog.
     */
    companion object {
        private var pendingFileCallback: ValueCallback<Array<Uri>?>? = null
        private var pendingJsResult: JsResult? = null
    }
}
