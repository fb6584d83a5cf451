/*
 * Loads the documents page from the stored server in a web view and hands its JavaScript alert,
 * confirm and file-chooser requests to the app through EventBus events. DocumentsWebChromeClient
 * stores the pending JsResult or file callback in companion fields and posts an event. The
 * fragment's onJsAlertClosed, onJsConfirmAnswered and onActivityResult later resolve the stored
 * object. The companion also holds the inflated root view, and onCreateView returns it again while
 * UserSession.locked, which doubles as the page-loaded flag, is set and no FCM parameters are
 * present.
 */
package com.norvinia.time_and_attendance.fragment

import android.content.Context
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
import com.norvinia.time_and_attendance.application.MyApplication
import com.norvinia.time_and_attendance.data.employee.GhModelEmployee
import com.norvinia.time_and_attendance.data.session.UserSession
import com.norvinia.time_and_attendance.events.EventBus
import com.norvinia.time_and_attendance.events.errors.FileChooserEvent
import com.norvinia.time_and_attendance.events.errors.JsAlertEvent
import com.norvinia.time_and_attendance.events.errors.JsConfirmEvent
import com.norvinia.time_and_attendance.events.errors.NoConnectionEvent
import com.norvinia.time_and_attendance.network.NetworkUtils
import com.norvinia.time_and_attendance.util.AppUtils
import com.norvinia.time_and_attendance.util.WebAppInterface

class DocumentsFormsFragment : WebContentFragment() {
    companion object {
        /**
         * Held in the companion, so there is one pending dialog result for all instances; a later
         * alert or confirm replaces the stored one.
         */
        private var pendingJsResult: JsResult? = null
        private var fileChooserCallback: ValueCallback<Array<Uri>>? = null
        /**
         * Outlives the fragment instance so that a recreated fragment can return the same view;
         * onContentReady registers its release.
         */
        private var cachedView: View? = null

        fun setJsResult(result: JsResult?) {
            pendingJsResult = result
        }

        fun setFileChooserCallback(callback: ValueCallback<Array<Uri>>?) {
            fileChooserCallback = callback
        }

        fun getFileChooserCallback(): ValueCallback<Array<Uri>>? = fileChooserCallback
    }

    class DocumentsWebChromeClient : WebChromeClient() {
        override fun onShowFileChooser(
            webView: WebView?,
            filePathCallback: ValueCallback<Array<Uri>>?,
            fileChooserParams: FileChooserParams?
        ): Boolean {
            // An earlier callback that was never answered gets null, which completes that earlier
            // WebView request as cancelled before the new one is stored.
            getFileChooserCallback()?.onReceiveValue(null)
            setFileChooserCallback(null)
            
            setFileChooserCallback(filePathCallback)
            EventBus.post(FileChooserEvent())
            // True tells WebView the app shows the chooser itself and will call filePathCallback
            // later, from onActivityResult.
            return true
        }

        override fun onJsAlert(
            view: WebView?,
            url: String?,
            message: String?,
            result: JsResult?
        ): Boolean {
            // Returning true below means the page's script waits until this stored result gets
            // confirm() or cancel(); onJsAlertClosed or onJsConfirmAnswered resolves it.
            setJsResult(result)
            val event = JsAlertEvent().apply { this.message = message }
            EventBus.post(event)
            return true
        }

        override fun onJsConfirm(
            view: WebView?,
            url: String?,
            message: String?,
            result: JsResult?
        ): Boolean {
            // Same scheme as onJsAlert, but onJsConfirmAnswered resolves this result with either
            // confirm() or cancel().
            setJsResult(result)
            val event = JsConfirmEvent().apply { this.message = message }
            EventBus.post(event)
            return true
        }
    }

    override fun createWebChromeClient(): WebChromeClient {
        return DocumentsWebChromeClient()
    }

    override fun getPageName(): String {
        return "BfEmployeeDocuments"
    }

    override fun onPageLoaded(errored: Boolean) {
        // The base class runs first, then the connectivity check can override the loaded state it
        // leaves behind.
        super.onPageLoaded(errored)
        // Offline: clear the lock flag, refresh the toolbar and return, so the no-error branch
        // below never runs without a connection.
        if (!NetworkUtils.isConnected()!!) {
            EventBus.post(NoConnectionEvent())
            setPageLoaded(false)
            updateToolbar(contentView)
            return
        }
        if (!errored) {
            checkContainerShown()
            setPageLoaded(true)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onJsAlertClosed() {
        // Alerts have only one outcome, so the stored result is always confirmed.
        pendingJsResult?.let {
            it.confirm()
        }
    }

    override fun onJsConfirmAnswered(confirmed: Boolean) {
        // True resolves the pending dialog as confirmed; false cancels it. With no pending
        // result, nothing happens.
        pendingJsResult?.let {
            if (confirmed) {
                it.confirm()
                return
            }
            it.cancel()
        }
    }

    override fun onActivityResult(result: Pair<Int, Intent?>) {
        // parseResult turns the result code and intent into picked Uris, or null when the code is
        // not RESULT_OK, which the page sees as a cancelled pick.
        fileChooserCallback?.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(result.first, result.second))
        // Cleared so that a later onShowFileChooser does not call this already answered callback a
        // second time.
        fileChooserCallback = null
    }

    override fun getPageType(): Int {
        return R.string.documents_forms
    }

    override fun getRootView(): View? {
        return cachedView
    }

    override fun onContentReady(view: View) {
        cachedView = view
        // The cache is dropped only if the cached view still belongs to the context passed in, so
        // a view built under a newer activity is kept.
        releaseWithActivity { if (cachedView?.context === it) cachedView = null }
    }

    override fun setPageLoaded(loaded: Boolean) {
        // The page-loaded state is stored as the session lock flag. isPageLoaded and the view-reuse
        // check in onCreateView read that same flag.
        UserSession.locked = loaded
    }

    override fun isPageLoaded(): Boolean {
        return UserSession.locked
    }

    /**
     * Either returns the cached view or builds a new one, wires the JavaScript bridge and caches
     * it; the cache and the lock flag must both be set for reuse.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        AppUtils.logEvent(
            getString(R.string.category_ui),
            getString(R.string.oncreateview) + " " + getUrl(),
            getString(R.string.documentformsfragment),
            0L
        )
        // Reuse the cached view if possible
        if (cachedView != null && UserSession.locked && !hasFcmParameters()) {
            checkContainerShown()
            updateToolbar(cachedView)
            return cachedView
        }
        // Cleared before building so the reuse check fails until onPageLoaded sees a connected,
        // error-free load.
        setPageLoaded(false)
        contentView = super.onCreateView(inflater, container, savedInstanceState)
        // context!! throws if the fragment is not attached, and the casts below throw unless the
        // host is a NavigationActivity.
        val webAppInterface = WebAppInterface(context!!).apply {
            externalLinkHandler = this@DocumentsFormsFragment
            spinnerLayout?.let { it.isVisible = false }
            drawerHandler = activity as NavigationActivity
            pageShownHandler = activity as NavigationActivity
            requestId = R.string.documents_forms
        }
        
        // Pages loaded into this web view see the interface as the global JavaScript object named
        // Android.
        webView!!.addJavascriptInterface(webAppInterface, "Android")
        // This second log entry joins the label and URL with no space, unlike the first.
        AppUtils.logEvent(
            getString(R.string.category_ui),
            getString(R.string.oncreateview) + getUrl(),
            getString(R.string.documentformsfragment),
            0L
        )
        // Must run after contentView is set, since it caches that exact view for later reuse.
        onContentReady(contentView!!)
        return contentView
    }

    override fun getUrl(): String {
        // If no server_url is stored, R.string.SERVER_URL is used. With an
        // employee id of 42, the host is followed by
        // /secure/benefits/mobile/documents?company_employee_id=42, and appendExtraParams then
        // adds more.
        val serverUrl = MyApplication.instance.applicationContext.getSharedPreferences("LoginInfo", Context.MODE_PRIVATE)
                .getString(
                    "server_url",
                    MyApplication.instance.getString(R.string.SERVER_URL)
                )
        return appendExtraParams("$serverUrl/secure/benefits/mobile/documents?company_employee_id=${GhModelEmployee.getCompanyEmployeeId()}")
    }
}
