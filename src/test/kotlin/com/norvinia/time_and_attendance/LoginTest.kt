/*
 * Drives the login screens end to end under Robolectric against a Backend: credential login, error
 * alerts, MFA codes, company choice, password reset, portal login, legal links and server choice.
 * Tests start LoginActivity, type into its fields and tap through Backend.tap. They then poll with
 * Backend.waitUntil until the next screen, an alert or a request appears. The current screen is
 * the last fragment in the NavHostFragment's child manager, and the next activity is read from the
 * intents Robolectric records. The private helpers at the end read that fragment and the shown
 * alert, and fill in the form or the code screen. The test that installs RxJava hooks resets them
 * in finally, because the plugins are process-wide.
 */
package com.norvinia.time_and_attendance

import android.app.Dialog
import android.content.Intent
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import com.norvinia.time_and_attendance.activity.LoginActivity
import com.norvinia.time_and_attendance.activity.NavigationActivity
import com.norvinia.time_and_attendance.application.MyApplication
import com.norvinia.time_and_attendance.data.session.UserSession
import com.norvinia.time_and_attendance.fragment.LoginFragment
import com.norvinia.time_and_attendance.fragment.PortalLoginFragment
import com.norvinia.time_and_attendance.fragment.ResetPasswordWebFragment
import com.norvinia.time_and_attendance.fragment.ViewUrlFragment
import com.norvinia.time_and_attendance.network.ServerApi
import com.norvinia.time_and_attendance.util.AppUtils
import com.norvinia.time_and_attendance.util.WebAppInterface
import com.norvinia.time_attendance.adapter.ServerAdapter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.TestScheduler
import retrofit2.Retrofit
import java.lang.reflect.Proxy
import java.net.HttpURLConnection
import java.net.URL

/**
 * Most tests start their own Backend and stop it in finally; the link and server-list tests only
 * call Backend.device(), since they make no login request.
 */
@RunWith(RobolectricTestRunner::class)
class LoginTest {

    @Test
    fun credentialLoginOpensNavigation() {
        val backend = Backend.start()
        try {
            // Backend.login returns the intent of the next activity, and the saved
            // company_employee_id shows the session was stored for employee 1001.
            assertEquals(NavigationActivity::class.java.name, Backend.login("alice", "alice123").component!!.className)
            assertEquals("1001", MyApplication.instance.getSharedPreferences("LoginInfo", 0).getString("company_employee_id", null))
            // After login the app requests the employee's profile image by this path; the test
            // waits until the backend has seen that request.
            Backend.waitUntil("the profile image request") { backend.requests().any { it["path"] == "/ai/face/profileimage/1001" } }
            // started with extras that carry no notification, the form logs in the same way
            val login = Robolectric.buildActivity(LoginActivity::class.java, Intent().putExtra("origin", "shortcut")).setup().get()
            login.findViewById<EditText>(R.id.email_edittext_login).setText("alice")
            login.findViewById<EditText>(R.id.password_edittext_login).setText("alice123")
            Backend.tap(login.findViewById(R.id.login_button_login))
            // Any next activity is enough here, since the class was already checked for the first
            // login.
            Backend.waitUntil("NavigationActivity") { shadowOf(login).peekNextStartedActivity() != null }
        } finally {
            backend.stop()
        }
    }

    /** The login's error paths: each shows its message and leaves the form usable, with no next screen. */
    @Test
    fun emptyFieldsWrongPasswordAndLockedAccountStayOnTheForm() {
        val backend = Backend.start()
        try {
            val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
            // An empty password is refused in the app with the resource text, before any request.
            assertEquals(MyApplication.instance.getString(R.string.missing_username_password_text), submit(login, "alice", ""))
            assertEquals("Invalid username or password", submit(login, "alice", "nope"))
            // The second wrong password's text is not checked; the third attempt must get the lock
            // message.
            submit(login, "alice", "nope")
            assertEquals("Too many failed attempts. Account locked", submit(login, "alice", "nope"))
            // The button must be enabled again after the errors, or the user could not try again.
            assertTrue(login.findViewById<Button>(R.id.login_button_login).isEnabled)
            // No intent was recorded, so no screen followed any of the attempts.
            assertNull(shadowOf(login).nextStartedActivity)
        } finally {
            backend.stop()
        }
    }

    /** The code screen: a wrong code is refused, the right one (after a resend) opens NavigationActivity. */
    @Test
    fun mfaCodeContinuesTheLogin() {
        val backend = Backend.start()
        try {
            val login = loginTo("bruno", "bruno123", R.id.verificationCode)
            assertEquals("+1 (***) ***-4417", login.findViewById<TextView>(R.id.verification_phone_text).text.toString())
            assertEquals("Invalid verification code", enterCode(login, "000000"))
            // The current code is read from the backend, so the test can wait until the resend
            // produced a different one and then enter that one.
            val oldCode = backend.lastMfaCode()
            Backend.tap(login.findViewById(R.id.resend_code_text))
            Backend.waitUntil("a new code") { backend.lastMfaCode() != oldCode }
            enterCode(login, backend.lastMfaCode())
            Backend.waitUntil("NavigationActivity") { shadowOf(login).peekNextStartedActivity() != null }
            assertEquals(NavigationActivity::class.java.name, shadowOf(login).nextStartedActivity.component!!.className)
            // The saved-login flag is set once the accepted code finishes the login.
            assertTrue(login.getSharedPreferences("LoginInfo", 0).getBoolean("is_login", false))
        } finally {
            backend.stop()
        }
    }

    /** The code screen's rules: an empty code is refused before any call; three wrong codes show the failed screen, whose OK returns to the form. */
    @Test
    fun threeWrongCodesShowTheFailedScreen() {
        val backend = Backend.start()
        try {
            val login = loginTo("bruno", "bruno123", R.id.verificationCode)
            // Done with an empty field: the alert is checked, and no verify request may have
            // reached the backend.
            Backend.tap(login.findViewById(R.id.done_button))
            assertEquals(MyApplication.instance.getString(R.string.missing_verification_code), alertText(login))
            assertTrue(backend.requests().none { it["path"] == "/secure/mfa/verify" })
            // enterCode waits for each answer, so the three wrong codes are checked one after
            // another.
            repeat(3) { enterCode(login, "000000") }
            // On the third failure the failed layout replaces the code layout on the same screen.
            Backend.waitUntil("the failed screen") { login.findViewById<View>(R.id.failed_verify_code_layout).visibility == View.VISIBLE }
            assertEquals(View.GONE, login.findViewById<View>(R.id.verify_code_layout).visibility)
            // OK on the failed screen leads back to the login form.
            Backend.tap(login.findViewById(R.id.ok_button))
            Backend.waitUntil("the login form") { current(login) is LoginFragment }
        } finally {
            backend.stop()
        }
    }

    /** The code screen's close: the code screen closed while a code is checked drops that check; no answer reaches the closed screen. */
    @Test
    fun codeScreenClosedWhileCheckingDropsTheCheck() {
        val backend = Backend.start()
        // A TestScheduler queues work until triggerActions, so the code check can be held back
        // while the screen closes.
        val io = TestScheduler()
        // Collects errors that RxJava hands to its global handler, such as ones that have no
        // subscriber left to receive them.
        val errors = mutableListOf<Throwable>()
        try {
            val login = loginTo("bruno", "bruno123", R.id.verificationCode)
            // The hooks are set after loginTo, so the login itself ran on the normal io scheduler
            // and only the code check is held.
            RxJavaPlugins.setIoSchedulerHandler { io }
            RxJavaPlugins.setErrorHandler { errors.add(it) }
            login.findViewById<EditText>(R.id.verification_code).setText("000000")
            Backend.tap(login.findViewById(R.id.done_button))
            // Back is pressed while the check still waits on the TestScheduler, closing the code
            // screen.
            login.onBackPressedDispatcher.onBackPressed()
            Backend.waitUntil("the login form") { current(login) is LoginFragment }
            // The queued work is released only after the screen is gone; with the check dropped,
            // no request reaches the backend and no error is raised.
            io.triggerActions()
            // Runs anything the released work posted to the main thread, so a late answer would
            // show before the assertions.
            shadowOf(android.os.Looper.getMainLooper()).idle()
            assertEquals(emptyList<Throwable>(), errors)
            assertTrue(backend.requests().none { it["path"] == "/secure/mfa/verify" })
        } finally {
            // The plugins are process-wide, so reset keeps these hooks from affecting other tests.
            RxJavaPlugins.reset()
            backend.stop()
        }
    }

    /** Several accesses → company list; search narrows it (any case, empty shows all), a tap logs in to that company. */
    @Test
    fun companyChoiceLogsInToTheChosenCompany() {
        val backend = Backend.start()
        try {
            val login = loginTo("carla", "carla123", R.id.selectCompanyFragment)
            // before a choice the session holds the first company whole: its employee, name and tokens
            assertEquals(listOf("1003", "Harbor Logistics", UserSession.accessList[0].gh_authorization),
                listOf(UserSession.companyEmployeeId, UserSession.companyName, UserSession.ghAuthorization))
            // carla has two companies; the queries CEDAR and clinic each leave one row, whatever
            // their case, and the empty query brings both back.
            val list = login.findViewById<RecyclerView>(R.id.company_list)
            val search = login.findViewById<SearchView>(R.id.search_company)
            assertEquals(2, list.adapter!!.itemCount)
            search.setQuery("CEDAR", false)
            Backend.waitUntil("the filtered list") { list.adapter!!.itemCount == 1 }
            search.setQuery("", false)
            Backend.waitUntil("the whole list again") { list.adapter!!.itemCount == 2 }
            search.setQuery("clinic", false)
            Backend.waitUntil("the filtered list") { list.adapter!!.itemCount == 1 }
            // The one row left is Cedar Clinic, whose employee id 2003 is saved after the tap.
            assertEquals("Cedar Clinic", companyRows(login).getChildAt(0).findViewById<TextView>(R.id.company_name).text.toString())
            Backend.tap(list.getChildAt(0))
            Backend.waitUntil("NavigationActivity") { shadowOf(login).peekNextStartedActivity() != null }
            assertEquals(NavigationActivity::class.java.name, shadowOf(login).nextStartedActivity.component!!.className)
            assertEquals("2003", login.getSharedPreferences("LoginInfo", 0).getString("company_employee_id", null))
            // back to the first company: the device bearer follows its employee
            UserSession.applyUserAccess(UserSession.accessList[0])
            // The device bearer must be AppUtils.hmacSha256 of the device id and employee 1003,
            // recomputed when the first company's access is applied again.
            assertEquals(AppUtils.hmacSha256(AppUtils.getDeviceId(), "1003"), UserSession.deviceBearerToken)
        } finally {
            backend.stop()
        }
    }

    /** Company select from the drawer: "switch account" shows the same list under the main toolbar; a tap logs in to the other company. */
    @Test
    fun switchAccountFromTheDrawer() {
        val backend = Backend.start()
        try {
            val login = loginTo("carla", "carla123", R.id.selectCompanyFragment)
            // Row 0 is the first company, so the drawer can then switch to the other one.
            Backend.tap(companyRows(login).getChildAt(0))
            Backend.waitUntil("NavigationActivity") { shadowOf(login).peekNextStartedActivity() != null }
            Backend.locationService()
            // NavigationActivity is built from the intent the login recorded, so it starts with
            // the extras the login passed.
            val main = Robolectric.buildActivity(NavigationActivity::class.java, shadowOf(login).nextStartedActivity).setup().get()
            // Idling the main looper lets the activity finish the setup it posted before the
            // drawer is tapped.
            shadowOf(android.os.Looper.getMainLooper()).idle()
            Backend.tap(main.findViewById<View>(R.id.nav_admin_menu_layout).findViewById(R.id.switch_account_layout))
            Backend.waitUntil("the company list") { main.findViewById<RecyclerView>(R.id.company_list) != null }
            // The company list opens inside the main activity, with the toolbar titled switch
            // account.
            assertEquals(main.getString(R.string.switch_account), main.findViewById<TextView>(R.id.toolbar_title).text.toString())
            val rows = companyRows(main)
            assertEquals("Cedar Clinic", rows.getChildAt(1).findViewById<TextView>(R.id.company_name).text.toString())
            // Row 1 is Cedar Clinic; choosing it must save employee 2003.
            Backend.tap(rows.getChildAt(1))
            Backend.waitUntil("NavigationActivity") { shadowOf(main).peekNextStartedActivity() != null }
            assertEquals("2003", main.getSharedPreferences("LoginInfo", 0).getString("company_employee_id", null))
        } finally {
            backend.stop()
        }
    }

    /** "Forgot password" opens the server's sign-in page in the web reset screen. */
    @Test
    fun forgotPasswordOpensTheServersResetPage() {
        val backend = Backend.start()
        try {
            val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
            Backend.tap(login.findViewById(R.id.fogot_password_text))
            Backend.waitUntil("the reset page") { current(login) is ResetPasswordWebFragment }
            val url = shadowOf(login.findViewById<WebView>(R.id.webview)).lastLoadedUrl
            // The reset page is the sign-in path with partner=1 on the current server's URL, here
            // the local backend's port.
            assertEquals("http://127.0.0.1:" + backend.port() + "/mobile/sign-in?partner=1", url)
        } finally {
            backend.stop()
        }
    }

    /** Native password reset: an invalid email is refused before any call; a valid one sends the request and shows the answer. */
    @Test
    fun nativeResetFormSendsOnlyValidEmails() {
        val backend = Backend.start()
        try {
            val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
            Backend.tap(login.findViewById(R.id.fogot_password_text))
            Backend.waitUntil("the reset page") { current(login) is ResetPasswordWebFragment }
            // From the web reset screen, reset_by_email opens the native form; waiting for its
            // submit button makes sure that form is shown.
            Backend.tap(login.findViewById(R.id.reset_by_email))
            Backend.waitUntil("the reset form") { login.findViewById<View>(R.id.submit_button) != null }
            Backend.tap(login.findViewById(R.id.submit_button))
            // An empty email gets the enter-email alert.
            assertEquals(MyApplication.instance.getString(R.string.enter_email), alertText(login))
            // An address with no dot after the @ is expected to be refused as invalid.
            login.findViewById<EditText>(R.id.email_edittext_reset_password).setText("alice@harbor")
            Backend.tap(login.findViewById(R.id.submit_button))
            assertEquals(MyApplication.instance.getString(R.string.please_enter_valid_email_text), alertText(login))
            // Neither refused submit may have reached the backend; startsWith also matches the
            // path when a query string follows it.
            assertTrue(backend.requests().none { it["path"]!!.startsWith("/auth/passwordresetrequest") })
            login.findViewById<EditText>(R.id.email_edittext_reset_password).setText("alice@harbor.example")
            Backend.tap(login.findViewById(R.id.submit_button))
            Backend.waitUntil("the answer") { alertText(login) == MyApplication.instance.getString(R.string.your_password_reset_link_text) }
            // The backend received exactly the one valid address.
            assertEquals(listOf("alice@harbor.example"), backend.passwordResets())
        } finally {
            backend.stop()
        }
    }

    /** The portal page hands the auth data through the JS bridge → employee data → NavigationActivity. */
    @Test
    fun portalAuthDataLogsIn() {
        val backend = Backend.start()
        try {
            UserSession.clearSession() // as the launcher does before the login screen (tests share the process)
            val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
            val form = current(login) as LoginFragment
            Backend.tap(login.findViewById(R.id.portal_login))
            Backend.waitUntil("the portal page") { form.childFragmentManager.fragments.any { it is PortalLoginFragment } }
            val page = form.childFragmentManager.fragments.first { it is PortalLoginFragment }.requireView()
            // The page's WebView exposes WebAppInterface to JavaScript under the name Android; the
            // test takes that object and calls it directly.
            val bridge = shadowOf(page.findViewById<WebView>(R.id.webview)).getJavascriptInterface("Android") as WebAppInterface
            // setAuthData gets the server's real login JSON, fetched by post(), in the form the
            // portal page hands over.
            bridge.setAuthData(post("http://127.0.0.1:" + backend.port() + "/secure/auth/mobile/", "username=alice&password=alice123"))
            Backend.waitUntil("NavigationActivity") { shadowOf(login).peekNextStartedActivity() != null }
            assertEquals(NavigationActivity::class.java.name, shadowOf(login).nextStartedActivity.component!!.className)
            assertEquals("1001", login.getSharedPreferences("LoginInfo", 0).getString("company_employee_id", null))
        } finally {
            backend.stop()
        }
    }

    /** The terms and privacy links open their pages in the in-app viewer. */
    @Test
    fun termsAndPrivacyLinksOpenTheViewer() {
        Backend.device()
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        val form = current(login) as LoginFragment
        val terms = login.findViewById<TextView>(R.id.privacy_term)
        // The loop's index assumes the spans come in text order: terms first, then privacy.
        val links = (terms.text as Spanned).let { it.getSpans(0, it.length, ClickableSpan::class.java) }
        for ((i, title) in listOf(R.string.terms_of_service_link, R.string.privacy_policy_link).withIndex()) {
            links[i].onClick(terms)
            shadowOf(android.os.Looper.getMainLooper()).idle()
            // Each click adds a ViewUrlFragment to the form's child manager, and last() is the one
            // just opened.
            val viewer = form.childFragmentManager.fragments.last() as ViewUrlFragment
            assertEquals(login.getString(title), viewer.requireView().findViewById<TextView>(R.id.toolbar_title).text.toString())
            val page = if (i == 0) R.string.TERMS_URL else R.string.PRIVACY_URL
            val loaded = shadowOf(viewer.requireView().findViewById<WebView>(R.id.webview)).lastLoadedUrl
            // Only the start is compared, so the value after ?locale= is not checked.
            assertTrue(loaded, loaded.startsWith(login.getString(page) + "?locale="))
        }
    }

    /** Three taps on the logo → server list → the choice is saved and the API client rebuilt for it. */
    @Test
    fun threeLogoTapsChooseTheServer() {
        Backend.device()
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // Kept so the test can show that choosing a server replaced the service object.
        val before = ServerApi.mainService
        // Three clicks on the logo open the server dialog.
        repeat(3) { login.findViewById<View>(R.id.app_icon).performClick() }
        val dialog = ShadowDialog.getLatestDialog()
        val servers = dialog.findViewById<RecyclerView>(R.id.server_list)
        // The dialog's list is measured and laid out by hand so that its rows exist as child
        // views.
        servers.measure(0, 0); servers.layout(0, 0, 1000, 4000)
        val row = servers.getChildAt(1)
        val chosen = row.findViewById<TextView>(R.id.server_url).text.toString()
        Backend.tap(row)
        assertEquals(chosen, login.getSharedPreferences("LoginInfo", 0).getString("server_url", null))
        assertNotSame(before, ServerApi.mainService)
        val handler = Proxy.getInvocationHandler(ServerApi.mainService)
        // mainService is a Retrofit proxy; the test finds the Retrofit field in its invocation
        // handler by type and reads its base URL.
        val retrofit = handler.javaClass.declaredFields.first { it.type == Retrofit::class.java }.apply { isAccessible = true }.get(handler) as Retrofit
        // The base URL is the chosen URL with a trailing slash added.
        assertEquals("$chosen/", retrofit.baseUrl().toString())
        // Choosing a server closes the dialog.
        assertFalse(dialog.isShowing)
        // a row bound again, as scrolling recycles it, from the chosen server to another loses the highlight
        val adapter = servers.adapter as ServerAdapter
        val holder = servers.getChildViewHolder(row) as ServerAdapter.ServerViewHolder
        // Position 1 is the chosen server, so binding it gives the row a background; binding
        // position 2 into the same holder must clear it.
        adapter.bindViewHolder(holder, 1)
        assertNotNull(row.background)
        adapter.bindViewHolder(holder, 2)
        assertNull(row.background)
    }

    /** The company list laid out, so that its rows exist. */
    private fun companyRows(screen: android.app.Activity) = screen.findViewById<RecyclerView>(R.id.company_list).also {
        // Under Robolectric a RecyclerView creates no rows until it is measured and laid out, so
        // it is sized by hand to hold the rows the tests use.
        it.measure(0, 0); it.layout(0, 0, 1000, 1000)
    }

    private fun navHost(login: LoginActivity) = login.supportFragmentManager.findFragmentById(R.id.login_nav_host) as NavHostFragment

    /**
     * The visible login screen is the last fragment in the nav host's child manager, or null
     * before one is added.
     */
    private fun current(login: LoginActivity): Fragment? = navHost(login).childFragmentManager.fragments.lastOrNull()

    /** The text of the alert on screen, or null. */
    private fun alertText(login: LoginActivity): String? {
        // Idles the main looper first, so an alert that was just posted is showing before it is
        // read.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val dialog: Dialog = ShadowDialog.getLatestDialog() ?: return null
        // A dialog that was dismissed counts as no alert, which lets callers wait for a new one.
        return if (dialog.isShowing) dialog.findViewById<TextView>(android.R.id.message)?.text?.toString() else null
    }

    /** Types [user] and [password] in the form and taps log in; returns the alert's text. */
    private fun submit(login: LoginActivity, user: String, password: String): String? {
        // The earlier alert is dismissed so the wait below only ends on the answer to this submit.
        ShadowDialog.getLatestDialog()?.dismiss()
        login.findViewById<EditText>(R.id.email_edittext_login).setText(user)
        login.findViewById<EditText>(R.id.password_edittext_login).setText(password)
        Backend.tap(login.findViewById(R.id.login_button_login))
        Backend.waitUntil("the login answer") { alertText(login) != null }
        return alertText(login)
    }

    /** Logs in through the form and waits for the login graph's destination [destination]. */
    private fun loginTo(user: String, password: String, destination: Int): LoginActivity {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<EditText>(R.id.email_edittext_login).setText(user)
        login.findViewById<EditText>(R.id.password_edittext_login).setText(password)
        Backend.tap(login.findViewById(R.id.login_button_login))
        // Waits for both the destination id and a created view, so callers can look up the
        // screen's views at once.
        Backend.waitUntil("the next login screen") { navHost(login).navController.currentDestination?.id == destination && current(login)?.view != null }
        return login
    }

    /** Types [code] on the code screen and taps done; returns the alert's text once the answer came. */
    private fun enterCode(login: LoginActivity, code: String): String? {
        ShadowDialog.getLatestDialog()?.dismiss()
        login.findViewById<EditText>(R.id.verification_code).setText(code)
        Backend.tap(login.findViewById(R.id.done_button))
        // Any of three outcomes ends the wait: an alert, a next activity after a correct code, or
        // the failed screen after the third wrong code.
        Backend.waitUntil("the code check") {
            alertText(login) != null || shadowOf(login).peekNextStartedActivity() != null ||
                login.findViewById<View>(R.id.failed_verify_code_layout).visibility == View.VISIBLE
        }
        return alertText(login)
    }

    /** What the portal hands over: the server's login answer, as JSON. */
    private fun post(url: String, form: String): String {
        // A plain form POST; the response body is returned as text, and a non-2xx answer makes
        // inputStream throw an IOException.
        val c = URL(url).openConnection() as HttpURLConnection
        c.requestMethod = "POST"; c.doOutput = true
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
        c.outputStream.use { it.write(form.toByteArray()) }
        return c.inputStream.bufferedReader().readText()
    }
}
