/*
 * Robolectric tests that drive NavigationActivity's clock in/out screen through the punch detail
 * screens (job tree, custom fields, break list, file attachments, camera) and check what the stub
 * backend records. Each test starts the backend and builds the activity with punchScreen, which
 * also keeps the lifecycle controller. It then taps views through Backend.tap, polls with
 * Backend.waitUntil, and stops the backend in a finally block. The helpers find views by their
 * visible text (row, shown, input) and name the current screen by its fragment's class. They also
 * answer activities started for a result (takePhoto, attach) and read the top dialog's message
 * (alert).
 */
package com.norvinia.time_and_attendance

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.RecyclerView
import com.norvinia.time_and_attendance.activity.CameraActivity
import com.norvinia.time_and_attendance.activity.NavigationActivity
import com.norvinia.time_and_attendance.application.MyApplication
import com.norvinia.time_and_attendance.data.database.AppDataBase
import com.norvinia.time_and_attendance.data.employee.GhModelEmployee
import com.norvinia.time_and_attendance.events.EventBus
import com.norvinia.time_and_attendance.events.errors.EmployeeUpdatedEvent
import com.norvinia.time_and_attendance.fragment.ClockInOutFragment
import com.norvinia.time_and_attendance.fragment.clockout.ClockOutFragment
import com.norvinia.time_and_attendance.views.PunchActionView
import com.norvinia.time_attendance.views.tree.TreeItemView
import io.reactivex.subjects.PublishSubject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.io.RandomAccessFile
import java.time.Duration
import java.util.concurrent.atomic.AtomicReference

/** The punch's job, break, custom fields, group options and photo, opened from the clock in/out screen. */
@RunWith(RobolectricTestRunner::class)
class PunchDetailsTest {
    /**
     * Set only by punchScreen and used by the permission test to pause and resume the activity;
     * reading it in a test that never calls punchScreen throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var controller: ActivityController<NavigationActivity>

    /** Robolectric keeps the app's statics from test to test: each test starts as a fresh install, with its own database. */
    @Before
    fun freshDatabase() {
        Backend.freshDatabase()
    }

    /** Alice's clock-in card opens her custom fields; the job tree, a select, a text and a group option, then the camera's picture, all reach the backend with the punch. */
    @Test
    fun clockInCarriesJobCustomFieldsAndPhoto() {
        // The stub server is stopped in finally, so a failed assertion does not leave it serving
        // the next test.
        val backend = Backend.start()
        try {
            val nav = punchScreen()
            // The card's list button, not its action button, opens the custom-field list for the
            // clock-in card; row then waits until the "Job" row is shown.
            Backend.tap(nav.findViewById<PunchActionView>(R.id.default_option_1_work).findViewById(R.id.show_list_button))
            Backend.tap(row(nav, "Job"))
            Backend.waitUntil("the job tree") { shown(nav, "Office") }
            // Submitting "dock" filters the tree: the wait below passes only once "Dock 2" is
            // visible and "Office" and "Receiving" are hidden.
            nav.findViewById<SearchView>(R.id.search_jobs).setQuery("dock", true)
            Backend.waitUntil("the jobs found") { !shown(nav, "Office") && !shown(nav, "Receiving") && shown(nav, "Dock 2") }
            // a group closed and opened again keeps hidden what the filter hid and what a closed subgroup holds; its indicator follows
            Backend.tap(row(nav, "Shipping"))
            // row climbs to the nearest clickable ancestor, which for a tree row is the
            // TreeItemView whose indicator is checked below.
            val warehouse = row(nav, "Warehouse") as TreeItemView
            Backend.tap(warehouse)
            // The first tap closes "Warehouse" and its indicator becomes group_indicator; the
            // second tap reopens it with group_indicator_up.
            assertEquals(R.drawable.group_indicator, shadowOf(warehouse.groupIndicator.drawable).createdFromResId)
            Backend.tap(warehouse)
            assertEquals(R.drawable.group_indicator_up, shadowOf(warehouse.groupIndicator.drawable).createdFromResId)
            // After reopening, "Shipping" is visible again, "Receiving" stays hidden by the
            // filter, and "Dock 1" stays hidden because "Shipping" was closed before "Warehouse"
            // was.
            assertEquals(listOf(true, false, false), listOf("Shipping", "Receiving", "Dock 1").map { shown(nav, it) })
            // Reopens "Shipping" so that "Dock 1" is shown and row can find it; choosing that leaf
            // returns to the field list.
            Backend.tap(row(nav, "Shipping"))
            Backend.tap(row(nav, "Dock 1"))
            Backend.waitUntil("the custom fields again") { screen(nav) == "PunchCustomFieldsListFragment" }
            // Index 1 of the spinner is the value that arrives as "Truck 7" under field "31" in
            // the final check.
            input<Spinner>(nav, "Vehicle").setSelection(1)
            input<EditText>(nav, "Notes (Optional)").setText("Door 3")
            // Opening the group option and choosing "East" returns to the field list; the choice
            // arrives as "3311" under field "33".
            Backend.tap(row(nav, "Department"))
            Backend.tap(row(nav, "East"))
            Backend.waitUntil("the custom fields again") { screen(nav) == "PunchCustomFieldsListFragment" }
            // Back leaves the field list for the punch screen; the values chosen there must still
            // reach the punch sent by the action button.
            nav.onBackPressedDispatcher.onBackPressed()
            Backend.waitUntil("the punch screen") { screen(nav) == "ClockInOutFragment" }
            // Because this punch requires a photo, the action button starts CameraActivity for a
            // result instead of sending at once; takePhoto answers that request.
            Backend.tap(nav.findViewById<PunchActionView>(R.id.default_option_1_work).findViewById(R.id.action_button))
            takePhoto(nav)
            Backend.waitUntil("the punch at the backend") { backend.punches().isNotEmpty() }
            val punch = backend.punches()[0]
            assertEquals("clock_in", punch["punch_type"])
            assertEquals("1121", punch["job_id"])
            // custom_field arrives as a JSON string, so it is parsed into a map and compared
            // whole: spinner, text and group option in one check.
            assertEquals(mapOf("31" to "Truck 7", "32" to "Door 3", "33" to "3311"), com.google.gson.Gson().fromJson(punch["custom_field"], Map::class.java))
            // A length above 100 only shows that real picture data was sent, not an empty value.
            assertTrue(punch["image"]!!.length > 100)
        } finally {
            backend.stop()
        }
    }

    /** Bruno (clocked in) opens the break list from his break card; the break he taps goes with his break punch. */
    @Test
    fun breakPickerChoosesTheBreakPunchesBreak() {
        val backend = Backend.start()
        try {
            // mfaLogin returns the login intent for the second user; waiting on the second card,
            // the break card, confirms the screen is ready.
            val nav = punchScreen(Backend.mfaLogin(backend, "bruno", "bruno123"), R.id.default_option_2_work)
            Backend.tap(nav.findViewById<PunchActionView>(R.id.default_option_2_work).findViewById(R.id.show_list_button))
            // Choosing a break row goes straight back to the punch screen, which the next wait
            // confirms.
            Backend.tap(row(nav, "Coffee"))
            Backend.waitUntil("the punch screen") { screen(nav) == "ClockInOutFragment" }
            Backend.tap(nav.findViewById<PunchActionView>(R.id.default_option_2_work).findViewById(R.id.action_button))
            Backend.waitUntil("the break at the backend") { backend.punches().isNotEmpty() }
            assertEquals("break", backend.punches()[0]["punch_type"])
            // break_id must be the id of the row tapped, "Coffee".
            assertEquals("22", backend.punches()[0]["break_id"])
        } finally {
            backend.stop()
        }
    }

    /** The camera: a photo that cannot be saved (no usable picture folder) ends the camera screen as cancelled. */
    @Test
    fun photoThatCannotBeSavedCancelsTheCamera() {
        Backend.device()
        // With the camera permission already granted, CameraActivity goes straight to the capture
        // request instead of asking for permission.
        shadowOf(MyApplication.instance).grantPermissions(Manifest.permission.CAMERA)
        val pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
        // Removes any folder left by an earlier test, so that the plain file written next takes
        // the folder's path and creating the folder fails.
        pictures.deleteRecursively()
        pictures.parentFile!!.mkdirs()
        pictures.writeText("") // a file where the folder should be
        try {
            // Built directly rather than from a punch card; setup runs onCreate, which starts the
            // capture request read below.
            val camera = Robolectric.buildActivity(CameraActivity::class.java,
                Intent(MyApplication.instance, CameraActivity::class.java).putExtra("punchTag", true)).setup().get()
            val capture = shadowOf(camera).nextStartedActivityForResult
            shadowOf(camera).receiveResult(capture.intent, Activity.RESULT_OK,
                Intent().putExtra("data", Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888)))
            // isFinishing turns true once CameraActivity has set its result and called finish.
            Backend.waitUntil("the camera screen's result") { camera.isFinishing }
            assertEquals(Activity.RESULT_CANCELED, shadowOf(camera).resultCode)
        } finally {
            // Deletes the placeholder file so later tests can create the real pictures folder.
            pictures.delete()
        }
    }

    /** A required field left empty stops the clock-in at the card, before the camera. */
    @Test
    fun requiredCustomFieldStopsTheClockIn() {
        val backend = Backend.start()
        try {
            val nav = punchScreen()
            // Only the job is chosen here and the required field is left empty, so the action
            // button must refuse the punch.
            Backend.tap(nav.findViewById<PunchActionView>(R.id.default_option_1_work).findViewById(R.id.show_list_button))
            Backend.tap(row(nav, "Job"))
            Backend.tap(row(nav, "Office"))
            Backend.waitUntil("the custom fields again") { screen(nav) == "PunchCustomFieldsListFragment" }
            nav.onBackPressedDispatcher.onBackPressed()
            Backend.waitUntil("the punch screen") { screen(nav) == "ClockInOutFragment" }
            Backend.tap(nav.findViewById<PunchActionView>(R.id.default_option_1_work).findViewById(R.id.action_button))
            // alert idles the main looper first, so the refusal dialog is already showing when its
            // message is read.
            assertEquals(nav.getString(R.string.please_fill_in_custom_fields), alert())
            // generateSequence pops every started activity until it returns null; none may be
            // CameraActivity, so the refusal comes before the photo step.
            assertTrue(generateSequence { shadowOf(nav).nextStartedActivity }.none { it.component?.className == CameraActivity::class.java.name })
            assertTrue(backend.punches().isEmpty())
        } finally {
            backend.stop()
        }
    }

    /** Custom field files: bruno's clock-out card opens his file field; the picks keep the type, size and count limits and go with the punch as a multipart upload. */
    @Test
    fun attachmentsKeepTheirLimitsAndGoWithThePunch() {
        val backend = Backend.start()
        try {
            val nav = punchScreen(Backend.mfaLogin(backend, "bruno", "bruno123"), R.id.default_option_3_work)
            // Counted before the file screen opens, so the count taken after leaving shows whether
            // its listener unsubscribed.
            val listeners = busSubscribers()
            Backend.tap(nav.findViewById<PunchActionView>(R.id.default_option_3_work).findViewById(R.id.show_list_button))
            // add_container is the file row's add button; attach clicks it for each pick.
            Backend.waitUntil("the file field") { nav.findViewById<View>(R.id.add_container)?.isShown == true }
            // Each attach returns the alert shown or null. A ".exe" name is refused by type before
            // its size is checked.
            assertEquals(nav.getString(R.string.unsupported_file_type), attach(nav, "receipt.exe", 1))
            // 8001 KB is refused and 8000 KB is accepted, so the size limit lies between them; the
            // accepted name "scan.PDF" shows the type check ignores case.
            assertEquals(nav.getString(R.string.file_size_too_big), attach(nav, "scan.pdf", 8001))
            assertNull(attach(nav, "scan.PDF", 8000))
            // Four more accepted 20 KB images bring the count to five, so the sixth is refused and
            // the list keeps five rows.
            for (i in 2..5) assertNull(attach(nav, "receipt$i.jpg", 20))
            assertEquals(nav.getString(R.string.max_files_attached), attach(nav, "receipt6.jpg", 20))
            assertEquals(5, nav.findViewById<RecyclerView>(R.id.custom_fields_file_list).adapter!!.itemCount)
            nav.onBackPressedDispatcher.onBackPressed()
            Backend.waitUntil("the punch screen") { screen(nav) == "ClockInOutFragment" }
            assertEquals(listeners, busSubscribers()) // the file row left the event bus with its screen
            // Only requests made after this point are examined below, so requests from logging in
            // and opening screens are left out.
            val sent = backend.requests().size
            // Subscribing before the tap means the refresh event cannot be missed;
            // firstElement().test() records the first EmployeeUpdatedEvent.
            val refreshed = EventBus.asObservable().filter { it is EmployeeUpdatedEvent }.firstElement().test()
            Backend.tap(nav.findViewById<PunchActionView>(R.id.default_option_3_work).findViewById(R.id.action_button))
            Backend.waitUntil("the clock-out at the backend") { backend.punches().isNotEmpty() }
            val punch = backend.punches()[0]
            // A multipart upload is recorded with via "multipart"; comparing the pair checks type
            // and transport in one assertion.
            assertEquals("clock_out" to "multipart", punch["punch_type"] to punch["via"])
            // The files keep the order in which they were picked, with each refused pick left out.
            assertEquals(listOf("scan.PDF", "receipt2.jpg", "receipt3.jpg", "receipt4.jpg", "receipt5.jpg"),
                com.google.gson.JsonParser.parseString(punch["files"]).asJsonArray.map { it.asJsonObject["file_name"].asString })
            // the employee refresh follows the backend's answer to the punch, so it ends at clock_out
            Backend.waitUntil("the employee refresh") { refreshed.values().isNotEmpty() }
            val paths = backend.requests().drop(sent).map { it["path"] }
            // Requires the punch request to exist (index at least 0) and to come before the user
            // data request; a missing user data request gives an empty range and fails.
            assertTrue(paths.indexOf("/secure/time/employee/punch/") in 0 until paths.indexOf("/get/user/data/"))
            // 200 ms of main-looper time lets the punch screen swap in its clock-out child
            // fragment.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            assertTrue((nav.currentFragment() as ClockInOutFragment).childFragmentManager.findFragmentById(R.id.clockinout_view) is ClockOutFragment)
            assertEquals("clock_out", GhModelEmployee.last_punch_status)
            // The stored employee row must carry the same status as the in-memory model.
            val stored = Backend.io { AppDataBase.getDatabase(MyApplication.instance)!!.employeeDao().fetchEmployeeById(GhModelEmployee.company_employee_id!!) }
            assertEquals("clock_out", stored!!.last_punch_status)
        } finally {
            backend.stop()
        }
    }

    /** Custom fields read-only: the status card's arrow lists the last punch's fields with nothing to change. */
    @Test
    fun statusArrowShowsTheLastPunchReadOnly() {
        val backend = Backend.start()
        try {
            val nav = punchScreen(Backend.mfaLogin(backend, "bruno", "bruno123"), R.id.default_option_2_work)
            // storage read, which Android 13 and later never grant: asked once, not again on each return to the screen
            shadowOf(MyApplication.instance).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
            Backend.tap(nav.findViewById(R.id.punch_status_arrow))
            // The right arrow appears once the read-only list has rendered its rows.
            Backend.waitUntil("the custom fields") { screen(nav) == "PunchCustomFieldsListFragment" && nav.findViewById<View>(R.id.right_arrow) != null }
            val asked = shadowOf(nav).lastRequestedPermission
            assertTrue(asked.requestedPermissions.contains(Manifest.permission.READ_EXTERNAL_STORAGE))
            // Pausing and resuming reruns the screen's resume path; the same request object
            // afterwards means no second request was made.
            controller.pause().resume()
            assertSame(asked, shadowOf(nav).lastRequestedPermission)
            // A hidden arrow and a row tap that stays on the same screen show the list offers
            // nothing to change.
            assertEquals(View.GONE, nav.findViewById<View>(R.id.right_arrow).visibility)
            Backend.tap(row(nav, "Job"))
            assertEquals("PunchCustomFieldsListFragment", screen(nav))
        } finally {
            backend.stop()
        }
    }

    /** The file row's add button, "Choose file" in the source choice, and the picker's answer: a file of [kb] KB. Returns the alert shown, if any. */
    private fun attach(nav: NavigationActivity, name: String, kb: Long): String? {
        // setLength makes a file of kb times 1024 bytes without writing data, e.g. 8001 KB is
        // 8,193,024 bytes.
        val file = File(nav.cacheDir, name).apply { RandomAccessFile(this, "rw").use { it.setLength(kb * 1024) } }
        // Dismissing the previous alert keeps alert from returning an old message and frees the
        // add button for the next click.
        ShadowDialog.getLatestDialog()?.dismiss()
        nav.findViewById<View>(R.id.add_container).performClick()
        // 200 ms of main-looper time lets the source choice dialog appear before one of its items
        // is clicked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1)
        val pick = shadowOf(nav).nextStartedActivityForResult
        // The pick must be an ACTION_GET_CONTENT request; its answer carries the file's Uri as
        // data.
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        shadowOf(nav).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        // Null means the file was accepted and no alert is showing.
        return alert()
    }

    /** How many listen to the app's event bus. */
    private fun busSubscribers() = (PublishSubject::class.java.getDeclaredField("subscribers").apply { isAccessible = true }
        .get(EventBus.asObservable()) as AtomicReference<Array<*>>).get().size

    /** The message of the alert on screen, or null. */
    private fun alert(): String? {
        // Idling first lets a dialog posted by the last action show before it is read.
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = ShadowDialog.getLatestDialog()
        // Null when there is no dialog, it is no longer showing, or it has no message view.
        return if (dialog?.isShowing == true) dialog.findViewById<TextView>(android.R.id.message)?.text?.toString() else null
    }

    /** The punch card starts CameraActivity for a result; the device's camera app answers it with a thumbnail bitmap. */
    private fun takePhoto(nav: NavigationActivity) {
        // Pops the CameraActivity request started by the punch card; its intent carries the card's
        // extras into the camera screen.
        val started = shadowOf(nav).nextStartedActivityForResult
        val camera = Robolectric.buildActivity(CameraActivity::class.java, started.intent).setup().get()
        val capture = shadowOf(camera).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.action)
        // A 640 by 480 bitmap filled with one colour gives the encoded image real content.
        val picture = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFF3366CC.toInt()) }
        shadowOf(camera).receiveResult(capture.intent, Activity.RESULT_OK, Intent().putExtra("data", picture))
        Backend.waitUntil("the camera screen's result") { camera.isFinishing }
        // Hands CameraActivity's result code and intent back to the activity as the answer to its
        // original request, which lets the punch continue.
        shadowOf(nav).receiveResult(started.intent, shadowOf(camera).resultCode, shadowOf(camera).resultIntent)
    }

    /** NavigationActivity for a logged-in user (alice unless told), then the clock in/out screen from the drawer. */
    private fun punchScreen(intent: Intent? = null, card: Int = R.id.default_option_1_work): NavigationActivity {
        Backend.locationService()
        // Granting location, storage read and camera up front keeps permission prompts from
        // stopping the flows.
        shadowOf(MyApplication.instance).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA)
        // Uses the default login unless given another intent; the controller is kept so a test can
        // drive the activity's lifecycle.
        controller = Robolectric.buildActivity(NavigationActivity::class.java, intent ?: Backend.login("alice", "alice123")).setup()
        val nav = controller.get()
        nav.navigateTo(R.id.clockinout)
        // card is the card the test will use, so the wait ends once that card is visible.
        Backend.waitUntil("the punch screen") { nav.findViewById<View>(card)?.isShown == true }
        return nav
    }

    /**
     * The fragment's simple class name is compared with strings; it is null while no fragment is
     * current.
     */
    private fun screen(nav: NavigationActivity) = nav.currentFragment()?.javaClass?.simpleName

    /** The input beside the custom field named [label]. */
    private fun <T : View> input(nav: NavigationActivity, label: String): T {
        // findViewsWithText matches case-insensitively on contained text; the first match's parent
        // holds the input, and no match throws.
        val found = ArrayList<View>().also { nav.currentFragment()!!.requireView().findViewsWithText(it, label, View.FIND_VIEWS_WITH_TEXT) }
        return (found[0].parent as View).findViewById(R.id.custom_field_list_row_input)
    }

    /**
     * Only visible views count, so rows inside a closed group or hidden by the filter read as not
     * shown.
     */
    private fun shown(nav: NavigationActivity, text: String) =
        ArrayList<View>().also { nav.currentFragment()?.view?.findViewsWithText(it, text, View.FIND_VIEWS_WITH_TEXT) }.any { it.isShown }

    /** The clickable row of the shown screen whose text is [text]. */
    private fun row(nav: NavigationActivity, text: String): View {
        // found is never cleared between polls, so it may collect repeats; only a shown view is
        // chosen.
        val found = ArrayList<View>()
        Backend.waitUntil("a row $text") {
            nav.currentFragment()?.view?.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT)
            found.any { it.isShown }
        }
        var view = found.first { it.isShown }
        // Climbs from the text view to the nearest ancestor with a click listener, e.g. a tree
        // row's TreeItemView.
        while (!view.hasOnClickListeners()) view = view.parent as View
        return view
    }
}
