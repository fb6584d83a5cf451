/*
 * Hosts the web sign-in page inside the login flow and wires it to native controls. onCreateView
 * sets up the GhWebView with JavaScript, a fresh cache, its clients and the "Android" script
 * interface, and makes this fragment both the interface's signInHandler and the view's
 * enterKeyListener. The page address is read from the "LoginInfo" preferences, with string
 * resources as fallback. After each load, an offline device posts a NetworkErrorEvent and
 * updateToolbar shows or hides the action bar. The host must be a LoginActivity, whose resizer
 * runs only between onResume and onPause.
 */
package com.norvinia.time_and_attendance.fragment

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.ApplicationInfo
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.isVisible
import androidx.navigation.fragment.NavHostFragment
import com.norvinia.time_and_attendance.R
import com.norvinia.time_and_attendance.activity.LoginActivity
import com.norvinia.time_and_attendance.application.MyApplication
import com.norvinia.time_and_attendance.callbacks.ActionCallback
import com.norvinia.time_and_attendance.callbacks.RefreshCallback
import com.norvinia.time_and_attendance.events.EventBus
import com.norvinia.time_and_attendance.events.errors.NetworkErrorEvent
import com.norvinia.time_and_attendance.network.NetworkUtils
import com.norvinia.time_and_attendance.util.AppUtils
import com.norvinia.time_and_attendance.util.WebAppInterface
import com.norvinia.time_and_attendance.views.GhWebChromeClient
import com.norvinia.time_and_attendance.views.PageWebViewClient
import com.norvinia.time_attendance.util.setOnSafeClickListener
import com.norvinia.time_attendance.views.GhWebView

/**
 * Shows the web based password reset page inside the login flow.
 */
class ResetPasswordWebFragment : WebContentFragment(), ActionCallback, RefreshCallback {

    /**
     * Returns a new GhWebChromeClient, separate from the instance installed on the view in
     * onCreateView.
     */
    override fun createWebChromeClient(): WebChromeClient {
        return createChromeClient()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Remote content debugging is enabled only for debuggable builds on API 19 or later. The
        // switch is process wide, so it covers every WebView in the app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT &&
            (inflater.context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
        ) {
            WebView.setWebContentsDebuggingEnabled(true)
        }

        val view = inflater.inflate(
            R.layout.fragment_reset_password_web,
            container, false
        )

        // These are base class fields. The webView!! below throws if the layout has no GhWebView
        // with R.id.webview.
        spinnerLayout = view.findViewById<ConstraintLayout>(R.id.spinner)
        webView = view.findViewById<GhWebView>(R.id.webview)
        val webSettings = webView!!.settings
        // JavaScript is required both by the page and by the "Android" interface added further
        // down.
        webSettings.javaScriptEnabled = true
        webSettings.defaultTextEncodingName = "utf-8"
        errorView = view.findViewById<LinearLayout>(R.id.error_view)
        errorView?.visibility = View.GONE
        webView?.setWebViewClient(PageWebViewClient(this))
        webView?.setWebChromeClient(createChromeClient())
        // Passing true also drops cached disk files, so each new view fetches the page again.
        webView?.clearCache(true)

        val retryButton = view.findViewById<Button>(R.id.retry_button)
        // Retry runs the same network check as the first call below.
        retryButton.setOnSafeClickListener {
            updateNetworkState(view)
        }
        updateNetworkState(view)

        // context!! holds here because onCreateView only runs while the fragment is attached.
        val webAppInterface = WebAppInterface(context!!)
        spinnerLayout?.let { it.isVisible = false }
        webAppInterface.signInHandler = this
        // signInHandler is set before registration. Script calls made through window.Android
        // therefore reach this fragment.
        webView!!.addJavascriptInterface(webAppInterface, "Android")
        // Enter key presses in the GhWebView are routed to onEnterKey, which hides the keyboard.
        webView!!.enterKeyListener = this

        val backToLogin = view.findViewById<View>(R.id.back_to_login)
        // Hides the keyboard now and pops the back stack about 500 ms later; see
        // navigateBackAfterDelay.
        backToLogin.setOnSafeClickListener(10000) {
            navigateBackAfterDelay(view)
        }
        // The native form (email → reset request) is the other way to reset.
        view.findViewById<View>(R.id.reset_by_email).setOnSafeClickListener {
            // Switches to the native reset destination in the same navigation graph.
            NavHostFragment.findNavController(this).navigate(R.id.resetPassword)
        }
        AppUtils.logEvent(
            getString(R.string.category_ui), (getString(R.string.oncreateview)) + " + " +
                    getUrl(),
            getString(R.string.resetpasswordwebfragment), 0
        )
        return view
    }

    /**
     * The cast throws if the host is not a LoginActivity. The resizer stops before super.onPause
     * runs.
     */
    override fun onPause() {
        (activity as LoginActivity).activityResizer.stopListening()
        super.onPause()
    }

    /**
     * The resizer starts before super.onResume, so it is already listening while the fragment is
     * resumed.
     */
    override fun onResume() {
        (activity as LoginActivity).activityResizer.startListening()
        super.onResume()
    }

    /**
     * With server_url S and partner_id P this gives "S/mobile/sign-in?partner=P". Each missing key
     * falls back to its string resource, and the values are not encoded.
     */
    override fun getUrl(): String {
        val preferences: SharedPreferences =
            MyApplication.instance.applicationContext
                .getSharedPreferences("LoginInfo", Context.MODE_PRIVATE)
        return preferences.getString(
            "server_url",
            MyApplication.instance.getString(R.string.SERVER_URL)
        ) +
                "/mobile/sign-in?partner=" + preferences.getString(
            "partner_id",
            MyApplication.instance.getString(R.string.PARTNER_ID)
        )
    }

    private fun createChromeClient(): GhWebChromeClient {
        return GhWebChromeClient(context!!)
    }

    /**
     * Checks connectivity after the base class handles the load. Only when offline does it post
     * the error event and refresh the toolbar for contentView.
     */
    override fun onPageLoaded(errored: Boolean) {
        super.onPageLoaded(errored)
        val connected = NetworkUtils.isConnected()!!
        if (!connected) {
            EventBus.post(NetworkErrorEvent())
            updateToolbar(contentView)
        }
    }

    override fun getPageType(): Int {
        return R.string.reset_password
    }

    /**
     * The 500 ms main looper delay, followed by view.post, defers the pop to after that frame. The
     * host check skips the pop if the fragment has been detached in the meantime.
     */
    private fun navigateBackAfterDelay(view: View?) {
        if (view != null) {
            // Hide the keyboard
            AppUtils.hideKeyboard(view)
        }


        Handler(Looper.getMainLooper()).postDelayed({
            view?.post {
                if (host != null) {
                    val navController = NavHostFragment.findNavController(this)
                    navController?.popBackStack()
                }
            }
        },500)

    }

    /**
     * Does nothing once the view has been destroyed.
     */
    override fun backToSignIn() {
        view?.let {
            navigateBackAfterDelay(it)
        }
    }

    /**
     * Nothing is hidden when no view in the activity has focus. HIDE_NOT_ALWAYS keeps a keyboard
     * that the user opened explicitly.
     */
    override fun onEnterKey() {
        val imm =
            (activity?.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager)
        var view = activity?.getCurrentFocus()
        if (view != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS)
        }
    }

    /**
     * The action bar is shown with the reset title only while the error view or the no network
     * layout is visible. Otherwise it is hidden. A null view leaves the bar unchanged.
     */
    override fun updateToolbar(view: View?) {
        if (view != null) {
            val errorLayout =
                view.findViewById<LinearLayout>(R.id.error_view)

            val noNetworkLayout = view.findViewById<ConstraintLayout>(R.id.no_network_layout)
            val baseActivity = activity as? AppCompatActivity
            if (errorLayout?.let { it.visibility == View.VISIBLE }!! ||
                noNetworkLayout?.let { it.visibility == View.VISIBLE }!!
            ) {
                baseActivity?.delegate?.supportActionBar?.show()
                val text = baseActivity?.findViewById<Toolbar>(R.id.toolbar)
                    ?.findViewById<TextView>(R.id.toolbar_title)
                text?.setText(getString(R.string.reset_password))
            } else {
                baseActivity?.delegate?.supportActionBar?.hide()
            }
        }
    }
    /**
     * Created lazily. Lookups that returned null are stored as null and retried on the next call,
     * so only found views act as hits.
     */
    private var viewCache: HashMap<Int, View?>? = null
    fun getViewById(id: Int): View? {
        if (viewCache == null) {
            viewCache = HashMap()
        }
        var cachedView = viewCache!![id]
        if (cachedView == null) {
            val root = view ?: return null
            cachedView = root.findViewById(id)
            viewCache!![id] = cachedView
        }
        return cachedView
    }

    /**
     * Called from onDestroyView so that views from a destroyed hierarchy are never returned.
     */
    fun clearViewCache() {
        viewCache?.clear()
    }

    /**
     * Intentionally empty, since this page keeps no saved root view.
     */
    override fun onContentReady(view: View) {

    }

    /**
     * This page keeps no saved root view, so it never reports pending sync and ignores page-loaded
     * changes.
     */
    override fun getRootView(): View? {
        return null
    }

    fun isPendingSync(): Boolean {
       return  false
    }

    /**
     * The reset page keeps no view to reuse, so it never counts as loaded.
     */
    override fun isPageLoaded(): Boolean {
        return false
    }

    /**
     * Ignores the value, matching isPageLoaded, which always returns false.
     */
    override fun setPageLoaded(value: Boolean) {
    }

    override fun getPageName(): String {
        return  "ResetPasswordContainer"
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }

}
