/*
 * Shows one remote page in a WebView under a toolbar title, with a back button that calls the
 * host's listener. The host sets url, title and onBackClickListener before the view is created,
 * because onCreateView reads them only once. When online, cookies are set for the stored server
 * address first, and UrlLoadCallback loads the page only when AppUtils calls it back. When
 * offline, a bundled HTML string is shown instead. The spinner stays visible until a page finishes
 * loading.
 */
package com.norvinia.time_and_attendance.fragment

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
import com.norvinia.time_and_attendance.R
import com.norvinia.time_and_attendance.application.MyApplication
import com.norvinia.time_and_attendance.network.NetworkUtils
import com.norvinia.time_and_attendance.util.AppUtils
import com.norvinia.time_attendance.util.setOnSafeClickListener

class ViewUrlFragment : BaseDialogFragment() {
    var onBackClickListener: View.OnClickListener? = null
    /**
     * Read only in onCreateView and in the log event, so assigning it later does not reload the
     * page.
     */
    var url = ""
    var title = ""

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?
    ): View? {
        // Remote WebView debugging is turned on only for debuggable builds, on KitKat or later
        // where this call exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT &&
            (MyApplication.instance.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
        ) {
            WebView.setWebContentsDebuggingEnabled(true)
        }
        val view = inflater.inflate(R.layout.fragment_viewurl, container, false)
        val webView = view.findViewById<WebView>(R.id.webview)

        spinnerLayout = view.findViewById(R.id.spinner)
        showSpinnerLayout()

        val toolbarTitle = view.findViewById<TextView>(R.id.toolbar_title)
        toolbarTitle.text = title

        view.findViewById<View>(R.id.back_to_login).setOnSafeClickListener {
            onBackClickListener!!.onClick(view)
        }
        val webSettings = webView.settings
        webSettings.javaScriptEnabled = true
        webSettings.loadWithOverviewMode = true
        webSettings.useWideViewPort = true
        webSettings.builtInZoomControls = true
        // The spinner is hidden as soon as any page finishes loading.
        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String) {
                hideSpinnerLayout()
            }
        }
        webView.webChromeClient = WebChromeClient()

        // The !! throws if NetworkUtils cannot report a state.
        val connected = NetworkUtils.isConnected()!!
        if (connected) {
            // A server_url stored in preferences takes precedence over the SERVER_URL resource.
            val server = MyApplication.instance.applicationContext
                .getSharedPreferences(
                    "LoginInfo", Context.MODE_PRIVATE
                ).getString(
                    "server_url", MyApplication.instance.getString(
                        R.string.SERVER_URL
                    )
                )
            // Loading waits for the cookie callback, so the request to url is made only after
            // AppUtils invokes it.
            AppUtils.setWebViewCookies(
                webView,
                server,
                UrlLoadCallback<Any?>(webView, url)
            )
        } else {
            val noInternetHtml = getString(R.string.no_internet_html)
            // The offline page uses the resource SERVER_URL as its base even when a different
            // server is stored.
            webView.loadDataWithBaseURL(
                MyApplication.instance.getString(R.string.SERVER_URL),
                noInternetHtml,
                "text/html",
                "utf-8",
                null
            )
            // Hidden here directly instead of waiting for onPageFinished.
            hideSpinnerLayout()
        }
        AppUtils.logEvent(
            getString(R.string.category_ui),
            getString(R.string.oncreateview) + " " + url,
            getString(R.string.viewurlfragment),
            0
        )
        return view
    }

    /**
     * The callback ignores the received value of type T and only loads the stored url.
     */
    private class UrlLoadCallback<T>(
        private val webView: WebView,
        private val url: String
    ) : ValueCallback<T> {
        override fun onReceiveValue(value: T) {
            webView.loadUrl(url)
        }
    }
}
