/*
 * Shows the dashboard web page in a WebView and keeps the built view in a static cache. While
 * UserSession.clockedIn, used here as the page-loaded flag, is true, later instances return that
 * view without reloading. onCreateView either reuses the cache or builds the view through
 * WebContentFragment, attaches a JavaScript bridge wired to NavigationActivity, and caches it
 * through onContentReady. JavaScript alerts, confirms and file choosers from the page are posted
 * as events on MyApplication. Their WebView callbacks wait in static fields until onJsAlertClosed,
 * onJsConfirmAnswered or onActivityResult answers them. onPageLoaded sets the flag only on a
 * successful online load.
 */
package com.norvinia.time_and_attendance.fragment

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.JsResult
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.view.isVisible
import com.norvinia.time_and_attendance.R
import com.norvinia.time_and_attendance.activity.NavigationActivity
import com.norvinia.time_and_attendance.callbacks.StringCallback
import com.norvinia.time_and_attendance.application.MyApplication
import com.norvinia.time_and_attendance.data.employee.GhModelEmployee
import com.norvinia.time_and_attendance.data.session.UserSession
import com.norvinia.time_and_attendance.events.errors.FileChooserEvent
import com.norvinia.time_and_attendance.events.errors.JsAlertEvent
import com.norvinia.time_and_attendance.events.errors.JsConfirmEvent
import com.norvinia.time_and_attendance.events.errors.NoConnectionEvent
import com.norvinia.time_and_attendance.events.post
import com.norvinia.time_and_attendance.network.NetworkUtils
import com.norvinia.time_and_attendance.util.AppUtils
import com.norvinia.time_and_attendance.util.WebAppInterface
import com.norvinia.time_attendance.util.setOnSafeClickListener

class DashboardFragment : WebContentFragment() {

    /**
     * Rebound on both the cached and the fresh path of onCreateView, so it always belongs to the
     * view just returned.
     */
    var clockInOutButton : Button? = null

    /**
     * Static, so a later fragment that reuses the cached view can still answer callbacks stored by
     * the earlier WebView; the nested DashboardChromeClient has no fragment reference and reaches
     * only these.
     */
    companion object {
        private var pendingJsResult: JsResult? = null
        private var fileChooserCallback: ValueCallback<Array<Uri>>? = null
        /**
         * Set in onContentReady and cleared by the releaseWithActivity hook when the cached view's
         * context is the one handed to it.
         */
        private var cachedView: View? = null
        fun setPendingJsResult(result: JsResult?) {
            pendingJsResult = result
        }

        fun setFileChooserCallback(callback: ValueCallback<Array<Uri>>?) {
            fileChooserCallback = callback
        }

        fun getFileChooserCallback(): ValueCallback<Array<Uri>>? {
            return fileChooserCallback
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {


        // Return cached view if available and conditions are met
        if (cachedView != null && UserSession.clockedIn && !hasFcmParameters()) {
            checkContainerShown()
            updateToolbar(cachedView)
            bindClockButton(cachedView)
            return cachedView
        }
        // Clearing the flag first means only a later successful onPageLoaded makes this new view
        // reusable.
        setPageLoaded(false);

        // Initialize view
        this.contentView = super.onCreateView(inflater, container, savedInstanceState)
        // Requires the fragment to be attached (context!!), and the casts to NavigationActivity
        // throw if another activity hosts it.
        val webAppInterface = WebAppInterface(context!!).apply {
            externalLinkHandler = this@DashboardFragment
            drawerHandler = activity as NavigationActivity
            authHandler = activity as? StringCallback // null: NavigationActivity is no StringCallback, so setAuthData reaches nothing
            pageShownHandler = activity as NavigationActivity
            teamScheduleHandler = activity as NavigationActivity
            moduleNavigator = activity as NavigationActivity
            // The page type is the resource id R.string.dashboard.
            requestId = getPageType()
        }

        spinnerLayout?.let { it.isVisible = false }
        // The bridge is exposed to the page's JavaScript as the global object "Android".
        webView!!.addJavascriptInterface(webAppInterface, "Android")

        val action = getString(R.string.oncreateview) + " " + getUrl()
        val categoryUi = getString(R.string.category_ui)
        val label = getString(R.string.dashboardfragment)
        AppUtils.logEvent(categoryUi, action, label, 0)

        // Stores contentView as the static cached view for later onCreateView calls.
        onContentReady(contentView!!)
        bindClockButton(contentView)
        return contentView
    }

    private fun bindClockButton(view: View?)
    {
        clockInOutButton = view?.findViewById<Button>(R.id.clockinout_button)
        // Shown only when the session allows both viewing the dashboard and punching; a click
        // posts 1 to the shared view model's navigationState.
        clockInOutButton?.let { it.isVisible = UserSession.ableToViewDashboard && UserSession.ableToDoPunch }
        clockInOutButton?.setOnSafeClickListener {
            viewModel?.navigationState?.postValue(1)
        }
    }

    /**
     * The base comes from "server_url" in the LoginInfo preferences, falling back to
     * R.string.SERVER_URL. The device zone id is inserted as is: a zone "America/New_York" gives
     * timezone=America/New_York with the slash unencoded. appendExtraParams then adds any further
     * query parameters.
     */
    override fun getUrl(): String {
        val sharedPreferences: SharedPreferences? =
            MyApplication.instance.applicationContext.getSharedPreferences(
                "LoginInfo",
                Context.MODE_PRIVATE
            )
        val baseUrl = sharedPreferences?.getString(
            "server_url",
            MyApplication.instance.getString(R.string.SERVER_URL)
        )
        val myTimezone = java.util.TimeZone.getDefault()
        val id = myTimezone.id
        var url = "$baseUrl/mobile/dashboard/index?company_employee_id=${GhModelEmployee.getCompanyEmployeeId()}&timezone=${id}"
        return appendExtraParams(url);
    }

    override fun createWebChromeClient(): WebChromeClient {
        return DashboardChromeClient()
    }

    override fun onPageLoaded(errored: Boolean) {
        super.onPageLoaded(errored)
        // When offline, the flag is cleared so the next onCreateView rebuilds instead of reusing a
        // page that never loaded.
        if (!NetworkUtils.isConnected()!!)
        {
            MyApplication.instance.post(NoConnectionEvent())
            setPageLoaded(false)
            updateToolbar(contentView)
            return
        }

        // An errored load leaves the flag as it was, so a fresh view stays non-reusable.
        if (!errored)
        {
            this.checkContainerShown()
            setPageLoaded(true);
        }
    }
    override fun getPageType(): Int {
        return R.string.dashboard
    }
    /**
     * The loaded state lives in UserSession.clockedIn, so anything else reading or writing that
     * flag shares it with this page.
     */
    override fun setPageLoaded(value: Boolean) {
        UserSession.clockedIn = value
    }

    override fun isPageLoaded(): Boolean {
        return UserSession.clockedIn
    }

    /**
     * Returns the static cached view rather than this instance's contentView.
     */
    override fun getRootView(): View? {
        return cachedView
    }

    override fun onContentReady(view: View) {
        cachedView = view
        releaseWithActivity { if (cachedView?.context === it) cachedView = null }
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_dashboard
    }

    /**
     * Called by the activity when the dashboard page reports itself shown.
     */
    fun updateTitle() {
        // Formats R.string.webview_title with the dashboard page name.
        activity?.findViewById<Toolbar>(R.id.toolbar)?.findViewById<TextView>(R.id.toolbar_title)?.text =
            getString(R.string.webview_title, getString(getPageType()))
    }


    /**
     * Returning true makes the WebView wait for the stored JsResult. Only the latest one is kept,
     * and onJsAlertClosed or onJsConfirmAnswered completes it.
     */
    class DashboardChromeClient : WebChromeClient() {
        override fun onJsAlert(
            view: WebView?,
            url: String?,
            message: String?,
            result: JsResult?
        ): Boolean {
            setPendingJsResult(result)
            val evt = JsAlertEvent()
            evt.message = message
            MyApplication.instance.post(evt)
            return true
        }

        override fun onJsConfirm(
            view: WebView?,
            url: String?,
            message: String?,
            result: JsResult?
        ): Boolean {
            setPendingJsResult(result)
            val evt = JsConfirmEvent()
            evt.message = message
            MyApplication.instance.post(evt)
            return true
        }

        override fun onShowFileChooser(
            webView: WebView?,
            filePathCallback: ValueCallback<Array<Uri>>?,
            fileChooserParams: FileChooserParams?
        ): Boolean {
            // Handle any existing callback
            getFileChooserCallback()?.let {
                it.onReceiveValue(null)
                setFileChooserCallback(null)
            }
            setFileChooserCallback(filePathCallback)
            // The event carries no chooser parameters; the picked result comes back through
            // onActivityResult.
            MyApplication.instance.post(FileChooserEvent())
            return true
        }
    }

    override fun onJsAlertClosed() {
        // Alerts have a single outcome, so closing one always confirms.
        pendingJsResult?.confirm()
    }
    /**
     * True confirms the pending dialog; false cancels it.
     */
    override fun onJsConfirmAnswered(confirmed: Boolean) {
        pendingJsResult?.apply {
            if (confirmed) {
                confirm()
            } else {
                cancel()
            }
        }
    }

    override fun onActivityResult(activityResult: Pair<Int, Intent?>) {
        getFileChooserCallback()?.let {
            // parseResult turns the result code and intent into a Uri array, or null when nothing
            // was picked; the callback is then cleared so a second result is ignored.
            getFileChooserCallback()?.onReceiveValue(
                WebChromeClient.FileChooserParams.parseResult(
                    activityResult.first,
                    activityResult.second
                )
            )
            setFileChooserCallback(null) // Reset the callback

            }
    }
    override fun getPageName(): String {
        // Fixed name reported for this page, independent of its URL.
        return "TaMobileDashboardPage"
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
