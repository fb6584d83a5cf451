/*
 * Checks the WebView screens opened from the navigation drawer: the URL and headers each loads,
 * the session cookie, the JavaScript bridge named Android, file choosing, JS dialogs, the offline
 * page, back navigation and which WebViews are kept between visits. Each test gets a fresh stub
 * backend, logs a user in, builds NavigationActivity and taps drawer rows through tapRow. It then
 * reads what was loaded through Robolectric's ShadowWebView, which records loads rather than
 * rendering them. Two nested shadows add WebView static behaviour for the tests that enable them
 * with Config.
 */
package com.norvinia.time_and_attendance

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.util.Base64
import android.view.View
import android.webkit.CookieManager
import android.webkit.JsResult
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import com.android.internal.view.menu.ContextMenuBuilder
import com.norvinia.time_and_attendance.activity.NavigationActivity
import com.norvinia.time_and_attendance.application.MyApplication
import com.norvinia.time_and_attendance.data.session.UserSession
import com.norvinia.time_and_attendance.fragment.BenefitsFragment
import com.norvinia.time_and_attendance.fragment.ChatRoomFragment
import com.norvinia.time_and_attendance.fragment.ClockInOutFragment
import com.norvinia.time_and_attendance.fragment.DashboardFragment
import com.norvinia.time_and_attendance.fragment.DocumentsFormsFragment
import com.norvinia.time_and_attendance.fragment.ScheduleFragment
import com.norvinia.time_and_attendance.fragment.TeamScheduleFragment
import com.norvinia.time_and_attendance.fragment.TimeoffFragment
import com.norvinia.time_and_attendance.fragment.TimesheetFragment
import com.norvinia.time_and_attendance.util.WebAppInterface
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowWebView
import stubbackend.StubBackend
import java.io.ByteArrayOutputStream
import java.time.DayOfWeek
import java.time.Duration
import java.time.LocalDate
import java.util.Locale
import java.util.TimeZone

/** The web screens opened from the drawer, and what they share (offline page, JS dialogs, bridge, back). */
@RunWith(RobolectricTestRunner::class)
class WebScreensTest {

    /**
     * Started before and stopped after every test.
     */
    private lateinit var backend: StubBackend

    @Before
    fun start() {
        backend = Backend.start()
    }

    @After
    fun stop() {
        backend.stop()
    }

    /**
     * Each test user's password is the user name followed by 123.
     */
    private fun open(user: String): NavigationActivity {
        val intent = Backend.login(user, user + "123")
        Backend.locationService()
        return Robolectric.buildActivity(NavigationActivity::class.java, intent).setup().get()
    }

    /** A tap on a row of the drawer the user sees, then the screen shown. */
    private fun tapRow(nav: NavigationActivity, row: Int): Fragment {
        // Taps in the drawer the session shows: the admin menu when the user may view the
        // dashboard, otherwise the employee menu.
        val menu = nav.findViewById<View>(if (UserSession.ableToViewDashboard) R.id.nav_admin_menu_layout else R.id.nav_employee_menu_layout)
        Backend.tap(menu.findViewById(row))
        // Idles so the fragment transaction has committed before currentFragment is read.
        shadowOf(Looper.getMainLooper()).idle()
        return nav.currentFragment()!!
    }

    private fun web(screen: Fragment) = screen.requireView().findViewById<WebView>(R.id.webview)

    /**
     * The object the screen registered under the JavaScript name Android, called directly as the
     * page scripts would.
     */
    private fun bridge(screen: Fragment) = shadowOf(web(screen)).getJavascriptInterface("Android") as WebAppInterface

    /**
     * Throws a NullPointerException when no server URL has been saved yet.
     */
    private fun server() = MyApplication.instance.getSharedPreferences("LoginInfo", 0).getString("server_url", null)!!

    /** Each row loads its page on the server with the session's Authorization (as the backend issued it) and employee. */
    private fun assertPages(nav: NavigationActivity, employee: String, pages: Map<Int, String>) {
        // The latest Basic Authorization header in the backend's request log becomes the expected
        // value.
        val auth = backend.requests().last { it["authorization"]!!.startsWith("Basic ") }["authorization"]!!
        for ((row, page) in pages) {
            val loaded = shadowOf(web(tapRow(nav, row)))
            assertEquals(server() + page, loaded.lastLoadedUrl)
            // Exactly these two extra headers, so one too many or too few fails.
            assertEquals(mapOf("Authorization" to auth, "auth_company_employee_id" to employee), loaded.lastAdditionalHttpHeaders)
        }
        // The cookie carries the same credentials without the Basic prefix, e.g. Basic abc gives
        // gh_authorization=abc.
        assertTrue(CookieManager.getInstance().getCookie(server()).contains("gh_authorization=" + auth.removePrefix("Basic ")))
    }

    /**
     * Monday of the current week through the following Sunday in ISO date form, e.g. any Wednesday
     * gives its Monday and the Sunday six days later.
     */
    private val week = LocalDate.now().with(DayOfWeek.MONDAY).let { "week_start=$it&week_end=${it.plusDays(6)}" }
    /**
     * The default time zone id, which the dashboard and time-off URLs carry.
     */
    private val zone = TimeZone.getDefault().id

    @Test
    fun employeeScreensLoadTheirPagesWithTheSession() {
        assertPages(open("alice"), "1001", mapOf(
            R.id.team_dashboard_layout to "/mobile/dashboard/index?company_employee_id=1001&timezone=$zone",
            R.id.schedule_layout to "/mobile/employee/schedule?$week&company_employee_id=1001",
            R.id.timesheets_layout to "/mobile/timesheet?company_employee_id=1001",
            R.id.timeoff_layout to "/mobile/timeoff?company_employee_id=1001&timezone=$zone",
            R.id.benefits_layout to "/secure/benefits/mobile/welcome?company_employee_id=1001",
            R.id.documents_layout to "/secure/benefits/mobile/documents?company_employee_id=1001",
            R.id.chat_room_layout to "/mobile/chat?company_employee_id=1001"))
    }

    @Test
    fun teamScreensLoadForAManager() {
        // A manager account, employee 1004, whose drawer offers the team screens.
        assertPages(open("dana"), "1004", mapOf(
            R.id.team_schedule_layout to "/mobile/team/schedule?$week&company_employee_id=1004",
            R.id.team_timesheets_layout to "/mobile/team-time-sheet?company_employee_id=1004",
            R.id.team_timeoff_layout to "/mobile/team-time-off?company_employee_id=1004&timezone=$zone",
            R.id.team_crisis_management_layout to "/mobile/crisis-management?company_employee_id=1004"))
    }

    /** The device's WebView, which tells whether remote debugging of the app's pages is on. */
    @Implements(WebView::class)
    class DebuggingWebView : ShadowWebView() {
        /**
         * Replaces the static WebView.setWebContentsDebuggingEnabled and records its last
         * argument; debugging is static, so a test sets it before use.
         */
        companion object {
            var debugging = false

            @JvmStatic
            @Implementation(methodName = "setWebContentsDebuggingEnabled")
            fun turnDebugging(enabled: Boolean) {
                debugging = enabled
            }
        }
    }

    @Test
    @Config(shadows = [DebuggingWebView::class])
    fun helpOpensItsLinkAndTermsAndPrivacyLoadInTheLocale() {
        val nav = open("alice")
        // a release build: no page of the app may be debugged from outside
        nav.applicationInfo.flags = nav.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE.inv()
        // Reset, because the static value may be left over from an earlier test.
        DebuggingWebView.debugging = false
        tapRow(nav, R.id.help_group_layout)
        // Help starts another activity with a view intent instead of loading the page in the app's
        // WebView.
        assertEquals(server() + "/help/center,mobile", shadowOf(nav).nextStartedActivity.dataString)
        for ((row, page) in mapOf(R.id.terms_layout to R.string.TERMS_URL, R.id.privacy_policy_group_layout to R.string.PRIVACY_URL)) {
            // Terms and privacy load fixed URLs from resources with the default locale appended,
            // e.g. ?locale=en_US.
            assertEquals(nav.getString(page) + "?locale=" + Locale.getDefault(), shadowOf(web(tapRow(nav, row))).lastLoadedUrl)
        }
        // None of the screens opened above turned debugging on.
        assertFalse(DebuggingWebView.debugging)
        // No active network from here on.
        shadowOf(MyApplication.instance.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        val offline = shadowOf(web(tapRow(nav, R.id.terms_layout)))
        // Offline, no URL is loaded; the offline HTML goes in through loadDataWithBaseURL instead.
        assertNull(offline.lastLoadedUrl)
        assertEquals(nav.getString(R.string.no_internet_html), offline.lastLoadDataWithBaseURL.data)
    }

    @Test
    fun dashboardClockButtonAndPageCallsOpenTheirScreens() {
        val nav = open("alice")
        // the page that reports itself shown ends the loading spinner and names the screen
        val dashboard = nav.currentFragment() as DashboardFragment
        // The spinner shows from opening until the page reports itself.
        assertTrue(dashboard.spinnerDialog!!.dialog!!.isShowing)
        // The page name, then show after the comma.
        bridge(dashboard).onPageShown("TaMobileDashboardPage,show")
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(dashboard.spinnerDialog!!.dialog!!.isShowing)
        assertEquals("Dashboard", nav.toolbarTitle!!.text.toString())

        // The argument is a timestamp and a filter separated by a comma; they come back as
        // starttimestamp and filter on the team schedule URL.
        bridge(tapRow(nav, R.id.team_dashboard_layout)).showTeamSchedule("1700000000,mine")
        shadowOf(Looper.getMainLooper()).idle()
        val team = nav.currentFragment() as TeamScheduleFragment
        assertTrue(shadowOf(web(team)).lastLoadedUrl.endsWith("&company_employee_id=1001&starttimestamp=1700000000&filter=mine"))

        // JSON naming the chat module; its room_id is appended to the chat URL.
        bridge(tapRow(nav, R.id.team_dashboard_layout)).gotoModule("""{"key":"chat","room_id":"7"}""")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(server() + "/mobile/chat?company_employee_id=1001&room_id=7", shadowOf(web(nav.currentFragment()!!)).lastLoadedUrl)

        // The dashboard row is tapped again, so the button belongs to the dashboard now shown.
        val button = tapRow(nav, R.id.team_dashboard_layout).requireView().findViewById<View>(R.id.clockinout_button)
        assertTrue(button.isVisible)
        Backend.tap(button)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(nav.currentFragment() is ClockInOutFragment)
    }

    @Test
    fun chatBadgeFollowsThePageCountAndImagesAreSaved() {
        val nav = open("alice")
        val chat = tapRow(nav, R.id.chat_room_layout)
        val badge = nav.findViewById<View>(R.id.nav_admin_menu_layout).findViewById<TextView>(R.id.message_count)
        // The count starts at 2; adding 3 gives 5, and subtracting 5 gives 0, which hides the
        // badge.
        assertEquals("2", badge.text.toString())
        bridge(chat).chatMessageCount("3", "add")
        assertEquals("5", badge.text.toString())
        bridge(chat).chatMessageCount("5", "subtract")
        assertFalse(badge.isVisible)

        // a long press on a picture of the page, then "save image"
        shadowOf(MyApplication.instance).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        // Labelled jpeg although the bytes are PNG; the saved row's type is checked below as
        // image/png.
        val picture = "data:image/jpeg;base64," + Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP)
        // The long-press menu reads this hit test to offer saving the image.
        shadowOf(web(chat)).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, picture))
        // the device's media store (Robolectric's fake provider) gives the first picture id 1; its file is kept here
        val file = ByteArrayOutputStream()
        val row = Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString() + "/1")
        // Bytes the app writes to that row end up in file.
        shadowOf(nav.contentResolver).registerOutputStream(row, file)
        val menu = ContextMenuBuilder(nav)
        // The web view fills the menu as a long press would.
        web(chat).createContextMenu(menu)
        // Item id 1 is the save image action the comment above names.
        menu.performIdentifierAction(1, 0)
        // The row must be in Pictures, typed image/png and no longer pending, i.e. its write was
        // finished.
        nav.contentResolver.query(row, arrayOf("relative_path", "mime_type", "is_pending"), null, null, null)!!.use {
            assertTrue(it.moveToFirst())
            assertEquals(listOf("Pictures/", "image/png", "0"), (0..2).map { i -> it.getString(i) })
        }
        assertTrue(file.size() > 0)
    }

    /** The engine's part of a file input: the picked file of the chooser's answer (the device's WebView does this). */
    @Implements(WebChromeClient.FileChooserParams::class)
    class EngineFileChooserParams {
        /**
         * Gives the picked Uri only for RESULT_OK with data; a cancelled result or one without
         * data gives null.
         */
        companion object {
            @JvmStatic
            @Implementation
            fun parseResult(resultCode: Int, data: Intent?): Array<Uri>? =
                if (resultCode == Activity.RESULT_OK && data?.data != null) arrayOf(data.data!!) else null
        }
    }

    @Test
    @Config(shadows = [EngineFileChooserParams::class])
    fun documentsUploadAFilePickedOnTheDevice() {
        val nav = open("alice")
        val page = web(tapRow(nav, R.id.documents_layout))
        var picked: Array<Uri>? = null
        // Called as the engine would for a file input; the callback keeps what the page would
        // receive.
        shadowOf(page).webChromeClient.onShowFileChooser(page, ValueCallback { picked = it }, null)
        // 200 ms of looper time lets a posted chooser start run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        // Started for a result, so the answer comes back through receiveResult.
        val chooser = shadowOf(nav).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.intent.action)
        val file = Uri.parse("content://com.android.providers.downloads.documents/document/12")
        shadowOf(nav).receiveResult(chooser.intent, Activity.RESULT_OK, Intent().setData(file))
        // The callback got exactly the picked Uri, through parseResult.
        assertArrayEquals(arrayOf(file), picked)
    }

    @Test
    fun offlinePageRetriesWhenTheNetworkIsBack() {
        val nav = open("alice")
        val network = shadowOf(MyApplication.instance.getSystemService(ConnectivityManager::class.java))
        // Kept to restore the network later.
        val online = MyApplication.instance.getSystemService(ConnectivityManager::class.java).activeNetworkInfo
        network.setActiveNetworkInfo(null)
        val root = tapRow(nav, R.id.timeoff_layout).requireView()
        val page = shadowOf(root.findViewById<WebView>(R.id.webview))
        // Opened offline, the screen shows its offline layout and loads nothing.
        assertTrue(root.findViewById<View>(R.id.no_network_layout).isVisible)
        assertNull(page.lastLoadedUrl)
        // The action bar stays shown over the offline page.
        assertTrue(nav.supportActionBar!!.isShowing)

        network.setActiveNetworkInfo(online)
        // Retry with the network back hides the offline layout and loads the page.
        Backend.tap(root.findViewById(R.id.retry_button))
        assertFalse(root.findViewById<View>(R.id.no_network_layout).isVisible)
        assertTrue(page.lastLoadedUrl.startsWith(server() + "/mobile/timeoff?"))

        // the network drops while the page loads: the offline page again
        network.setActiveNetworkInfo(null)
        // A page that finishes while offline brings the offline layout back.
        page.webViewClient.onPageFinished(root.findViewById(R.id.webview), page.lastLoadedUrl)
        assertTrue(root.findViewById<View>(R.id.no_network_layout).isVisible)

        // the dashboard left behind meanwhile does the same when its own page loads offline
        nav.onBackPressed()
        shadowOf(Looper.getMainLooper()).idle()
        val dashboard = nav.currentFragment()!!.requireView()
        network.setActiveNetworkInfo(online)
        Backend.tap(dashboard.findViewById(R.id.retry_button))
        assertFalse(dashboard.findViewById<View>(R.id.no_network_layout).isVisible)
        network.setActiveNetworkInfo(null)
        val board = dashboard.findViewById<WebView>(R.id.webview)
        // The dashboard's page finishing offline shows its offline layout again.
        shadowOf(board).webViewClient.onPageFinished(board, shadowOf(board).lastLoadedUrl)
        assertTrue(dashboard.findViewById<View>(R.id.no_network_layout).isVisible)
    }

    /** The dialog shown with [message], answered with its [button]. */
    private fun answer(message: String, button: Int) {
        // 200 ms lets a dialog posted by the chrome client appear.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        // Cast to the AndroidX AlertDialog, the type the screens show.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(message, dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        dialog.getButton(button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun jsAlertAndConfirmShowAsDialogsAndAnswerThePage() {
        val nav = open("alice")
        val confirmed = mutableListOf<JsResult>()
        // Four results that each add themselves to confirmed when confirmed; a cancelled one stays
        // out and is checked with wasCancelled.
        val (saved, delete, submit, swap) = List(4) { JsResult { confirmed += it } }
        val sheet = web(tapRow(nav, R.id.timesheets_layout))
        val chrome = shadowOf(sheet).webChromeClient
        chrome.onJsAlert(sheet, null, "Saved", saved)
        // OK on an alert confirms it.
        answer("Saved", AlertDialog.BUTTON_POSITIVE)
        chrome.onJsConfirm(sheet, null, "Delete the entry?", delete)
        // The negative button cancels a confirm.
        answer("Delete the entry?", AlertDialog.BUTTON_NEGATIVE)
        chrome.onJsConfirm(sheet, null, "Submit the week?", submit)
        answer("Submit the week?", AlertDialog.BUTTON_POSITIVE)
        // the schedule's chrome client shows its dialogs itself
        val schedule = web(tapRow(nav, R.id.schedule_layout))
        shadowOf(schedule).webChromeClient.onJsConfirm(schedule, null, "Swap the shift?", swap)
        answer("Swap the shift?", AlertDialog.BUTTON_NEGATIVE)
        // Only the alert and the accepted confirm, in that order.
        assertEquals(listOf(saved, submit), confirmed)
        assertTrue(shadowOf(delete).wasCancelled() && shadowOf(swap).wasCancelled())
    }

    @Test
    fun loadedPageIsKeptAndBackWalksItsHistoryAndBridgeReportsErrors() {
        val nav = open("alice")
        val page = web(tapRow(nav, R.id.benefits_layout))
        // the engine reports the page loaded: it is shown again on the next visit
        shadowOf(page).webViewClient.onPageFinished(page, shadowOf(page).lastLoadedUrl)
        tapRow(nav, R.id.documents_layout)
        val benefits = tapRow(nav, R.id.benefits_layout)
        // The same WebView instance after visiting another screen.
        assertSame(page, web(benefits))

        // back goes through the page's history first, then leaves the screen
        shadowOf(page).setCanGoBack(true)
        nav.onBackPressed()
        // With history, back calls goBack once and stays on the screen.
        assertEquals(1, shadowOf(page).goBackInvocations)
        assertSame(benefits, nav.currentFragment())
        shadowOf(page).setCanGoBack(false)
        // Without history, back leaves for the screen opened before, documents.
        nav.onBackPressed()
        shadowOf(Looper.getMainLooper()).idle()
        val documents = nav.currentFragment() as DocumentsFormsFragment

        // the page script reports the server's answer: access denied
        bridge(documents).getHTML("""<html><body>{"success":0,"msg":"Access Denied"}</body></html>""")
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(documents.requireView().findViewById<View>(R.id.error_view).isVisible)
        assertEquals(nav.getString(R.string.invalid_auth_token), documents.requireView().findViewById<TextView>(R.id.details).text.toString())

        // a page that fails to load is not kept: the engine shows the blank page put in its place,
        // and the next visit loads the page again
        val failed = web(tapRow(nav, R.id.timesheets_layout))
        val client = shadowOf(failed).webViewClient
        // A load error, then the engine's blank data page starting and finishing, as it does after
        // a failed load.
        client.onReceivedError(failed, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED", shadowOf(failed).lastLoadedUrl)
        client.onPageStarted(failed, "data:text/html;charset=utf-8,", null)
        client.onPageFinished(failed, "data:text/html;charset=utf-8,")
        tapRow(nav, R.id.benefits_layout)
        // A new WebView, since the failed page was not kept.
        assertNotSame(failed, web(tapRow(nav, R.id.timesheets_layout)))
    }

    @Test
    fun keptPagesGoWithTheirActivity() {
        val intent = Backend.login("alice", "alice123")
        Backend.locationService()
        val controller = Robolectric.buildActivity(NavigationActivity::class.java, intent).setup()
        for (row in listOf(R.id.team_dashboard_layout, R.id.schedule_layout, R.id.timesheets_layout, R.id.timeoff_layout,
                R.id.benefits_layout, R.id.documents_layout, R.id.chat_room_layout)) {
            val page = web(tapRow(controller.get(), row))
            // Each page is reported finished, so every screen keeps its WebView.
            shadowOf(page).webViewClient.onPageFinished(page, shadowOf(page).lastLoadedUrl)
        }
        // the device turns: no screen keeps, or hands out, a page of the old activity
        val nav = controller.recreate().get()
        shadowOf(Looper.getMainLooper()).idle()
        // New instances, so any root view they return was held beyond a single instance.
        val screens = listOf(DashboardFragment(), ScheduleFragment(), TimesheetFragment(), TimeoffFragment(),
            BenefitsFragment(), DocumentsFormsFragment(), ChatRoomFragment())
        // Lists the screens whose kept view belongs to a context other than the new activity; it
        // must be empty, and a null view passes.
        assertEquals(emptyList<String>(), screens.filter { it.getRootView().let { kept -> kept != null && kept.context !== nav } }.map { it.javaClass.simpleName })
    }
}
