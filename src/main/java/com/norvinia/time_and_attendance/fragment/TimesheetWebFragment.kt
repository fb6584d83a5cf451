/*
 * Hosts the timesheet web page, routing its file-chooser, alert and confirm requests through
 * EventBus and answering them from companion-object fields, as the time-off page does. It also
 * subscribes to EventBus in onCreate and turns a CodedCountError into a "no time sheets found"
 * notice on the error view. Picked files arrive either through onActivityResult or directly
 * through onFilesPicked, and both clear the pending file callback. onCreateView reuses the loaded
 * view when possible, and onPageLoaded marks the page loaded only after an online load with no
 * error.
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
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.isVisible
import io.reactivex.functions.Consumer
import com.norvinia.time_and_attendance.R
import com.norvinia.time_and_attendance.activity.NavigationActivity
import com.norvinia.time_and_attendance.events.EventBus
import com.norvinia.time_and_attendance.events.errors.CodedCountError
import com.norvinia.time_and_attendance.events.errors.JsAlertError
import com.norvinia.time_and_attendance.events.errors.JsConfirmError
import com.norvinia.time_and_attendance.events.errors.FileChooserError
import com.norvinia.time_and_attendance.events.errors.NoConnectionError
import com.norvinia.time_and_attendance.network.NetworkUtils
import com.norvinia.time_and_attendance.util.AppUtils
import com.norvinia.time_and_attendance.util.WebAppInterface

abstract class TimesheetWebFragment : WebContentFragment() {
    /**
     * Stores every page callback in the companion, so the fragment's answer methods can complete
     * it later.
     */
    private class TimesheetChromeClient internal constructor() : WebChromeClient() {
        override fun onShowFileChooser(
            webView: WebView?, filePathCallback: ValueCallback<Array<Uri>?>?,
            fileChooserParams: WebChromeClient.FileChooserParams?
        ): Boolean {
            // Any older chooser callback is cancelled with null before being replaced.
            if (pendingFileCallback != null) {
                pendingFileCallback!!.onReceiveValue(null)
                pendingFileCallback = null
            }
            pendingFileCallback = filePathCallback
            val error = FileChooserError()
            // The FileChooserError posted here carries the message "show_source". Subscribers can tell it
            // apart from the time-off page's FileChooserError, which has no message.
            error.message = "show_source"
            EventBus.post(error)
            // The callback stays pending until onActivityResult or onFilesPicked delivers files.
            return true
        }

        override fun onJsAlert(
            view: WebView?,
            url: String?,
            message: String?,
            result: JsResult?
        ): Boolean {
            // Alerts and confirms share one field, so only the newest dialog can be answered.
            pendingJsResult = result
            val error = JsAlertError()
            error.message = message
            EventBus.post(error)
            return true
        }

        override fun onJsConfirm(
            view: WebView?,
            url: String?,
            message: String?,
            result: JsResult?
        ): Boolean {
            // The confirm dialog stays open until onJsAlertClosed confirms it or onJsConfirmAnswered
            // confirms or cancels it.
            pendingJsResult = result
            val error = JsConfirmError()
            error.message = message
            EventBus.post(error)
            return true
        }
    }

    /**
     * Receives every bus event but acts only on CodedCountError. runOnUiThread makes the view
     * changes safe from any delivery thread, and the event is dropped when the fragment has no
     * activity.
     */
    private class TimesheetEventListener(private val fragment: TimesheetWebFragment) :
        Consumer<Any> {
        override fun accept(event: Any) {
            if (event is CodedCountError) {
                fragment.activity?.runOnUiThread(Runnable {
                    // Each lookup is guarded on its own: a missing errorView or child skips that
                    // step only, and showErrorView still runs.
                    if (fragment.errorView != null) {
                        val oops = fragment.errorView!!.findViewById<TextView?>(
                            R.id.oops
                        )
                        if (oops != null) {
                            oops.isVisible = false
                        }
                    }
                    if (fragment.errorView != null) {
                        val imageView =
                            fragment.errorView!!.findViewById<ImageView?>(
                                R.id.imageView
                            )
                        if (imageView != null) {
                            imageView.isVisible = false
                        }
                    }
                    if (fragment.errorView != null) {
                        val details =
                            fragment.errorView!!.findViewById<TextView?>(
                                R.id.details
                            )
                        if (details != null) {
                            // The oops text and image are hidden and the details text is replaced,
                            // so the error view serves as an empty-timesheet notice.
                            details.text =
                                fragment.getString(R.string.no_time_sheets_found)
                        }
                    }
                    fragment.showErrorView()
                })
            }
        }
    }

    /**
     * A stream error is only logged; once RxJava delivers onError the subscription ends and later
     * CodedCountError events are not handled.
     */
    private class TimesheetErrorListener(private val fragment: TimesheetWebFragment) :
        Consumer<Throwable> {
        override fun accept(throwable: Throwable) {
            AppUtils.logEvent(
                fragment.getString(R.string.category_ui),
                fragment.getString(R.string.terminationeventerror),
                fragment.getString(R.string.basetimesheetfragment),
                0L
            )
        }
    }

    /**
     * The subscription is added to disposables after super.onCreate, whose clear() would
     * otherwise dispose it. If disposables is null, nothing subscribes and the no-timesheets notice
     * can never appear.
     */
    final override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Copied to a local so the null check smart-casts.
        val disposables = disposables
        if (disposables != null) {
            disposables.add(
                EventBus.asObservable().subscribe(
                    TimesheetEventListener(this),
                    TimesheetErrorListener(this)
                )
            )
        }
    }

    /**
     * Final, so the answer methods always match this client's companion fields.
     */
    final override fun createWebChromeClient(): WebChromeClient {
        return TimesheetChromeClient()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Reuse path: only the container and toolbar refresh; no second JavaScript interface is
        // added.
        if (getRootView() != null && isPageLoaded() && !hasFcmParameters()) {
            checkContainerShown()
            updateToolbar(getRootView()!!)
            return getRootView()
        }
        // Reset so the new page counts as unloaded until onPageLoaded confirms it.
        setPageLoaded(false)
        contentView = super.onCreateView(inflater, container, savedInstanceState)
        val webAppInterface = WebAppInterface(
            context!!
        )
        spinnerLayout?.also {
            it.isVisible = false
        }
        webAppInterface.externalLinkHandler = this
        // These casts throw unless the host is a NavigationActivity.
        webAppInterface.drawerHandler = activity as NavigationActivity
        webAppInterface.pageShownHandler = activity as NavigationActivity
        webAppInterface.requestId = getPageType()
        // Exposes webAppInterface to page script as the object "Android".
        webView!!.addJavascriptInterface(webAppInterface, "Android")
        AppUtils.logEvent(
            getString(R.string.category_ui),
            getString(R.string.oncreateview) + " " + getUrl(),
            getString(R.string.basetimesheetfragment),
            0L
        )
        // Throws if super.onCreateView returned null.
        onContentReady(contentView!!)
        return contentView
    }

    final override fun onPageLoaded(errored: Boolean) {
        super.onPageLoaded(errored)
        // Offline wins over the errored flag, so the page is marked unloaded and a
        // NoConnectionError is posted; a null from isConnected throws.
        if (!NetworkUtils.isConnected()!!) {
            EventBus.post(NoConnectionError())
            setPageLoaded(false)
            updateToolbar(contentView)
            return
        }
        if (!errored) {
            checkContainerShown()
            setPageLoaded(true)
        }
    }

    /**
     * An alert has no cancel choice, so closing it confirms.
     */
    final override fun onJsAlertClosed() {
        if (pendingJsResult != null) {
            pendingJsResult!!.confirm()
        }
    }

    /**
     * When the answer is true, the open dialog is confirmed; when false, it is cancelled.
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
     * parseResult yields the picked Uris or null; the callback is cleared either way.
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

    /**
     * Delivers the Uris as given, without parseResult, then clears the callback so it is answered
     * only once.
     */
    final override fun onFilesPicked(files: Array<Uri>) {
        if (pendingFileCallback != null) {
            pendingFileCallback!!.onReceiveValue(files)
        }
        pendingFileCallback = null
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Separate from the time-off page's companion, so each class keeps its own pending callback
     * and dialog.
     */
    companion object {
        private var pendingFileCallback: ValueCallback<Array<Uri>?>? = null
        private var pendingJsResult: JsResult? = null
    }
}
