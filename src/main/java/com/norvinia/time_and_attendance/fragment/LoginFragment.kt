/*
 * Shows the login screen and starts sign-in, then routes the user onward according to how the
 * presenter reports the result. The login button checks the fields and connectivity, locks the
 * form and subscribes to ServerApi.login on an io thread. The presenter's handlers call back
 * through AuthCallbacks, and each callback moves to the UI thread before touching views. Help
 * pages and the portal login are stacked as child fragments inside login_view, and onClick pops
 * them off. When the SERVER_SELECT flag is set, repeated taps on the icon or app name open a
 * server picker built from three parallel lists.
 */
package com.norvinia.time_and_attendance.fragment

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.norvinia.time_and_attendance.R
import com.norvinia.time_and_attendance.activity.NavigationActivity
import com.norvinia.time_and_attendance.application.MyApplication
import com.norvinia.time_and_attendance.data.session.UserSession
import com.norvinia.time_and_attendance.links.setClickableLinks
import com.norvinia.time_and_attendance.login.LoginPresenter
import com.norvinia.time_and_attendance.network.NetworkUtils
import com.norvinia.time_and_attendance.network.ServerApi
import com.norvinia.time_and_attendance.util.AppUtils
import com.norvinia.time_and_attendance.views.ServerSelectDialog
import com.norvinia.time_and_attendance.views.listeners.AuthCallbacks
import com.norvinia.time_attendance.adapter.ServerAdapter
import com.norvinia.time_attendance.util.setOnSafeClickListener
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken

class LoginFragment : BaseDialogFragment(), View.OnClickListener, AuthCallbacks {
    /**
     * One counter shared by the icon and the app-name listeners, so taps on both add together; it
     * is reset to 0 each time the picker opens.
     */
    private var clickCount = 0
    private val backStackName = "PortalLogin"

    /**
     * The presenter receives this fragment as its AuthCallbacks, so its response and error
     * handlers report back through showError, onLoggedIn, openSelectCompany and
     * openVerificationCode.
     */
    private val presenter = LoginPresenter(this)


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Kotlin's toBoolean is true only for "true" in any letter case, so any other resource
        // value picks the plain layout.
        return if (getString(R.string.PORTAL_LOGIN).toBoolean()) {
            inflater.inflate(R.layout.fragment_login_deluxe, container, false)
        } else {
            inflater.inflate(R.layout.fragment_login, container, false)
        }
    }

    @SuppressLint("InlinedApi")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        activity?.window?.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        // activity!! throws if the fragment is detached; the status bar takes COLOR_BAR once the
        // translucent flag is cleared.
        activity?.window?.statusBarColor = ContextCompat.getColor(activity!!, R.color.COLOR_BAR)

        val privacyTerms = requireView().findViewById(R.id.privacy_term) as TextView

        privacyTerms.setClickableLinks(false, Pair(getString(R.string.terms_of_service_link), View.OnClickListener {
            // An absolute TERMS_URL is used as it is; a relative one such as "/terms" is appended
            // to the server URL, and the locale query is then added to either form.
            val urlLink = if (getString(R.string.TERMS_URL).startsWith("http")) getString(R.string.TERMS_URL) else
                AppUtils.getServerUrl() + getString(R.string.TERMS_URL)

            showWebPage(urlLink + "?locale=${AppUtils.getLocaleString()}", getString(R.string.terms_of_service_link))
        }),
            Pair(getString(R.string.privacy_policy_link), View.OnClickListener {
            // Same rule as the terms link: an absolute PRIVACY_URL is kept, and a relative one is
            // prefixed with the server URL.
            val urlLink = if (getString(R.string.PRIVACY_URL).startsWith("http")) getString(R.string.PRIVACY_URL) else
                AppUtils.getServerUrl() + getString(R.string.PRIVACY_URL)

            showWebPage(urlLink + "?locale=${AppUtils.getLocaleString()}", getString(R.string.privacy_policy_link))
        }))

        val resetPassword = requireView().findViewById(R.id.fogot_password_text) as TextView
        resetPassword.setOnSafeClickListener {
            // The reset-password screen is a navigation destination, unlike the terms and privacy
            // pages, which are child fragments.
            androidx.navigation.fragment.NavHostFragment.findNavController(this).navigate(R.id.resetPasswordWeb, null, null)
        }

        val serverSelect = getString(R.string.SERVER_SELECT)

        if (serverSelect.toBoolean()) {
            requireView().findViewById<TextView>(R.id.app_version).visibility = View.VISIBLE
            // The label reads "v", then the installed versionName, then the SERVER_ID string
            // appended directly.
            requireView().findViewById<TextView>(R.id.app_version).text = "v" + activity?.packageManager?.getPackageInfo(activity?.packageName, 0)?.versionName + getString(R.string.SERVER_ID)
            // A third tap on the icon or the app name opens the server picker
            requireView().findViewById<ImageView>(R.id.app_icon).setOnClickListener {
                clickCount++
                if (clickCount > 2) {
                    clickCount = 0
                    showServerListDialog()
                }
            }
            requireView().findViewById<TextView>(R.id.app_name_login).setOnClickListener {
                clickCount++
                if (clickCount > 2) {
                    clickCount = 0
                    showServerListDialog()
                }
            }

        }

        val portalLoginStr = getString(R.string.PORTAL_LOGIN)
        if (portalLoginStr.toBoolean()) {
            val message = getString(R.string.portal_login)
            // The spans are applied by character index, so they depend on the length and layout of
            // the portal_login string: 0–2 and 6–end are black, and 2–5 takes the brand colour.
            val ss = SpannableString(message)

            ss.setSpan(ForegroundColorSpan(ContextCompat.getColor(activity!!, R.color.black)), 0,2,0)
            ss.setSpan(ForegroundColorSpan(ContextCompat.getColor(activity!!, R.color.color_deluxe_pay)), 2,5, 0)
            ss.setSpan(ForegroundColorSpan(ContextCompat.getColor(activity!!, R.color.black)), 6,ss.length,0)

            val portalLoginButton = requireView().findViewById(R.id.portal_login) as Button
            portalLoginButton.setText(ss, TextView.BufferType.SPANNABLE)

            val isButtonShow = getString(R.string.PORTAL_LOGIN).toBoolean()

            portalLoginButton.visibility = if(!isButtonShow) View.GONE else View.VISIBLE

            portalLoginButton.setOnSafeClickListener {
                // Pushes PortalLoginFragment over the form instead of navigating away.
                showLoginViewFragment()
            }
        }

        // Focus the email field
        requireView().findViewById<EditText>(R.id.email_edittext_login).requestFocus()

        val loginButton = requireView().findViewById(R.id.login_button_login) as Button
        loginButton.setOnSafeClickListener {
            val username = requireView().findViewById<EditText>(R.id.email_edittext_login).text.toString()
            val password = requireView().findViewById<EditText>(R.id.password_edittext_login).text.toString()

            val inputManager = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            // HIDE_NOT_ALWAYS closes the keyboard unless the user opened it explicitly.
            inputManager.hideSoftInputFromWindow(activity?.currentFocus?.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)

            // Only empty strings are rejected; a field holding just spaces is sent as is.
            if (username != "" && password != "") {
                // isConnected returns a nullable value, and !! throws if it is null.
                if (!NetworkUtils.isConnected()!!) showAlert(getString(R.string.app_name), getString(R.string.no_internet_connection))
                else {
                    // The spinner is shown and the form is locked before the request, so
                    // repeated taps cannot send a second login. Only showError unlocks the form
                    // again.
                    showSpinner("", false)
                    setFormEnabled(false)
                    // Clears the earlier session before the request, so handlers fill UserSession
                    // from this login only.
                    UserSession.clearSession()
                    // partner_id from the LoginInfo preferences wins; without it the PARTNER_ID
                    // resource is used, and "" if that lookup gives null.
                    val partnerId = MyApplication.instance!!.applicationContext.getSharedPreferences("LoginInfo", Context.MODE_PRIVATE).getString("partner_id", MyApplication.instance!!.getString(R.string.PARTNER_ID)) ?: ""
                    // Only subscribeOn is set, so the presenter's handlers run on an io thread;
                    // this is why every callback below wraps its work in runOnUiThread.
                    ServerApi.login(username, password, partnerId).subscribeOn(io.reactivex.schedulers.Schedulers.io()).subscribe(LoginPresenter.CompaniesResponseHandler(presenter), LoginPresenter.LoginErrorHandler(presenter))
                }
            } else {
                showAlert(getString(R.string.app_name), getString(R.string.missing_username_password_text))
            }
        }
        AppUtils.logEvent(getString(R.string.category_ui), getString(R.string.onviewcreated), getString(R.string.loginfragment), 0)
    }

    /**
     * The one path that re-enables the form after a failed request.
     */
    override fun showError(error: String) {
        activity?.runOnUiThread {
            hideSpinner()
            setFormEnabled(true)
            showAlert(getString(R.string.app_name), error)
        }
    }

    override fun onLoggedIn() {
        // The presenter reports from an io thread; navigation must run on the UI thread.
        activity?.runOnUiThread {
        val category = getString(R.string.category_ui)
        val action = getString(R.string.gotonextscreen)
        val label = getString(R.string.loginfragment)
        AppUtils.logEvent(category, action, label, 0)
        try {
            // With MFA on, the user stays in this activity and moves to code entry; otherwise this
            // activity is replaced by NavigationActivity.
            if (UserSession.mfaEnabled) {
                hideSpinner()
                androidx.navigation.fragment.NavHostFragment.findNavController(this).navigate(R.id.verificationCode, null, null)
            } else {
                val intent = Intent(activity, NavigationActivity::class.java)
                // Extras come from the intent that launched this activity, which may carry a
                // pushed notification payload.
                val bundle = activity?.intent?.extras
                bundle?.let {
                    val fcmData = it.getString("fcm_data")
                    val type = object : TypeToken<Map<String, String>>() {}.type
                    // Gson returns null when the extras carry no fcm_data; nothing is forwarded then.
                    val notificationData: Map<String, String>? = GsonBuilder().create().fromJson(fcmData, type)
                    val entityId = notificationData?.get("entity_id")
                    entityId?.let{
                        // The payload is forwarded only when its entity_id equals the signed-in
                        // entityId, for example "42" matching "42". A null entityId makes !!
                        // throw, and the catch below handles it.
                        if(it.compareTo(UserSession.entityId!!) == 0) {
                            intent.putExtra("fcm_data", fcmData)
                        }
                    }
                }

                hideSpinner()
                // The activity is finished before startActivity, so back from NavigationActivity
                // does not return to login.
                activity?.finish()
                startActivity(intent)
            }
        } catch (e: Exception) {
            // A failure is logged with value 1 instead of 0, and only while the fragment still has
            // a context.
            if(context != null) AppUtils.logEvent(category, action, label, 1)
        }
        }
    }

    override fun openSelectCompany() { activity?.runOnUiThread {
        hideSpinner()
        val bundle = Bundle()
        // titleBar true is handed to the company picker as a navigation argument.
        bundle.putBoolean("titleBar", true)
        androidx.navigation.fragment.NavHostFragment.findNavController(this).navigate(R.id.action_login_to_selectCompanyFragment, bundle, null)
    } }

    override fun openVerificationCode() { activity?.runOnUiThread {
        hideSpinner()
        androidx.navigation.fragment.NavHostFragment.findNavController(this).navigate(R.id.verificationCode, null, null)
    } }

    /**
     * Locks or unlocks the email field, the password field and the login button together.
     */
    private fun setFormEnabled(enabled: Boolean) {
        (requireView().findViewById(R.id.email_edittext_login) as EditText).isEnabled = enabled
        (requireView().findViewById(R.id.password_edittext_login) as EditText).isEnabled = enabled
        (requireView().findViewById(R.id.login_button_login) as Button).isEnabled = enabled
    }

    private fun showLoginViewFragment() {
        val loginViewFragment = PortalLoginFragment()
        val transaction = childFragmentManager.beginTransaction()
        // This fragment acts as the pushed fragment's back listener, so a back tap there reaches
        // onClick here.
        loginViewFragment.backClickListener = this
        // The pushed fragment is placed in login_view and tagged backStackName on the back stack. Its
        // back listener is this fragment, which gets onClick.
        transaction.add(R.id.login_view, loginViewFragment).addToBackStack(backStackName)
        transaction.commit()
    }

    private fun showServerListDialog() {
        val serverSelectDialog = ServerSelectDialog()
        val context: Context = activity!!
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val customView = inflater.inflate(R.layout.dialog_server_list, null)

        val listOfServers = customView.findViewById(R.id.server_list) as RecyclerView

        // servers, aiServers and types are parallel lists read by the same index j, so entry n of
        // each forms one Triple; all three hold 18 items, and a longer servers list would make
        // aiServers[j] throw.
        val servers = "https://timestaging.vendor.example,https://staging.vendor.example,https://release.vendor.example,https://vendor.example,https://timedev.partner-one.example,https://partner-one.example,https://mobiledev.vendor.example,https://staging.partner-one.example,https://staging.partner-two.example,https://partner-two.example,https://partner-three.example,https://partner-four.example,https://staging.partner-four.example,https://staging.partner-five.example,https://partner-five.example,https://sixstaging.vendor.example,https://hcm.partner-six.example,https://10.0.2.2:8080".split(",")
        val aiServers = "https://aistaging.vendor.example,https://aistaging.vendor.example,https://ai.vendor.example,https://ai.vendor.example,https://aistaging.vendor.example,https://ai.vendor.example,http://aidev.vendor.example,https://aistaging.vendor.example,https://aistaging.vendor.example,https://ai.vendor.example,https://ai.vendor.example,https://ai.vendor.example,https://aistaging.vendor.example,https://aistaging.vendor.example,https://ai.vendor.example,https://aistaging.vendor.example,https://ai.vendor.example,https://10.0.2.2:8080".split(",")
        val types = "gethired,gethired,gethired,gethired,deluxe,deluxe,gethired,deluxe,fisglobal,fisglobal,heartland,timepro,timepro,primepay,primepay,ebenefits,ebenefits,gethired".split(",")
        var j = 0
        for(i in servers) {
            serverSelectDialog.serverList.add(Triple(i, aiServers[j], types[j]))
            j++
        }

        // The adapter shares serverList with the dialog object and receives the dialog as its
        // third argument.
        serverSelectDialog.serverAdapter = ServerAdapter(context, serverSelectDialog.serverList, serverSelectDialog)
        listOfServers.setHasFixedSize(true)
        listOfServers.layoutManager = LinearLayoutManager(context)
        listOfServers.adapter = serverSelectDialog.serverAdapter

        // The plain Dialog is stored on serverSelectDialog so that object can dismiss it later;
        // cancelable lets back or an outside tap close it.
        serverSelectDialog.dialog = Dialog(context)
        serverSelectDialog.dialog?.setTitle(MyApplication.instance!!.resources.getString(R.string.select_server))
        serverSelectDialog.dialog?.setContentView(customView)
        serverSelectDialog.dialog?.setCancelable(true)
        serverSelectDialog.dialog?.show()
    }

    private fun showWebPage(urlLink: String, title: String) {
        // The logged action includes the full URL with the locale query.
        AppUtils.logEvent(getString(R.string.category_ui), getString(R.string.showurl) + " " + urlLink, getString(R.string.loginfragment), 0)

        val viewUrlScreen = ViewUrlFragment()
        val transaction = childFragmentManager.beginTransaction()
        viewUrlScreen.url = urlLink
        viewUrlScreen.title = title
        viewUrlScreen.onBackClickListener = this
        // The back-stack entry is named by the page title, and this fragment handles its back tap
        // through onClick.
        transaction.add(R.id.login_view, viewUrlScreen).addToBackStack(title)
        transaction.commit()
    }



    override fun onClick(view: View?) {
        // Pops only the top child entry, which is the portal login or web page added most
        // recently.
        childFragmentManager.popBackStack()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
