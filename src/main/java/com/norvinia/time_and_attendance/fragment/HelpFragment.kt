/*
 * Shows the help center page named by UserSession.helpCenterLink in a web view that uses the
 * shared GhWebChromeClient. Like the documents screen, it keeps its inflated root view in the
 * companion and returns it again while the page-loaded flag is set and no FCM parameters are
 * present. That flag is stored in UserSession.onLeave. A WebAppInterface is exposed to the page as
 * the global object Android. The toolbar title is rewritten on creation, on reuse and on every
 * page load.
 */
package com.norvinia.time_and_attendance.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.view.isVisible
import com.norvinia.time_and_attendance.R
import com.norvinia.time_and_attendance.activity.NavigationActivity
import com.norvinia.time_and_attendance.data.session.UserSession
import com.norvinia.time_and_attendance.events.EventBus
import com.norvinia.time_and_attendance.events.errors.NoConnectionEvent
import com.norvinia.time_and_attendance.network.NetworkUtils
import com.norvinia.time_and_attendance.util.AppUtils
import com.norvinia.time_and_attendance.util.WebAppInterface
import com.norvinia.time_and_attendance.views.GhWebChromeClient

class HelpFragment : WebContentFragment() {
    companion object {
        /**
         * Shared by all instances; onContentReady clears it when the context of the cached view is
         * released.
         */
        private var cachedView: View? = null
    }

    override fun createWebChromeClient(): WebChromeClient {
        // context!! throws if the fragment is not attached when the client is built.
        return GhWebChromeClient(context!!)
    }

    override fun getPageName(): String {
        // This screen supplies an empty page name.
        return ""
    }

    override fun onPageLoaded(errored: Boolean) {
        // The spinner layout, spinner and title are reset on every page load, before the connectivity
        // check.
        hideSpinnerLayout()
        hideSpinner()
        updateToolbarTitle()
        // Offline, the flag is cleared and the method returns before the no-error branch.
        if (!NetworkUtils.isConnected()!!) {
            EventBus.post(NoConnectionEvent())
            setPageLoaded(false)
            return
        }
        if (!errored) {
            // An errored load leaves the flag unchanged; onCreateView already cleared it, so reuse
            // stays off.
            setPageLoaded(true)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun getPageType(): Int {
        return R.string.help_center
    }

    override fun getRootView(): View? {
        return cachedView
    }

    override fun onContentReady(view: View) {
        cachedView = view
        // Only a view still bound to the released context is dropped, so a view built under a
        // newer activity survives.
        releaseWithActivity { if (cachedView?.context === it) cachedView = null }
    }

    override fun setPageLoaded(loaded: Boolean) {
        // The page-loaded state is stored as the session's on-leave flag. isPageLoaded and the
        // reuse check read this flag.
        UserSession.onLeave = loaded
    }

    override fun isPageLoaded(): Boolean {
        return UserSession.onLeave
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Reuse the cached view if possible
        if (cachedView != null && UserSession.onLeave && !hasFcmParameters()) {
            // A reused view keeps its loaded page, so only the title is refreshed.
            updateToolbarTitle()
            return cachedView
        }
        // Cleared first so the cached view is not reused until a successful connected load sets it
        // again.
        setPageLoaded(false)
        contentView = super.onCreateView(inflater, container, savedInstanceState)
        val webAppInterface = WebAppInterface(context!!)
        // The spinner layout is hidden as soon as the view is built.
        spinnerLayout?.let { it.isVisible = false }
        // Both handlers need the host to be a NavigationActivity, otherwise the cast throws.
        webAppInterface.drawerHandler = activity as NavigationActivity
        webAppInterface.pageShownHandler = activity as NavigationActivity
        // The bridge is visible to page scripts as the global object Android.
        webView!!.addJavascriptInterface(webAppInterface, "Android")

        // Cache the view for reuse
        onContentReady(contentView!!)

        // Update the toolbar title after view creation
        updateToolbarTitle()

        // Logged after the view is cached and titled.
        AppUtils.logEvent(
            getString(R.string.category_ui),
            getString(R.string.oncreateview) + getUrl(),
            getString(R.string.helpfragment),
            0L
        )
        return contentView
    }

    /**
     * Does nothing unless the host is an AppCompatActivity, and skips silently if the toolbar or
     * its title view is absent; the title fills the webview_title format with the help_center
     * string.
     */
    private fun updateToolbarTitle() {
        val activity = activity
        if (activity is AppCompatActivity) {
            activity.supportActionBar?.show()
            activity.findViewById<Toolbar>(R.id.toolbar)
                ?.findViewById<TextView>(R.id.toolbar_title)?.text =
                getString(R.string.webview_title, getString(R.string.help_center))
        }
    }

    override fun getUrl(): String {
        // A missing help link yields an empty string instead of null.
        return UserSession.helpCenterLink ?: ""
    }
}
