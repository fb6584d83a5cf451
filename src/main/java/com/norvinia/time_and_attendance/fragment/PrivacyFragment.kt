/*
 * Shows the privacy policy in a WebView, with the toolbar titled and a spinner shown until content
 * appears. The policy URL is PRIVACY_URL used as is when it starts with "http"; otherwise it is
 * prefixed with the stored server URL, and a locale query is added in both cases. Cached HTML for
 * that URL is loaded directly. Otherwise cookies are set first and UrlLoadCallback loads the page
 * once that completes. When offline, bundled HTML is shown instead. Each path hides the spinner,
 * either directly or through onPageFinished.
 */
package com.norvinia.time_and_attendance.fragment

import com.norvinia.time_and_attendance.R

import android.content.Context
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
import androidx.appcompat.widget.Toolbar
import com.norvinia.time_and_attendance.application.MyApplication
import com.norvinia.time_and_attendance.network.CacheStore
import com.norvinia.time_and_attendance.network.NetworkUtils
import com.norvinia.time_and_attendance.util.AppUtils

class PrivacyFragment : BaseDialogFragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // WebView remote debugging is turned on only for debuggable builds.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT &&
            (inflater.context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
        ) {
            // This is a static switch, so it affects every WebView in the process.
            WebView.setWebContentsDebuggingEnabled(true)
        }

        val view = inflater.inflate(R.layout.gh_webview, container, false)
        val webView = view.findViewById<WebView>(R.id.webview)

        spinnerLayout = view.findViewById(R.id.spinner)
        // Hidden either by onPageFinished or directly in the cached and offline branches below.
        showSpinnerLayout()

        setActionBarVisible(true)
        activity?.findViewById<Toolbar>(R.id.toolbar)?.run {
            findViewById<TextView>(R.id.toolbar_title)?.run {
                text = getString(R.string.privacy_policy_link)
            }
        }

        val settings = webView.settings
        settings.javaScriptEnabled = true
        settings.loadWithOverviewMode = true
        settings.useWideViewPort = true
        settings.builtInZoomControls = true
        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String) {
                hideSpinnerLayout()
            }
        }

        webView.webChromeClient = WebChromeClient()
        if (NetworkUtils.isConnected()!!) {
            val prefs = MyApplication.instance.applicationContext.getSharedPreferences("LoginInfo", Context.MODE_PRIVATE)
            // A server_url saved under "LoginInfo" overrides the SERVER_URL resource default.
            val serverURL = prefs.getString("server_url", MyApplication.instance.getString(R.string.SERVER_URL))
            // With server value S and a relative PRIVACY_URL P, the result is S + P + "?locale=" +
            // locale; an absolute PRIVACY_URL ignores S.
            val url = when {
                getString(R.string.PRIVACY_URL).startsWith("http") -> getString(R.string.PRIVACY_URL)
                else -> serverURL + getString(R.string.PRIVACY_URL)
            } + "?locale=" + AppUtils.getLocaleString()

            // The cache key is the full URL including the locale, so each locale is cached
            // separately.
            val cachedHtml = CacheStore.get(url)
            if (cachedHtml != null) {
                // Relative links in cached HTML resolve against the SERVER_URL resource, not the
                // stored serverURL.
                webView.loadDataWithBaseURL(MyApplication.instance.getString(R.string.SERVER_URL), cachedHtml, "text/html", "utf-8", null)
                hideSpinnerLayout()
            } else {
                // The page is loaded only after cookie setting reports back, so the request
                // carries those cookies.
                AppUtils.setWebViewCookies(webView, serverURL, UrlLoadCallback(webView, url))
            }
        } else {
            val  noInternet = getString(R.string.no_internet_html)
            webView.loadDataWithBaseURL(MyApplication.instance.getString(R.string.SERVER_URL), noInternet, "text/html", "utf-8", null)
            hideSpinnerLayout()
        }

        val categoryUi = getString(R.string.category_ui)
        val oncreateview = getString(R.string.oncreateview)
        val privacyfragment = getString(R.string.privacyfragment)
        // Records an event each time this view is created.
        AppUtils.logEvent(categoryUi,oncreateview,privacyfragment,0)
        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    private class UrlLoadCallback(private val webView: WebView, private val url: String) : ValueCallback<Any> {
        /**
         * The received value is ignored; this callback only orders the load after the cookie step.
         */
        override fun onReceiveValue(value: Any?) {
            webView.loadUrl(url)
        }
    }
}
