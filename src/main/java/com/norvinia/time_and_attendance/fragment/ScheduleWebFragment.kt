/*
 * Extends WebContentFragment with a choice between reusing the existing view and building a new
 * one, driven by a page-loaded flag. onCreateView returns the existing root only when an earlier
 * onPageLoaded set the flag and no FCM parameters are pending. Otherwise it clears the flag, has
 * the superclass build the view, wires a WebAppInterface to the activity and the page type, and
 * calls onContentReady. onPageLoaded sets the flag only for a load that happened online and
 * without error.
 */
package com.norvinia.time_and_attendance.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import androidx.core.view.isVisible
import com.norvinia.time_and_attendance.R
import com.norvinia.time_and_attendance.activity.NavigationActivity
import com.norvinia.time_and_attendance.events.EventBus
import com.norvinia.time_and_attendance.events.errors.NoConnectionError
import com.norvinia.time_and_attendance.network.NetworkUtils
import com.norvinia.time_and_attendance.util.AppUtils
import com.norvinia.time_and_attendance.util.WebAppInterface
import com.norvinia.time_and_attendance.views.GhWebChromeClient

/**
 * Base for web pages shown with GhWebChromeClient, with a JavaScript bridge exposed to the page
 * under the name "Android".
 */
abstract class ScheduleWebFragment : WebContentFragment() {
    final override fun createWebChromeClient(): WebChromeClient {
        // Must only be called while the fragment is attached; context!! throws otherwise.
        return GhWebChromeClient(context!!)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // A view that already exists is reused when its page has loaded and no FCM parameters
        // arrived. Only the container and toolbar are refreshed, so the bridge is not added twice.
        if (getRootView() != null && isPageLoaded() && !hasFcmParameters()) {
            checkContainerShown()
            updateToolbar(getRootView()!!)
            return getRootView()
        }
        // Cleared first, so a rebuilt view counts as unloaded until onPageLoaded reports success.
        setPageLoaded(false)
        contentView = super.onCreateView(inflater, container, savedInstanceState)
        val webAppInterface = WebAppInterface(context!!)
        // The spinner starts hidden; if spinnerLayout is null this step is skipped.
        spinnerLayout?.also {
            it.isVisible = false
        }
        // The activity must be a NavigationActivity, or these casts throw.
        webAppInterface.drawerHandler = activity as NavigationActivity
        webAppInterface.pageShownHandler = activity as NavigationActivity
        webAppInterface.requestId = getPageType()
        webView!!.addJavascriptInterface(webAppInterface, "Android")
        AppUtils.logEvent(
            getString(R.string.category_ui),
            getString(R.string.oncreateview) + " " + getUrl(),
            getString(R.string.baseschedulefragment),
            0L
        )
        // Subclasses receive the new view only after the bridge has been attached to it.
        onContentReady(contentView!!)
        return contentView
    }

    final override fun onPageLoaded(errored: Boolean) {
        // The superclass handling runs first, before the connection check.
        super.onPageLoaded(errored)
        // When offline, NoConnectionError is posted and the loaded flag is cleared before the errored flag is looked
        // at. The flag is then ignored.
        if (!NetworkUtils.isConnected()!!) {
            EventBus.post(NoConnectionError())
            setPageLoaded(false)
            updateToolbar(contentView)
            return
        }
        // An errored load while online leaves the flag unchanged.
        if (!errored) {
            checkContainerShown()
            setPageLoaded(true)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
