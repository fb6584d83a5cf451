/*
 * Base for fragments that show one authenticated web page in a GhWebView and switch between that
 * page, an error view and a no-network layout. onCreate subscribes to the event bus, whose
 * listener calls back into showInvalidTokenError, showServerError or the offline screen.
 * onCreateView configures the WebView and calls updateNetworkState, which either sets cookies and
 * loads getUrl() with auth headers or shows the offline layout. updateToolbar then shows the
 * action bar only while an error or offline view is visible. Subclasses supply the page type,
 * name, URL, root view and loaded flag.
 */
package com.norvinia.time_and_attendance.fragment

import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.isVisible
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModelProviders

import com.norvinia.time_and_attendance.R
import com.norvinia.time_and_attendance.application.MyApplication
import com.norvinia.time_and_attendance.callbacks.PickerCallbacks
import com.norvinia.time_and_attendance.callbacks.TitleCallback
import com.norvinia.time_and_attendance.data.session.UserSession
import com.norvinia.time_and_attendance.events.EventBus
import com.norvinia.time_and_attendance.events.errors.DefaultCountError
import com.norvinia.time_and_attendance.network.NetworkUtils
import com.norvinia.time_and_attendance.util.AppUtils
import com.norvinia.time_and_attendance.views.PageWebViewClient
import com.norvinia.time_attendance.util.setOnSafeClickListener
import com.norvinia.time_attendance.viewmodels.LocationViewModel
import com.norvinia.time_attendance.views.GhWebView
import com.google.gson.GsonBuilder

import io.reactivex.disposables.CompositeDisposable

abstract class WebContentFragment : BaseDialogFragment(), PickerCallbacks, TitleCallback {
  /**
   * Holds the event bus subscription; onCreate clears it before adding one, and onDestroy clears
   * it again.
   */
  protected val disposables = CompositeDisposable()
  var errorView: LinearLayout? = null
  var webView: GhWebView? = null
  lateinit var viewModel: LocationViewModel
  var contentView: View? = null
  /**
   * refreshIfNeeded compares this with getPageName(); together with serverError it decides whether
   * a reload is skipped.
   */
  var currentUrl: String = ""
  var serverError: Boolean = false

  /**
   * Filled from the "fcm_parameters" argument in onCreateView; appendExtraParams uses it once and
   * then empties it.
   */
  private var extraParams: Map<String, String> = emptyMap()

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    // Requires an attached activity. The view model is scoped to the activity, so fragments of the
    // same activity share one LocationViewModel.
    val activity = this.activity!!
    viewModel = ViewModelProviders.of(activity).get(LocationViewModel::class.java)
    disposables.clear()
    MyApplication.instance.let {
      // Errors in the stream go to ErrorEventListener, which logs them; in RxJava an error ends
      // the subscription, so later bus events are no longer received.
      disposables.add(EventBus.asObservable().subscribe(WebContentEventListener(this), ErrorEventListener(this)))
    }
  }

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View? {
    // Remote WebView debugging exists from API 19 and is turned on only for debuggable builds.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT &&
      (inflater.context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
    ) {
      WebView.setWebContentsDebuggingEnabled(true)
    }

    // A JSON object argument such as {"a":"1"} becomes the map {a=1}, to be appended to the URL
    // later.
    arguments?.getString("fcm_parameters")?.let {
      val stringStringMap: Map<String, String> =
        GsonBuilder().create().fromJson(it, StringMapTypeToken().type)
      extraParams = stringStringMap
    }

    // Makes the window resize for the soft keyboard so focused inputs in the page stay visible.
    this.activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)

    val rootView = inflater.inflate(getLayoutId(), container, false)
    spinnerLayout = rootView.findViewById(R.id.spinner)
    webView = rootView.findViewById(R.id.webview)
    // The layout must contain a GhWebView with id webview, or this !! throws.
    val webSettings = webView!!.settings
    webSettings.javaScriptEnabled = true
    webSettings.defaultTextEncodingName = "utf-8"
    webSettings.useWideViewPort = true
    errorView = rootView.findViewById(R.id.error_view)
    errorView?.visibility = View.GONE
    webView?.webViewClient = PageWebViewClient(this)
    webView?.webChromeClient = createWebChromeClient()
    // Passing true also removes disk-cached files, so each created view fetches its resources from
    // the server again.
    webView?.clearCache(true)
    webView?.requestFocus(View.FOCUS_DOWN)

    val button = rootView.findViewById<Button>(R.id.retry_button)
    // Retry reruns the same connectivity check and load as the initial call below.
    button.setOnSafeClickListener { updateNetworkState(rootView) }

    updateNetworkState(rootView)

    return rootView
  }

  /**
   * Returns false only when currentUrl equals getPageName() and serverError is set; in that case
   * nothing loads. Otherwise it returns true, whether it loaded the URL or posted a missing-token
   * error.
   */
  fun refreshIfNeeded(): Boolean {
    var refreshPage = false

    // Skips the reload only when the same page already failed with a server error
    if (currentUrl != getPageName() || !serverError) {
      var auth = UserSession.ghAuthorization

      if (auth.isNullOrEmpty()) {
        MyApplication.instance.let {
          // With no token, it posts DefaultCountError for this page type, and
          // WebContentEventListener shows the invalid-token view on the UI thread.
          EventBus.post(DefaultCountError(getPageType()))
        }
      } else {
        showSpinner("", false)

        val url = getUrl()
        // Only the Authorization header is sent here, with no cookies or employee id, unlike
        // updateNetworkState. The view comes from getRootView(), and the !! throws if that is
        // null.
        val headers = HashMap<String, String>().apply {
          val webView = getRootView()!!.findViewById<GhWebView>(R.id.webview)
          put("Authorization", "Basic ${UserSession.ghAuthorization}")
          webView?.loadUrl(url, this)
        }
        hideSpinnerLater()
      }

      refreshPage = true
    }

    return refreshPage
  }

  /**
   * Any replacement layout must still contain webview, error_view, no_network_layout, retry_button
   * and spinner, because onCreateView and updateToolbar look them up.
   */
  open fun getLayoutId(): Int = R.layout.gh_webview

  abstract fun createWebChromeClient(): WebChromeClient

  override fun onFilesPicked(result: Array<Uri>) {}

  override fun onActivityResult(result: Pair<Int, Intent?>) {}

  override fun onJsConfirmAnswered(confirmed: Boolean) {}

  abstract fun getPageType(): Int

  abstract fun getPageName(): String

  abstract fun onContentReady(contentView: View)

  abstract fun isPageLoaded(): Boolean

  abstract fun getUrl(): String

  abstract fun getRootView(): View?

  /**
   * A view kept for reuse past onDestroyView belongs to the activity it was built in: [release]
   * gets that activity when it is destroyed (rotation, finish), so a view of it can be dropped and
   * neither keeps it alive nor is handed to a fragment of the next one.
   */
  protected fun releaseWithActivity(release: (destroyed: LifecycleOwner) -> Unit) {
    // Each call adds another observer. Each observer calls release with the activity as owner when
    // that activity reaches ON_DESTROY.
    activity?.lifecycle?.addObserver(LifecycleEventObserver { owner, event ->
      if (event == Lifecycle.Event.ON_DESTROY) release(owner)
    })
  }

  /**
   * A javascript: URL runs the script in the currently loaded page instead of navigating.
   */
  private fun evaluateJs(js: String) {
    getRootView()?.findViewById<GhWebView>(R.id.webview)?.let {
      it.loadUrl("javascript:$js")
    }
  }

  fun checkContainerShown() {
    // Calls a JS object named after the page: for page name "X" it runs "X.isContainerShown();".
    // The answer comes back through setPageVisibility.
    evaluateJs("${getPageName()}.isContainerShown();")
  }

  /**
   * The page answers isContainerShown (and reports later changes) through the bridge's
   * onPageShown("Name,show|hide"). Only this page's own container counts: once it shows, the
   * spinner and the loading message go away; a hidden container changes nothing here.
   */
  fun setPageVisibility(pageName: String, shown: Boolean) {
    if (pageName != getPageName() || !shown) return
    activity?.runOnUiThread {
      hideSpinnerLayout()
      hideSpinner()
    }
  }

  /**
   * Back goes through the page's own history first. True when the WebView took the press.
   */
  fun handleBackPressed(): Boolean {
    // A fragment that reuses the cached root view has no webView of its own
    val web = webView ?: getRootView()?.findViewById<GhWebView>(R.id.webview) ?: return false
    if (!web.canGoBack()) return false
    web.goBack()
    return true
  }

  /**
   * True whenever the argument exists, even after appendExtraParams has already used and cleared
   * the parameters.
   */
  protected fun hasFcmParameters(): Boolean = arguments?.getString("fcm_parameters") != null

  /**
   * Appends each entry as &key=value with no encoding. For example, "p?x=1" with {a=1} gives
   * "p?x=1&a=1". The map is then emptied, so only the first call adds them.
   */
  protected fun appendExtraParams(url: String): String {
    var newUrl = url
    if (extraParams.isNotEmpty()) {
      extraParams.forEach {
        newUrl += "&${it.key}=${it.value}"
      }

      extraParams = emptyMap()
    }

    return newUrl
  }

  protected fun updateNetworkState(rootView: View?) {
    val noNetworkLayout = rootView?.findViewById<ConstraintLayout>(R.id.no_network_layout)
    val webView = rootView?.findViewById<WebView>(R.id.webview)
    val networkEnabled: Boolean = MyApplication.instance.let {
      // isConnected() returns a nullable value; the !! throws if it is null.
      NetworkUtils.isConnected()!!
    }
    if (networkEnabled) {
      noNetworkLayout?.let {
        it.isVisible = false
      }
      webView?.let {
        it.isVisible = true
      }

      val url = getUrl()

      // The server URL comes from the "LoginInfo" preferences, falling back to the SERVER_URL
      // resource.
      val sharedPrefs =
        MyApplication.instance.applicationContext.getSharedPreferences(
          "LoginInfo",
          Context.MODE_PRIVATE
        )

      var auth = UserSession.ghAuthorization
      // getPageType() is a string resource id. The reset-password page is the only page that loads
      // without a token.
      var isResetPassword = getPageType() == R.string.reset_password

      if (auth.isNullOrEmpty() && !isResetPassword) {
        MyApplication.instance.let {
          EventBus.post(DefaultCountError(getPageType()))
        }
      } else {
        // Cookies are set first, and the load starts in the callback, so the request already
        // carries them. This uses the webView field and throws if it is null.
        AppUtils.setWebViewCookies(
          this.webView!!,
          sharedPrefs
            .getString("server_url", MyApplication.instance.getString(R.string.SERVER_URL)),
          ValueCallback {
            val headers = HashMap<String, String>().apply {
              // A null employee id is sent as an empty header value.
              put("auth_company_employee_id", UserSession.companyEmployeeId ?: "")
              put("Authorization", "Basic ${UserSession.ghAuthorization}")
              this@WebContentFragment.webView?.loadUrl(url, this)
            }
          }
        )
        // The spinner appears right away while the cookie setup and load finish asynchronously.
        showSpinner("", false)
      }
    } else {
      // This requires rootView to contain no_network_layout, or !! throws. When the offline layout
      // is already visible, nothing changes.
      if (!noNetworkLayout?.isVisible!!) {
        noNetworkLayout?.let {
          it.isVisible = true
        }
        webView?.let {
          it.isVisible = false
        }
        setPageLoaded(false)
      }
    }

    // Runs in every branch, so the action bar and title match whichever view is now visible.
    updateToolbar(rootView)
  }

  final override fun onDestroy() {
    super.onDestroy()
    // The method is final, so subclasses cannot skip disposing the bus subscription.
    disposables.clear()
  }

  abstract fun setPageLoaded(loaded: Boolean)

  /**
   * Requires an attached AppCompatActivity; otherwise the unchecked cast throws.
   */
  fun showErrorView() {
    (activity as AppCompatActivity).supportActionBar?.show()
    errorView?.let {
      it.isVisible = true
    }
    webView?.let {
      it.isVisible = false
    }
  }

  protected open fun updateToolbar(rootView: View?) {
    if (rootView != null) {
      val errorView = rootView.findViewById<LinearLayout>(R.id.error_view)
      val noNetworkLayout = rootView.findViewById<ConstraintLayout>(R.id.no_network_layout)
      val activity = activity as? AppCompatActivity
      // Both error_view and no_network_layout must exist in rootView, or the !! throws.
      if (errorView!!.visibility == View.VISIBLE || noNetworkLayout!!.visibility == View.VISIBLE) {
        activity?.supportActionBar?.show()

        val toolbar = activity?.findViewById<Toolbar>(R.id.toolbar)
        toolbar?.findViewById<TextView>(R.id.toolbar_title)?.let {
          // Formats the title with the text of the page type's string resource.
          it.text = getString(R.string.webview_title, getString(getPageType()))
        }

      } else {
        activity?.supportActionBar?.hide()
      }
    }
  }

  /**
   * Links starting with "http" in any case, including https, open as given. Other links get
   * server_url prefixed with no separator: "/help" becomes server_url + "/help".
   */
  final override fun openExternalLink(link: String) {
    val serverUrl = MyApplication.instance.applicationContext.getSharedPreferences(
      "LoginInfo",
      Context.MODE_PRIVATE
    ).getString(
      "server_url",
      MyApplication.instance.getString(R.string.SERVER_URL)
    )
    val url = if (link.startsWith("http", true)) link else serverUrl + link
    // Hands the URL to whichever app handles ACTION_VIEW; startActivity throws
    // ActivityNotFoundException if no app does.
    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
    startActivity(intent)
  }

  override fun onJsAlertClosed() {}

  override fun onDestroyView() {
    super.onDestroyView()
  }

  companion object {
    /**
     * Shows the oops text and image with the invalid-token message. It does not set serverError,
     * so refreshIfNeeded will still reload.
     */
    fun showInvalidTokenError(fragment: WebContentFragment) {
      fragment.errorView?.findViewById<TextView>(R.id.oops)?.let {
        it.isVisible = true
      }
      fragment.errorView?.findViewById<ImageView>(R.id.imageView)?.let {
        it.isVisible = true
      }
      fragment.errorView?.findViewById<TextView>(R.id.details)?.apply {
        text = fragment.getString(R.string.invalid_auth_token)
      }
      fragment.showErrorView()
    }

    /**
     * Hides the oops text and image and shows the server-error message. It sets serverError so
     * that refreshIfNeeded skips reloading the same page, and it marks the page as not loaded.
     */
    fun showServerError(fragment: WebContentFragment) {
      fragment.errorView?.findViewById<TextView>(R.id.oops)?.let {
        it.isVisible = false
      }
      fragment.errorView?.findViewById<ImageView>(R.id.imageView)?.let {
        it.isVisible = false
      }
      fragment.errorView?.findViewById<TextView>(R.id.details)?.apply {
        text = fragment.getString(R.string.server_error)
      }
      fragment.serverError = true
      fragment.setPageLoaded(false)
      fragment.showErrorView()
    }
  }
}
