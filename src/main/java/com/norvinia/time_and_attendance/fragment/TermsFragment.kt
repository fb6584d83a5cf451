/*
 * Shows the terms-of-service page in a WebView, with a loading spinner and the toolbar titled for
 * the terms link. When the device is online it builds the terms URL with a locale parameter, then
 * either renders cached HTML for that URL or sets cookies for the server first and loads the URL
 * in the callback. When offline it renders a bundled no-internet HTML page instead. The spinner is
 * hidden once the WebView reports a finished page, and also straight away on the cached and
 * offline paths.
 */
package com.norvinia.time_and_attendance.fragment

import android.content.pm.ApplicationInfo
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.norvinia.time_and_attendance.R
import com.norvinia.time_and_attendance.application.MyApplication
import com.norvinia.time_and_attendance.network.NetworkUtils
import com.norvinia.time_and_attendance.util.AppUtils

class TermsFragment : BaseDialogFragment() {

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // WebView remote debugging is turned on only for debuggable builds.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT &&
            (inflater.context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
        ) {
            WebView.setWebContentsDebuggingEnabled(true)
        }
        val rootView = inflater.inflate(R.layout.gh_webview, container, false)
        val webView = rootView.findViewById<WebView>(R.id.webview)
        // Assigned before showSpinnerLayout so the spinner being shown belongs to the layout just
        // inflated.
        spinnerLayout = rootView.findViewById<ConstraintLayout>(R.id.spinner)
        showSpinnerLayout()
        // Show toolbar
        setActionBarVisible(true)

        // Find toolbar and set title
        activity?.findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar)
            ?.findViewById<TextView>(R.id.toolbar_title)
            ?.text = getString(R.string.terms_of_service_link)

        // Configure WebView settings
        val webSettings = webView.settings
        webSettings.javaScriptEnabled = true
        webSettings.loadWithOverviewMode = true
        webSettings.useWideViewPort = true
        webSettings.setBuiltInZoomControls(true)

        // Hide the spinner once the page has finished loading
        webView.webViewClient = object : WebViewClient() {
            // Runs for both loadUrl and loadDataWithBaseURL, so the spinner is hidden on every
            // load path.
            override fun onPageFinished(view: WebView?, url: String?) {
                hideSpinnerLayout()
            }

        }

        // Set a default WebChromeClient
        webView.webChromeClient = WebChromeClient()

        // Load Terms URL
        if (NetworkUtils.isConnected() == true) {
            val sharedPref = MyApplication.instance.applicationContext.getSharedPreferences(
                "LoginInfo", android.content.Context.MODE_PRIVATE
            )
            // Falls back to the SERVER_URL resource when LoginInfo has no stored server_url.
            val serverUrl =
                sharedPref.getString("server_url", MyApplication.instance.getString(R.string.SERVER_URL))
            var termsUrl = if (getString(R.string.TERMS_URL).startsWith("http")) {
                getString(R.string.TERMS_URL)
            } else {
                serverUrl + getString(R.string.TERMS_URL)
            }
            val locale = AppUtils.getLocaleString()
            termsUrl = "$termsUrl?locale=$locale"

            // The cache key includes the locale parameter, so each locale is cached and looked up
            // separately.
            val cachedHtml = MyApplication.instance.cacheStore.get(termsUrl)
            if (cachedHtml != null) {
                // Serve from cache
                webView.loadDataWithBaseURL(
                    MyApplication.instance.getString(R.string.SERVER_URL),
                    cachedHtml, "text/html", "utf-8", null
                )
                hideSpinnerLayout()
            } else {
                // The page is not loaded here; UrlLoadCallback loads termsUrl only when
                // setWebViewCookies calls it back.
                AppUtils.setWebViewCookies(
                    webView, serverUrl,
                    UrlLoadCallback(webView, termsUrl)
                )
            }
        }
        else {
            val html: String = getString(R.string.no_internet_html)
            webView.loadDataWithBaseURL(
                MyApplication.instance.getString(R.string.SERVER_URL),
                html,
                "text/html",
                "utf-8",
                null
            )
            hideSpinnerLayout()
        }

        AppUtils.logEvent(
            getString(R.string.category_ui),
            getString(R.string.oncreateview),
            getString(R.string.termsfragment),
            0
        )
        return rootView
    }

    /**
     * Ignores the value it receives and only loads the URL it was built with into its WebView.
     */
    private class UrlLoadCallback(
        private val webView: WebView,
        private val url: String,
    ) : ValueCallback<Any?> {
        override fun onReceiveValue(value: Any?) {
            webView.loadUrl(url)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
