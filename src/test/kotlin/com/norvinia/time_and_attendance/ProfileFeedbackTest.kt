/*
 * Robolectric tests of the profile photo, feedback and no-network screens opened from
 * NavigationActivity's drawer. Each test starts its own StubBackend and stops it in finally. open
 * builds the activity and records its controller, so closeScreens can destroy it afterwards.
 * current finds the shown fragment through the content_host fragment's child manager, and most
 * steps wait with Backend.waitUntil for the screen or backend state that the asynchronous work
 * leads to. Helpers create picked images of a given size, run the choose-and-confirm and delete
 * flows, and lock an account by posting wrong passwords straight to the backend.
 */
package com.norvinia.time_and_attendance

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.norvinia.time_and_attendance.activity.CameraActivity
import com.norvinia.time_and_attendance.activity.NavigationActivity
import com.norvinia.time_and_attendance.application.MyApplication
import com.norvinia.time_and_attendance.data.punch.PunchManager
import com.norvinia.time_and_attendance.fragment.ClockInOutFragment
import com.norvinia.time_and_attendance.fragment.FeedbackFragment
import com.norvinia.time_and_attendance.fragment.NoNetworkFragment
import com.norvinia.time_and_attendance.fragment.PhotoConfirmationFragment
import com.norvinia.time_and_attendance.fragment.ProfilePhotoFragment
import com.norvinia.time_and_attendance.fragment.ScreenshotFragment
import com.norvinia.time_and_attendance.fragment.SystemInfoFragment
import com.norvinia.time_and_attendance.fragment.ViewUrlFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkInfo
import java.io.File

/** The profile photo, its confirmation, feedback and the no-network screen, from the drawer. */
@RunWith(RobolectricTestRunner::class)
class ProfileFeedbackTest {

    /**
     * The controllers built by open; each test opens one, and
     * feedbackWithScreenshotAndSystemInfoIsSent drives the last one through pause and resume.
     */
    private val screens = mutableListOf<ActivityController<NavigationActivity>>()

    private fun open(intent: Intent): NavigationActivity {
        Backend.locationService()
        // The controller is recorded before setup runs, so it is destroyed even if setup throws;
        // closeScreens wraps each destroy in runCatching so one failure does not stop the rest.
        return Robolectric.buildActivity(NavigationActivity::class.java, intent).also { screens.add(it) }.setup().get()
    }

    /** Screens left open would keep reacting to the (process-wide) event bus in later tests. */
    @After
    fun closeScreens() = screens.forEach { runCatching { it.destroy() } }

    /**
     * Returns the primary navigation fragment of the nav host's child manager, or null; the !!
     * fails the test if content_host has no fragment at all.
     */
    private fun current(nav: NavigationActivity) =
        nav.supportFragmentManager.findFragmentById(R.id.content_host)!!.childFragmentManager.primaryNavigationFragment

    /** Lets the app's delayed reactions to events (100 to 500 ms) run. */
    private fun settle() = shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(600))

    /**
     * Null when there is no dialog, when the latest dialog is dismissed, or when it has no message
     * view, so waiting for a non-null alertText means waiting for a message dialog that is
     * showing.
     */
    private fun alertText(): String? {
        val dialog: Dialog = ShadowDialog.getLatestDialog() ?: return null
        return if (dialog.isShowing) dialog.findViewById<TextView>(android.R.id.message)?.text?.toString() else null
    }

    /** A picture file of [kb] kilobytes, as a gallery hands it back. */
    private fun picked(kb: Int): Intent {
        // The file name carries the size, so sizes never share a file; each byte is the index mod
        // 251, and the length is kb times 1024 bytes, so picked(1600) writes 1,638,400 bytes.
        val file = File(MyApplication.instance.cacheDir, "picked$kb.jpg")
        file.writeBytes(ByteArray(kb * 1024) { (it % 251).toByte() })
        return Intent().setData(Uri.fromFile(file))
    }

    private fun openProfilePhoto(nav: NavigationActivity) {
        // Tapping the header image opens the profile photo screen; navigation is asynchronous, so
        // the test waits for it.
        Backend.tap(nav.findViewById<View>(R.id.profile_image_layout))
        Backend.waitUntil("the profile photo screen") { current(nav) is ProfilePhotoFragment }
    }

    /** Chooses a small picture on the profile photo screen and taps done on its confirmation. */
    private fun sendChosenPhoto(nav: NavigationActivity) {
        Backend.tap(nav.findViewById<View>(R.id.choose_photo_layout))
        // The intent that the choose row started for a result is answered with a 20 KB picture;
        // done is tapped only once the confirmation screen is shown.
        shadowOf(nav).receiveResult(shadowOf(nav).nextStartedActivityForResult.intent, Activity.RESULT_OK, picked(20))
        Backend.waitUntil("the confirmation") { current(nav) is PhotoConfirmationFragment }
        Backend.tap(nav.findViewById<View>(R.id.btn_done))
    }

    private fun confirmDelete(nav: NavigationActivity) {
        // Delete asks first, and the positive button of that AlertDialog confirms it.
        Backend.tap(nav.findViewById<View>(R.id.delete_photo_layout))
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    }

    /** Whether the progress message (the spinner dialog, shown last) is up. */
    private fun spinnerShown() = ShadowDialog.getLatestDialog()?.isShowing == true

    /** Three wrong passwords, as from another phone: the backend locks the account and refuses its session from then on. */
    private fun lockAccount(backend: stubbackend.StubBackend, username: String) = repeat(3) {
        // One POST with a form body and a wrong password; reading the response completes each of
        // the three attempts before the next one starts.
        val c = java.net.URL(backend.url() + "secure/auth/mobile/").openConnection() as java.net.HttpURLConnection
        c.requestMethod = "POST"; c.doOutput = true
        c.outputStream.use { it.write("username=$username&password=wrong".toByteArray()) }
        c.inputStream.use { it.readBytes() }
    }

    /** Profile photo taken: the camera app's picture is confirmed, uploaded, shown in the header; delete removes it at the backend. */
    @Test
    fun takenPhotoBecomesTheProfileImageAndDeleteRemovesIt() {
        // The backend is started inside the test, not in a setup method, and the finally block
        // stops it even when an assertion fails.
        val backend = Backend.start()
        try {
            val nav = open(Backend.login("alice", "alice123"))
            openProfilePhoto(nav)
            Backend.tap(nav.findViewById<View>(R.id.take_photo_layout))
            // The header flow has two steps: the screen starts CameraActivity for a result, and
            // CameraActivity starts the camera app with ACTION_IMAGE_CAPTURE.
            val cameraScreen = shadowOf(nav).nextStartedActivityForResult
            val camera = Robolectric.buildActivity(CameraActivity::class.java, cameraScreen.intent).setup().get()
            val cameraApp = shadowOf(camera).nextStartedActivityForResult
            assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, cameraApp.intent.action)
            shadowOf(camera).receiveResult(cameraApp.intent, Activity.RESULT_OK,
                Intent().putExtra("data", Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888)))
            // CameraActivity's own result code and intent, produced from the 160 by 120 bitmap,
            // are handed back as the answer to the navigation screen's request.
            shadowOf(nav).receiveResult(cameraScreen.intent, shadowOf(camera).resultCode, shadowOf(camera).resultIntent)
            Backend.waitUntil("the confirmation") { current(nav) is PhotoConfirmationFragment }
            Backend.tap(nav.findViewById<View>(R.id.btn_done))
            // The upload is done when the backend holds an image under "1001" and the screen is
            // back on profile photo; with an image set, the header initials are empty.
            Backend.waitUntil("the upload") { backend.profileImage("1001") != null && current(nav) is ProfilePhotoFragment }
            assertEquals("", nav.findViewById<TextView>(R.id.profile_initials).text.toString())
            assertNotNull(com.norvinia.time_and_attendance.data.employee.GhModelEmployee.getProfileImage())
            assertEquals(View.VISIBLE, nav.findViewById<View>(R.id.delete_photo_layout).visibility)

            confirmDelete(nav)
            // The delete is done when the backend image is gone and the delete row is hidden;
            // settle then lets the delayed header update run, and the initials return to "A M".
            Backend.waitUntil("the delete") { backend.profileImage("1001") == null && nav.findViewById<View>(R.id.delete_photo_layout).visibility == View.GONE }
            settle()
            assertEquals("A M", nav.findViewById<TextView>(R.id.profile_text).text.toString())
            assertEquals("A M", nav.findViewById<TextView>(R.id.profile_initials).text.toString())
        } finally {
            backend.stop()
        }
    }

    /** Profile photo delete left before the answer: the photo still goes from the header. Delete or upload refused by the backend: the progress message goes. */
    @Test
    fun photoDeleteAfterLeavingAndRefusedRequests() {
        val backend = Backend.start()
        try {
            val nav = open(Backend.login("alice", "alice123"))
            openProfilePhoto(nav)
            sendChosenPhoto(nav)
            Backend.waitUntil("the upload") { backend.profileImage("1001") != null && current(nav) is ProfilePhotoFragment }
            confirmDelete(nav)
            // Back is pressed before the delete's answer arrives; the wait needs both the backend
            // deletion and another screen, and the header must still drop the photo.
            nav.onBackPressedDispatcher.onBackPressed()
            Backend.waitUntil("the delete") { backend.profileImage("1001") == null && current(nav) !is ProfilePhotoFragment }
            settle()
            assertEquals("A M", nav.findViewById<TextView>(R.id.profile_initials).text.toString())

            openProfilePhoto(nav)
            sendChosenPhoto(nav)
            Backend.waitUntil("the upload") { backend.profileImage("1001") != null && current(nav) is ProfilePhotoFragment }
            // Locking the account after the second upload makes the backend refuse the delete and
            // the upload that follow.
            lockAccount(backend, "alice")
            confirmDelete(nav)
            // The save-profile-image requests so far are upload, delete, upload and this refused
            // delete, which makes 4; the refused upload makes 5; the spinner must be gone after
            // each refusal.
            Backend.waitUntil("the refused delete") { backend.requests().count { it["path"]!!.contains("save-profile-image") } == 4 && !spinnerShown() }
            assertTrue(backend.profileImage("1001") != null)
            sendChosenPhoto(nav)
            Backend.waitUntil("the refused upload") { backend.requests().count { it["path"]!!.contains("save-profile-image") } == 5 && !spinnerShown() }
            // After the refused upload, the confirmation screen stays.
            assertTrue(current(nav) is PhotoConfirmationFragment)
        } finally {
            backend.stop()
        }
    }

    /** The upload's limit: a chosen picture over 1500 KB is refused with the message and not uploaded. */
    @Test
    fun chosenPhotoOverTheLimitIsRefused() {
        val backend = Backend.start()
        try {
            val nav = open(Backend.login("alice", "alice123"))
            openProfilePhoto(nav)
            Backend.tap(nav.findViewById<View>(R.id.choose_photo_layout))
            val pick = shadowOf(nav).nextStartedActivityForResult
            assertEquals(Intent.ACTION_PICK, pick.intent.action)
            // 1600 KB is over the 1500 KB limit, so done shows the too-big message and no
            // save-profile-image request is ever made.
            shadowOf(nav).receiveResult(pick.intent, Activity.RESULT_OK, picked(1600))
            Backend.waitUntil("the confirmation") { current(nav) is PhotoConfirmationFragment }
            Backend.tap(nav.findViewById<View>(R.id.btn_done))
            Backend.waitUntil("the refusal") { alertText() != null }
            assertEquals(nav.getString(R.string.profile_image_too_big), alertText())
            assertTrue(backend.requests().none { it["path"]!!.contains("save-profile-image") })
            // a photo screen left is let go: no event subscription keeps it
            nav.onBackPressedDispatcher.onBackPressed()
            Backend.waitUntil("the photo screen") { current(nav) is ProfilePhotoFragment }
            // Only a weak reference is held; after back leaves the photo screen, the wait calls
            // System.gc and ends only once that screen has been collected, so nothing may keep it
            // reachable.
            val photoScreen = java.lang.ref.WeakReference(current(nav))
            nav.onBackPressedDispatcher.onBackPressed()
            settle()
            Backend.waitUntil("the photo screen let go") { System.gc(); photoScreen.get() == null }
        } finally {
            backend.stop()
        }
    }

    private fun openFeedback(backend: stubbackend.StubBackend): NavigationActivity {
        // Bruno logs in through mfaLogin with the backend, and his feedback row is in the employee
        // menu.
        val nav = open(Backend.mfaLogin(backend, "bruno", "bruno123"))
        Backend.tap(nav.findViewById<View>(R.id.nav_employee_menu_layout).findViewById(R.id.feedback_group_layout))
        Backend.waitUntil("the feedback screen") { current(nav) is FeedbackFragment }
        return nav
    }

    /** Feedback: message, screenshot and system info go to /mobile/send/email; the system info, screenshot and link screens open from the form. */
    @Test
    fun feedbackWithScreenshotAndSystemInfoIsSent() {
        val backend = Backend.start()
        try {
            val nav = openFeedback(backend)
            val feedback = current(nav) as FeedbackFragment
            Backend.tap(nav.findViewById<View>(R.id.view_system_info_text))
            Backend.waitUntil("system info") { feedback.childFragmentManager.fragments.any { it is SystemInfoFragment } }
            // The system info shows the device model, bruno's id "1002" and a last punch
            // containing clock_in.
            assertEquals(android.os.Build.MODEL, nav.findViewById<TextView>(R.id.model_text).text.toString())
            assertEquals("1002", nav.findViewById<TextView>(R.id.employee_id_text).text.toString())
            assertTrue(nav.findViewById<TextView>(R.id.last_punch_text).text.contains("clock_in"))
            // its location request, refused: not asked again each time the screen comes back
            val asked = shadowOf(nav).lastRequestedPermission
            assertEquals(listOf(Manifest.permission.ACCESS_COARSE_LOCATION), asked.requestedPermissions.toList())
            screens.last().pause().resume()
            assertSame(asked, shadowOf(nav).lastRequestedPermission)
            Backend.tap(nav.findViewById<View>(R.id.back_to_login))

            // The message is typed and a 20 KB screenshot is attached; once its preview screen
            // appears, the test goes back to the form and sends with right_button.
            nav.findViewById<EditText>(R.id.feedback_text).setText("The clock is slow")
            Backend.tap(nav.findViewById<View>(R.id.attach_screenshot_layout))
            val pick = shadowOf(nav).nextStartedActivityForResult
            shadowOf(nav).receiveResult(pick.intent, Activity.RESULT_OK, picked(20))
            Backend.waitUntil("the screenshot") { feedback.childFragmentManager.fragments.any { it is ScreenshotFragment } }
            Backend.tap(nav.findViewById<View>(R.id.back_to_feedback))
            Backend.tap(nav.findViewById<View>(R.id.right_button))
            Backend.waitUntil("the email") { backend.emails().isNotEmpty() }
            // The mail body starts with "Feedback. " followed by the typed text, and it includes
            // the unsynced punches and the screenshot label.
            val msg = backend.emails()[0]["msg"]!!
            assertTrue(msg.startsWith("Feedback. The clock is slow"))
            assertTrue(msg.contains("Unsynced Punches") && msg.contains(nav.getString(R.string.screenshot)))
            Backend.waitUntil("the thanks") { alertText() == nav.getString(R.string.thanks_for_your_feedback) }

            // The first clickable span in the privacy and terms text opens the link screen, whose
            // URL carries a locale query.
            val links = nav.findViewById<TextView>(R.id.privacy_terms_info_text)
            (links.text as Spanned).getSpans(0, links.length(), ClickableSpan::class.java)[0].onClick(links)
            Backend.waitUntil("the link screen") { feedback.childFragmentManager.fragments.any { it is ViewUrlFragment } }
            assertTrue((feedback.childFragmentManager.fragments.last() as ViewUrlFragment).url.contains("?locale="))
        } finally {
            backend.stop()
        }
    }

    /** Feedback's refusals: offline nothing is sent; a screenshot over 2500 KB blocks the send; an empty message goes out as the form's label alone. */
    @Test
    fun feedbackRefusalsAndEmptyMessage() {
        val backend = Backend.start()
        try {
            val nav = openFeedback(backend)
            val cm = MyApplication.instance.getSystemService(ConnectivityManager::class.java)
            val online = cm.activeNetworkInfo
            // With no active network, send shows the no-internet message; the saved network info
            // is put back right after.
            shadowOf(cm).setActiveNetworkInfo(null)
            Backend.tap(nav.findViewById<View>(R.id.right_button))
            assertEquals(nav.getString(R.string.no_internet_connection), alertText())
            shadowOf(cm).setActiveNetworkInfo(online)

            Backend.tap(nav.findViewById<View>(R.id.attach_screenshot_layout))
            // A 2600 KB screenshot is over the 2500 KB limit; settle lets the attachment be
            // handled before the test returns to the form.
            shadowOf(nav).receiveResult(shadowOf(nav).nextStartedActivityForResult.intent, Activity.RESULT_OK, picked(2600))
            settle()
            Backend.tap(nav.findViewById<View>(R.id.back_to_feedback))
            Backend.tap(nav.findViewById<View>(R.id.right_button))
            assertEquals(nav.getString(R.string.image_size_too_big), alertText())
            assertTrue(backend.emails().isEmpty())

            // The attachment is deleted after its confirmation and the system info switch is
            // clicked, which toggles it, so the mail goes out as "Feedback. " alone.
            Backend.tap(nav.findViewById<View>(R.id.delete_attachment_btn))
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            nav.findViewById<View>(R.id.include_system_info_switch).performClick()
            Backend.tap(nav.findViewById<View>(R.id.right_button))
            // Leaving for the terms screen before the answer arrives still lets the mail go out
            // and the thanks message appear, and the form stops observing the punch lists.
            nav.navigateTo(R.id.termsFragment) // the user leaves the form before the answer
            Backend.waitUntil("the email") { backend.emails().isNotEmpty() }
            assertEquals("Feedback. ", backend.emails()[0]["msg"])
            Backend.waitUntil("the thanks") { alertText() == nav.getString(R.string.thanks_for_your_feedback) }
            // the form left behind no longer copies the punch lists
            assertFalse(PunchManager.getLast50PunchesLiveData().hasActiveObservers())
        } finally {
            backend.stop()
        }
    }

    /**
     * Replaces the active network with a Wi-Fi NetworkInfo, connected or disconnected, and sends
     * CONNECTIVITY_ACTION so the app's receivers react to the change.
     */
    private fun network(connected: Boolean) {
        val cm = MyApplication.instance.getSystemService(ConnectivityManager::class.java)
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
            if (connected) NetworkInfo.DetailedState.CONNECTED else NetworkInfo.DetailedState.DISCONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, connected, connected))
        MyApplication.instance.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
    }

    /** Going offline shows the no-network screen; retry once online re-opens the screen named in the toolbar. */
    @Test
    fun noNetworkScreenRetryReopensTheScreen() {
        val backend = Backend.start()
        try {
            val nav = open(Backend.login("alice", "alice123"))
            // Alice's clock in/out row is in the admin menu; it is the screen the toolbar names
            // when the no-network screen retries.
            Backend.tap(nav.findViewById<View>(R.id.nav_admin_menu_layout).findViewById(R.id.clock_inout_layout))
            Backend.waitUntil("clock in/out") { current(nav) is ClockInOutFragment }
            network(false)
            settle()
            Backend.waitUntil("the no-network screen") { current(nav) is NoNetworkFragment }
            // Retry while still offline keeps the no-network screen; once the network is back,
            // retry reopens clock in/out.
            Backend.tap(nav.findViewById<View>(R.id.retry_button))
            assertTrue(current(nav) is NoNetworkFragment)
            network(true)
            Backend.tap(nav.findViewById<View>(R.id.retry_button))
            Backend.waitUntil("clock in/out again") { current(nav) is ClockInOutFragment }
        } finally {
            backend.stop()
        }
    }
}
