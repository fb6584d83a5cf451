/*
 * Shows a portal sign-in page in a WebView and hands the outcome to PortalLoginPresenter through a
 * JavaScript bridge. onCreateView clears the cache and cookies, registers the bridge, and then
 * loads either the portal authorization URL or an offline HTML page. The presenter reports back
 * through showLoginError, openNavigation or openSelectCompany, and each of these runs its UI work
 * with runOnUiThread. A spinner covers the page until loading finishes, and resize listening on
 * the host activity is tied to onResume and onPause.
 */
package com.norvinia.time_and_attendance.fragment

import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.TextView
import androidx.navigation.fragment.findNavController
import com.norvinia.time_and_attendance.R
import com.norvinia.time_and_attendance.activity.LoginActivity
import com.norvinia.time_and_attendance.activity.NavigationActivity
import com.norvinia.time_and_attendance.application.MyApplication
import com.norvinia.time_and_attendance.login.PortalLoginPresenter
import com.norvinia.time_and_attendance.network.NetworkUtils
import com.norvinia.time_and_attendance.util.AppUtils
import com.norvinia.time_and_attendance.util.WebAppInterface
import com.norvinia.time_attendance.util.setOnSafeClickListener
import com.norvinia.time_and_attendance.views.listeners.ListCallbacks

class PortalLoginFragment : BaseDialogFragment(), ListCallbacks {

    /**
     * Set by the host. A tap on the back button calls it only after a 500 ms delay, and it
     * receives the fragment's root view.
     */
    var backClickListener: View.OnClickListener? = null

    override fun showLoginError() {
        // Shows an alert with the app name as its title and the portal login error as its message.
        activity?.runOnUiThread {
            showAlert(
                getString(R.string.app_name),
                getString(R.string.portal_login_error)
            )
        }
    }

    override fun openNavigation() {
        activity?.runOnUiThread {
        AppUtils.logEvent(
            getString(R.string.category_ui),
            getString(R.string.gotonextscreen),
            getString(R.string.loginfragment),
            0L
        )
        // Starts NavigationActivity on top of the current activity and does not finish it.
        val intent = Intent(activity, NavigationActivity::class.java)
        startActivity(intent)
        }
    }

    override fun openSelectCompany() {
        // The JS bridge and the presenter report from worker threads; navigation runs on the UI
        // thread.
        activity?.runOnUiThread {
        hideSpinner()
        // The titleBar=true flag goes to the company selection destination as its arguments.
        Bundle().apply {
            putBoolean("titleBar", true)
        }.run {
            findNavController().navigate(
                R.id.action_login_to_selectCompanyFragment,
                this,
                null
            )
        }
        }
    }

    /**
     * Created along with the fragment, so it already exists when onCreateView passes it to the
     * bridge as authHandler. Its callbacks come back to this fragment through ListCallbacks.
     */
    private val presenter = PortalLoginPresenter(this)

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Remote WebView debugging is turned on only when the app is built debuggable. The API
        // behind it first appeared in KitKat.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT &&
            (inflater.context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
        ) {
            WebView.setWebContentsDebuggingEnabled(true)
        }

        val view = inflater.inflate(R.layout.fragment_viewurl, container, false)
        val webView = view.findViewById<WebView>(R.id.webview)

        // Clearing the cache and cookies first means the portal starts with no pages or session
        // left from an earlier login. The cookie callback is empty, so the load does not wait for
        // it.
        webView.clearCache(true)
        AppUtils.clearCookies { }
        // Page scripts reach the bridge as window.Android, and its auth results are passed to the
        // presenter.
        webView.addJavascriptInterface(
            WebAppInterface(context!!).apply { authHandler = presenter },
            "Android"
        )
        spinnerLayout = view.findViewById(R.id.spinner)

        // Stays visible until onPageFinished runs or the offline branch hides it.
        showSpinnerLayout()
        val toolbarTitle = view.findViewById<TextView>(R.id.toolbar_title)
        toolbarTitle.text = getString(R.string.portal_login)

        val backToLogin = view.findViewById<Button>(R.id.back_to_login)
        backToLogin.setOnSafeClickListener {
            AppUtils.hideKeyboard(view)

            // Posted to the main looper so the keyboard is hidden before the listener runs.
            Handler(Looper.getMainLooper()).postDelayed({
                backClickListener!!.onClick(view)
            }, 500)
        }

        val webSettings = webView.settings
        webSettings.run {
            javaScriptEnabled = true
            loadWithOverviewMode = true
            useWideViewPort = true
            // Text is shown at 120 percent of its default size.
            textZoom = 120
        }

        webView.webViewClient = object : WebViewClient() {
            // This runs for every page that finishes, including redirect targets, so hiding the
            // spinner may happen more than once.
            override fun onPageFinished(view: WebView, url: String) {
                hideSpinnerLayout()
            }
        }

        webView.webChromeClient = WebChromeClient()

        if (NetworkUtils.isConnected()!!) {
            val context = MyApplication.instance.applicationContext
            val prefs = context.getSharedPreferences("LoginInfo", Context.MODE_PRIVATE)
            // Uses the server URL saved under LoginInfo if there is one, and falls back to the
            // SERVER_URL resource.
            val serverUrl = prefs.getString("server_url", MyApplication.instance.getString(R.string.SERVER_URL))
            // Plain string concatenation with no URL encoding. For example, a server_url of
            // <server> gives redirect_uri=<server>/deluxe/sso, which is followed by the OAuth
            // client, scope and grant parameters.
            val loginUrl = MyApplication.instance.getString(R.string.PORTAL_URL) +
                    "?redirect_uri=" + serverUrl +
                    "/deluxe/sso&client_id=YOUR_CLIENT_ID&client_secret=YOUR_CLIENT_SECRET&scope=openid gethiredemployeeinformation&grant_type=authorization_code&response_type=code"
            webView.loadUrl(loginUrl)
        } else {
            val html = getString(R.string.no_internet_html)
            // SERVER_URL is the base URL, so relative references in the offline HTML resolve
            // against it.
            webView.loadDataWithBaseURL(
                MyApplication.instance.getString(R.string.SERVER_URL),
                html,
                "text/html",
                "utf-8",
                null
            )
            hideSpinnerLayout()
        }

        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * The cast assumes the host is LoginActivity. activityResizer is notified before the fragment's
     * own lifecycle call.
     */
    override fun onResume() {
        (activity as LoginActivity).activityResizer.startListening()
        super.onResume()
    }

    override fun onPause() {
        (activity as LoginActivity).activityResizer.stopListening()
        super.onPause()
    }
}
