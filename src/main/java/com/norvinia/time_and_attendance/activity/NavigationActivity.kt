/*
 * Hosts the signed-in screen: a navigation host inside a drawer whose custom menu rows are shown,
 * hidden and highlighted according to UserSession permission flags. onCreate picks the first
 * allowed destination, wires every menu row to navigateTo, subscribes to the application event bus
 * and to LocationViewModel LiveData, and routes notification extras to a destination. Bus events
 * reach ActivityEventObserver, which replays each one on the main looper after 100 ms and
 * refreshes the current fragment, shows dialogs, updates the unread badge or logs out. Camera and
 * file-picker results return through onActivityResult to the current fragment, either through
 * PickerCallbacks or through IntentResultCallback with pendingTag naming the requester. onStart
 * and onResume bind the location service, start a five-minute sync timer and register receivers,
 * and onStop, onPause, onDestroy and logout release them.
 */
package com.norvinia.time_and_attendance.activity

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Looper
import android.provider.MediaStore
import android.text.TextUtils
import android.util.Patterns
import android.view.Gravity
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.webkit.URLUtil
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.navigation.NavOptions
import androidx.navigation.findNavController
import androidx.navigation.fragment.NavHostFragment
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.navigateUp
import androidx.navigation.ui.setupActionBarWithNavController
import androidx.navigation.ui.setupWithNavController
import com.norvinia.time_and_attendance.R
import com.norvinia.time_and_attendance.application.MyApplication
import com.norvinia.time_and_attendance.bus.event.ClockedOutEvent
import com.norvinia.time_and_attendance.callbacks.IntentResultCallback
import com.norvinia.time_and_attendance.callbacks.NameCallback
import com.norvinia.time_and_attendance.callbacks.CodeCallback
import com.norvinia.time_and_attendance.callbacks.StringBooleanCallback
import com.norvinia.time_and_attendance.callbacks.TextChangeCallback
import com.norvinia.time_and_attendance.callbacks.PickerCallbacks
import com.norvinia.time_and_attendance.callbacks.ResetCallback
import com.norvinia.time_and_attendance.data.employee.CustomFieldValue
import com.norvinia.time_and_attendance.data.employee.GhModelEmployee
import com.norvinia.time_and_attendance.data.punch.PunchManager
import com.norvinia.time_and_attendance.data.session.UserSession
import com.norvinia.time_and_attendance.fragment.BenefitsFragment
import com.norvinia.time_and_attendance.fragment.ChatRoomFragment
import com.norvinia.time_and_attendance.fragment.ClockInOutFragment
import com.norvinia.time_and_attendance.fragment.CrisisManagementFragment
import com.norvinia.time_and_attendance.fragment.DashboardFragment
import com.norvinia.time_and_attendance.fragment.DocumentsFormsFragment
import com.norvinia.time_and_attendance.fragment.FeedbackFragment
import com.norvinia.time_and_attendance.fragment.HelpFragment
import com.norvinia.time_and_attendance.fragment.LocationInfoFragment
import com.norvinia.time_and_attendance.fragment.PrivacyFragment
import com.norvinia.time_and_attendance.fragment.PunchInfoFragment
import com.norvinia.time_and_attendance.fragment.ScheduleFragment
import com.norvinia.time_and_attendance.fragment.SelectCompanyFragment
import com.norvinia.time_and_attendance.fragment.TeamScheduleFragment
import com.norvinia.time_and_attendance.fragment.TeamTimeoffFragment
import com.norvinia.time_and_attendance.fragment.TeamTimesheetFragment
import com.norvinia.time_and_attendance.fragment.TermsFragment
import com.norvinia.time_and_attendance.fragment.TimeoffFragment
import com.norvinia.time_and_attendance.fragment.TimesheetFragment
import com.norvinia.time_and_attendance.fragment.WebContentFragment
import com.norvinia.time_and_attendance.fragment.clockout.PunchFragment
import com.norvinia.time_and_attendance.network.SyncScheduler
import com.norvinia.time_and_attendance.util.AppUtils
import com.norvinia.time_attendance.location.GhLocationUpdatesService
import com.norvinia.time_attendance.location.LocationBroadcastReceiver
import com.norvinia.time_attendance.util.setOnSafeClickListener
import com.norvinia.time_attendance.viewmodels.LocationViewModel
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.material.navigation.NavigationView
import com.google.firebase.iid.FirebaseInstanceId
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import de.hdodenhof.circleimageview.CircleImageView
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import android.app.Dialog
import android.content.SharedPreferences
import android.location.Location
import android.os.Handler
import android.view.LayoutInflater
import androidx.core.view.isVisible
import androidx.drawerlayout.widget.DrawerLayout
import androidx.navigation.Navigation
import com.norvinia.time_and_attendance.events.errors.ChatRoomMessageEvent
import com.norvinia.time_and_attendance.events.errors.EmployeeUpdatedEvent
import com.norvinia.time_and_attendance.events.errors.ErrorBase
import com.norvinia.time_and_attendance.events.errors.ErrorMessageEvent
import com.norvinia.time_and_attendance.events.errors.FileChooserError
import com.norvinia.time_and_attendance.events.errors.LogoutTimeoutError
import com.norvinia.time_and_attendance.events.errors.NetworkConnectedEvent
import com.norvinia.time_and_attendance.events.errors.ProfileImageUpdatedEvent
import com.norvinia.time_and_attendance.events.errors.PunchSavedEvent
import com.norvinia.time_and_attendance.events.errors.ShiftStartPassedError
import com.norvinia.time_and_attendance.events.errors.ShowSourceError
import com.norvinia.time_and_attendance.events.errors.InfoMessageEvent
import com.norvinia.time_and_attendance.events.errors.InvalidAuthTokenEvent
import com.norvinia.time_and_attendance.events.errors.JsAlertError
import com.norvinia.time_and_attendance.events.errors.JsConfirmError
import com.norvinia.time_and_attendance.events.errors.LocationUpdateEvent
import com.norvinia.time_and_attendance.events.errors.LogoutEvent
import com.norvinia.time_and_attendance.events.errors.MessageError
import com.norvinia.time_and_attendance.events.errors.NotificationActionEvent
import com.norvinia.time_and_attendance.events.errors.NotificationCountEvent
import com.norvinia.time_and_attendance.events.errors.OnlineEvent
import com.norvinia.time_and_attendance.events.errors.ProfileImageChangedEvent
import com.norvinia.time_and_attendance.events.errors.PunchListReloadEvent
import com.norvinia.time_and_attendance.events.errors.PunchListUpdateEvent
import com.norvinia.time_and_attendance.events.errors.PunchNotificationEvent
import com.norvinia.time_and_attendance.events.errors.PunchStatusUpdateEvent
import com.norvinia.time_and_attendance.events.errors.RefreshContentEvent
import com.norvinia.time_and_attendance.events.errors.RefreshHeaderEvent
import com.norvinia.time_and_attendance.events.errors.ReloadContentEvent
import com.norvinia.time_and_attendance.events.errors.StopTimerEvent
import com.norvinia.time_and_attendance.events.errors.SyncStateEvent
import com.norvinia.time_and_attendance.events.errors.UnreadMessagesEvent
import com.norvinia.time_and_attendance.fragment.clockout.ClockOutFragment
import com.norvinia.time_and_attendance.network.ApiClient
import com.norvinia.time_and_attendance.network.ServerApi
import com.norvinia.time_and_attendance.punchlocation.PunchLocationManager
import com.norvinia.time_and_attendance.views.DialogHolder
import com.norvinia.time_attendance.timer.PunchTimerManager
import com.google.android.gms.tasks.Task
import com.google.firebase.iid.InstanceIdResult
import io.reactivex.functions.Consumer
import org.joda.time.DateTime
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.util.Timer
import java.util.TimerTask

/**
 * The callback overrides further down (onPageShown, showTeamSchedule, chatMessageCount,
 * gotoModule, showDrawerMenu) receive comma-separated or JSON strings, and most of them put their
 * view work inside runOnUiThread so they can be called from any thread. Drawer navigation does not
 * use the standard NavigationView item path. It goes through the click listeners that onCreate
 * sets on the custom menu rows.
 */
class NavigationActivity : BaseActivity(), ResetCallback, NameCallback, CodeCallback, StringBooleanCallback, TextChangeCallback,
    NavigationView.OnNavigationItemSelectedListener {
    /**
     * onCreate sets this only after it has found the nav host fragment. onSupportNavigateUp reads
     * it, and reading it before it is set throws UninitializedPropertyAccessException.
     */
    private lateinit var appBarConfiguration: AppBarConfiguration
    /**
     * onActivityResult and onRequestPermissionsResult dispatch on these codes, so they must stay
     * distinct. pickFileRequestCode is the code pickFile uses.
     */
    private val pickFileRequestCode = 102
    /**
     * showPhotoOptions starts the camera with this code. onActivityResult then turns the camera's
     * thumbnail into a JPEG file for the current fragment.
     */
    val imageCaptureRequestCode = 103
    /**
     * Toolbar titles are written here, not to the action bar title, because onCreate turns the
     * action bar's own title display off. It stays null until onCreate has looked it up.
     */
    var toolbarTitle: TextView? = null
    /**
     * This holds the event-bus subscription opened in onCreate, and onDestroy disposes it. Once it
     * is disposed, ActivityEventObserver receives no further events.
     */
    private var disposable: Disposable? = null
    /**
     * Scoped to this activity through ViewModelProviders, so it outlives configuration changes.
     * Several call sites test it for null only as a gate, then call static methods on the
     * LocationViewModel type itself.
     */
    var viewModel: LocationViewModel? = null
    /**
     * onCreate fills this once, mapping each web-content destination to its title string resource
     * and a Boolean read from UserSession at that moment. navigateTo reads both halves with !!, so
     * every destination in its web-content branch needs an entry, and a null Boolean throws.
     */
    private var menuPairs: Map<Int, Pair<Int, Boolean?>>? = null
    /**
     * onStart creates the timer only while this is null, so at most one timer runs. onStop leaves
     * it running. Only cancelRefreshTimer, called from logout and onDestroy, stops it and clears
     * the field.
     */
    private var refreshTimer: Timer? = null
    /**
     * onCreate creates the receiver, onResume registers it with LocalBroadcastManager and onPause
     * unregisters it. Both of those calls use !!, so they depend on onCreate having run first.
     */
    private var locationReceiver: LocationBroadcastReceiver? = null
    val locationPermissionRequestCode = 101
    private val bindRequestCode = 104
    /**
     * Records the destination chosen most recently. navigationOptionsForStart, navigateToFragment,
     * the clock in/out branch of navigateTo and PunchInfoNavigationObserver write it. Other
     * branches of navigateTo, such as terms or privacy, leave it unchanged.
     */
    var currentMenuId: Int = R.id.clockinout
    /**
     * Set from an event's data or notification tag just before a camera or file picker opens.
     * deliverActivityResult hands it to IntentResultCallback.onIntentResult so the fragment can
     * tell which field asked. It becomes empty when the event carries no data.
     */
    var pendingTag: String = ""
    /**
     * Looked up with findViewById on every access instead of being stored. Because the type is
     * non-null, any access before setContentView in onCreate fails.
     */
    private val drawer_layout: DrawerLayout get() = findViewById(R.id.drawer_layout)

    /**
     * True when the user can punch or view any of schedule, timesheet or time off. Benefits do not
     * count. It controls the my-data group and the team divider in the admin layout, and, together
     * with hasTeamSection, the whole time-and-attendance section.
     */
    private fun hasEmployeeSection(): Boolean {
        return UserSession.ableToDoPunch || UserSession.ableToViewSchedule || UserSession.ableToViewSheet || UserSession.ableToViewTimeoff
    }

    /**
     * True for dashboard access or for managing schedules, timesheets or crisis. Combined with
     * hasEmployeeSection it decides the time-and-attendance section, and in the admin layout it
     * alone decides whether the team group shows.
     */
    private fun hasTeamSection(): Boolean {
        return UserSession.ableToViewDashboard || UserSession.ableToManageSchedule || UserSession.ableToManageSheet || UserSession.ableToManageCrisis
    }

    /**
     * These helpers take the activity as an explicit parameter, so the refresh timer's background
     * thread and the event observer can call them. syncIfDue is the one the timer calls.
     */
    companion object {
        /**
         * A non-forced call is skipped while a web-content fragment is current. For example,
         * force=false on the schedule screen does not sync, but the session still refreshes
         * whenever viewModel exists. currentFragment()!! throws if the nav host has no primary
         * fragment, including when the call comes from the timer thread.
         */
        fun syncIfDue(activity: NavigationActivity, force: Boolean) {
            if (!force) {
                if (!activity.currentFragment()!!.isWebContentFragment()) {
                    MyApplication.instance.syncScheduler.syncIfDue(force)
                }
            } else {
                MyApplication.instance.syncScheduler.syncIfDue(force)
            }
            if (activity.viewModel != null) {
                LocationViewModel.refreshSession()
            }
        }

        /**
         * Acts only when the current fragment is ClockInOutFragment and its clockinout_view
         * container holds a child. That child is cast to PunchFragment, so any other child type
         * there throws ClassCastException.
         */
        fun refreshClockInOut(activity: NavigationActivity) {
            val fragment = activity.currentFragment()
            if (fragment is ClockInOutFragment) {
                val punchFragment = fragment.childFragmentManager.findFragmentById(R.id.clockinout_view)
                if (punchFragment != null) {
                    (punchFragment as PunchFragment).refresh()
                }
            }
        }

        /**
         * Adds delta to the stored count, saves it and redraws the badge. A null delta throws.
         * Nothing stops the count going below zero: with count 2 and delta -3 the stored value
         * becomes -1 and updateMessageCount hides the badge. With count 3 and delta -2 the badge
         * shows 1.
         */
        fun adjustMessageCount(activity: NavigationActivity, delta: Int?) {
            val count = UserSession.unreadMessageCount
            val newCount = count + delta!!
            UserSession.unreadMessageCount = newCount
            UserSession.saveToPreferences()
            activity.updateMessageCount(newCount)
        }

        /**
         * Both buttons only dismiss the dialog, so the user gets no choice that leads to any
         * action. Because it cannot be cancelled, back and outside touches do nothing and one of
         * the buttons has to be pressed.
         */
        fun showOkCancelDialog(activity: NavigationActivity, message: String) {
            val builder = AlertDialog.Builder(activity)
            builder.setMessage(message)
            builder.setPositiveButton(activity.getString(R.string.ok)) { dialog, _ ->
                dialog.dismiss()
            }.setNegativeButton(activity.getString(R.string.cancel)) { dialog, _ ->
                dialog.dismiss()
            }.setCancelable(false).create().show()
        }

        /**
         * Same idea as showOkCancelDialog, with a single OK button. Since the dialog cannot be
         * cancelled, OK is the only way to close it.
         */
        fun showOkDialog(activity: NavigationActivity, message: String) {
            val builder = AlertDialog.Builder(activity)
            builder.setMessage(message)
            builder.setPositiveButton(activity.getString(R.string.ok)) { dialog, _ ->
                dialog.dismiss()
            }
            builder.setCancelable(false)
            builder.create().show()
        }

        /**
         * The tapped option is matched by its displayed text, not by its index. This uses the
         * framework AlertDialog, unlike the AppCompat dialogs elsewhere. The cancel listener runs
         * only when the dialog is cancelled, for example with the back key. Tapping the Cancel
         * item just dismisses it and sends nothing back to the waiting fragment.
         */
        fun showPhotoOptions(activity: NavigationActivity) {
            val options = arrayOf<CharSequence>(activity.getString(R.string.take_photo), activity.getString(R.string.choose_file), activity.getString(R.string.cancel))
            val builder = android.app.AlertDialog.Builder(activity)
            builder.setTitle(activity.getString(R.string.select_option))
            builder.setItems(options, DialogInterface.OnClickListener { dialog, item ->
                if (options[item] == activity.getString(R.string.take_photo)) {
                    // No EXTRA_OUTPUT is given, so the camera returns only a small bitmap in the
                    // result's "data" extra, and onActivityResult reads that extra.
                    val cameraIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                    activity.startActivityForResult(cameraIntent, activity.imageCaptureRequestCode)
                } else if (options[item] == activity.getString(R.string.choose_file)) {
                    pickFile(activity)
                } else if (options[item] == activity.getString(R.string.cancel)) {
                    dialog.dismiss()
                }
            })
            builder.setOnCancelListener(object : DialogInterface.OnCancelListener {
                override fun onCancel(dialog: DialogInterface?) {
                    activity.deliverActivityResult(RESULT_CANCELED, null)
                }
            })
            builder.show()
        }

        /**
         * Accepts any MIME type. CATEGORY_OPENABLE limits results to content that can be opened as
         * a stream. The result arrives under pickFileRequestCode.
         */
        fun pickFile(activity: NavigationActivity) {
            val intent = Intent(Intent.ACTION_GET_CONTENT)
            intent.addCategory(Intent.CATEGORY_OPENABLE)
            intent.type = "*/*"
            activity.startActivityForResult(intent, activity.pickFileRequestCode)
        }

        /**
         * Every type listed here must also implement WebContentFragment and PickerCallbacks,
         * because goBackInWebPage, onPageShown, deliverActivityResult and onActivityResult
         * cast to those once this test passes.
         */
        fun Fragment.isWebContentFragment(): Boolean {
            return (this is ScheduleFragment || this is TimeoffFragment || this is TimesheetFragment || this is DashboardFragment
                    || this is BenefitsFragment || this is TeamScheduleFragment || this is TeamTimesheetFragment
                    || this is TeamTimeoffFragment || this is ChatRoomFragment || this is CrisisManagementFragment
                    || this is DocumentsFormsFragment || this is HelpFragment)
        }
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        // The status bar colour takes effect only when the window draws system bar backgrounds and
        // the translucent status flag is cleared. That is why both flags are set before
        // statusBarColor is assigned.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        window.statusBarColor = ContextCompat.getColor(this, R.color.COLOR_BAR)
        // Must come before any findViewById, including every access through the drawer_layout
        // getter.
        setContentView(R.layout.activity_bottom_navigation)
        // Every checkpoint in onCreate makes the same logEvent call, and its last argument rises
        // from 0L to 8L as the method moves forward.
        AppUtils.logEvent(getString(R.string.category_ui), getString(R.string.oncreate), getString(R.string.navigationactivity), 0L)
        val toolBar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolBar)
        toolbarTitle = findViewById(R.id.toolbar_title)
        val actionBar = supportActionBar
        actionBar?.setDisplayShowTitleEnabled(false)
        viewModel = ViewModelProviders.of(this).get(LocationViewModel::class.java)
        locationReceiver = LocationBroadcastReceiver()
        AppUtils.logEvent(getString(R.string.category_ui), getString(R.string.oncreate), getString(R.string.navigationactivity), 1L)

        // When the nav host is missing, onCreate stops here. appBarConfiguration, menuPairs, the
        // drawer rows, the event-bus subscription and the badge are then all left unset.
        val navHostFragment = supportFragmentManager.findFragmentById(R.id.content_host) as NavHostFragment?
            ?: return

        val navController = navHostFragment.navController

        // AppBarConfiguration treats these destinations as top-level. On them the toolbar shows
        // the drawer icon instead of an Up arrow, and navigateUp opens drawer_layout instead of
        // popping.
        val topLevelDestinations = setOf(
            R.id.dashboard,
            R.id.clockinout,
            R.id.punchInfoFragment,
            R.id.selectCompanyFragment,
            R.id.schedule,
            R.id.timesheet,
            R.id.timeoff,
            R.id.team_schedule,
            R.id.team_timesheet,
            R.id.team_timeoff,
            R.id.benefits,
            R.id.documentsForms,
            R.id.chatroom,
            R.id.crisisManagement,
            R.id.feedback,
            R.id.termsFragment,
            R.id.privacyFragment,
            R.id.profilePhotoFragment,
            R.id.noNetworkFragment,
            R.id.locationInfoFragment
        )

        appBarConfiguration = AppBarConfiguration(topLevelDestinations, drawer_layout)

        setupActionBarWithNavController(navController, appBarConfiguration)

        // navigationOptionsForStart also highlights the chosen row and sets currentMenuId. Its
        // popUpTo-inclusive options remove any earlier copy of the start destination before the
        // new one is pushed.
        val startNavigation = navigationOptionsForStart()

        findNavController(R.id.content_host)
            .navigate(startNavigation.second, null, startNavigation.first)

        val navView = findViewById<NavigationView>(R.id.nav_view)
        navView.setupWithNavController(navController)

        AppUtils.logEvent(getString(R.string.category_ui), getString(R.string.oncreate), getString(R.string.navigationactivity), 2L)

        val version = findViewById<TextView>(R.id.version_textview)

        // The label is "v", then the package versionName, then the SERVER_ID string resource
        // appended with no separator.
        version.text = "v" + packageManager.getPackageInfo(packageName, 0).versionName + getString(
            R.string.SERVER_ID)

        // The Booleans are copied from UserSession now, so later changes to those flags do not
        // reach this map. Only the first half, the title, is used when navigating.
        menuPairs = mapOf(
            R.id.dashboard to Pair(R.string.dashboard, UserSession.clockedIn),
            R.id.schedule to Pair(R.string.schedule, UserSession.pendingSync),
            R.id.timesheet to Pair(R.string.timesheets, UserSession.breakActive),
            R.id.timeoff to Pair(R.string.timeoff, UserSession.locationTracked),
            R.id.team_schedule to Pair(R.string.team_schedule, UserSession.notificationsEnabled),
            R.id.team_timesheet to Pair(R.string.team_timesheets, UserSession.timesheetLoaded),
            R.id.team_timeoff to Pair(R.string.team_timeoff, UserSession.offline),
            R.id.benefits to Pair(R.string.benefits, UserSession.overtimeApproved),
            R.id.documentsForms to Pair(R.string.documents_forms, UserSession.locked),
            R.id.chatroom to Pair(R.string.messages, UserSession.syncBlocked),
            R.id.crisisManagement to Pair(R.string.crisis_management, UserSession.crisisModeActive),
            R.id.feedback to Pair(R.string.send_feedback, UserSession.ableToDebug)
        )

        // String.toBoolean is true only for "true" in any letter case. Any other resource value
        // hides both URL labels. When shown, the labels display the URLs saved in LoginInfo, or
        // the resource URLs if none are saved.
        if (getString(R.string.SERVER_SELECT).toBoolean()) {
            val sharedPrefs = MyApplication.instance.applicationContext.getSharedPreferences("LoginInfo", Context.MODE_PRIVATE)

            val currUrl = sharedPrefs.getString("server_url", MyApplication.instance.getString(R.string.SERVER_URL))
            val currAiUrl = sharedPrefs.getString("aiserver_url", MyApplication.instance.getString(R.string.AI_URL))

            findViewById<TextView>(R.id.server_url).visibility = View.VISIBLE
            findViewById<TextView>(R.id.aiserver_url).visibility = View.VISIBLE
            findViewById<TextView>(R.id.server_url).text = currUrl
            findViewById<TextView>(R.id.aiserver_url).text = currAiUrl
        } else {
            findViewById<TextView>(R.id.server_url).visibility = View.GONE
            findViewById<TextView>(R.id.aiserver_url).visibility = View.GONE
        }

        AppUtils.logEvent(getString(R.string.category_ui), getString(R.string.oncreate), getString(R.string.navigationactivity), 3L)

        val sharedPreferences = MyApplication.instance.applicationContext.getSharedPreferences("LoginInfo", Context.MODE_PRIVATE)
        // The empty-string default means a missing key reads as "", and that triggers the Firebase
        // token request below. Once a token has been saved, no further request is made here.
        val instanceId = sharedPreferences.getString("fcm_instance_id", "")!!
        if (instanceId.isEmpty()) {
            val firebaseInstanceId = FirebaseInstanceId.getInstance()
            // The token is stored under fcm_instance_id and registered with the backend.
            firebaseInstanceId.instanceId.addOnCompleteListener(TokenRegistrationCallback(sharedPreferences))
        }

        AppUtils.logEvent(getString(R.string.category_ui), getString(R.string.oncreate), getString(R.string.navigationactivity), 4L)

        // The observer follows the activity lifecycle. A bitmap replaces the initials. A null
        // value shows the profile_image colour placeholder with the employee's initials in upper
        // case. updateProfileHeader applies the same rules from UserSession.
        viewModel?.photo?.observe(this, Observer { bitmap ->
            if (bitmap != null) {
                val profileImageView = drawer_layout.findViewById<CircleImageView>(R.id.profile_image_view)
                profileImageView?.setImageBitmap(bitmap)
                drawer_layout.findViewById<TextView>(R.id.profile_initials)?.text = ""
            } else {
                drawer_layout.findViewById<CircleImageView>(R.id.profile_image_view)?.setImageBitmap(null)
                drawer_layout.findViewById<CircleImageView>(R.id.profile_image_view)?.setImageResource(R.color.profile_image)
                drawer_layout.findViewById<TextView>(R.id.profile_initials)?.text = GhModelEmployee.getInitials().uppercase()
            }
        })

        // Tapping the profile area closes the drawer first, so the profile photo screen is not
        // left behind an open drawer.
        drawer_layout.findViewById<View>(R.id.profile_image_layout).setOnSafeClickListener {
            drawer_layout.closeDrawers()
            findNavController(R.id.content_host).navigate(R.id.profilePhotoFragment)
        }

        // Exactly one of the two menu layouts is visible, chosen by ableToViewDashboard.
        // highlightMenuItem, clearMenuBackgrounds and updateMessageCount repeat the same test to
        // find their rows, so the choice must stay identical everywhere.
        drawer_layout.findViewById<View>(R.id.nav_admin_menu_layout).visibility = if (UserSession.ableToViewDashboard) {
            View.VISIBLE
        } else {
            View.GONE
        }

        drawer_layout.findViewById<View>(R.id.nav_employee_menu_layout).visibility = if (UserSession.ableToViewDashboard) {
            View.GONE
        } else {
            View.VISIBLE
        }

        val layout = if (UserSession.ableToViewDashboard) {
            findViewById<View>(R.id.nav_admin_menu_layout)
        } else {
            findViewById<View>(R.id.nav_employee_menu_layout)
        }

        layout.findViewById<View>(R.id.clock_inout_layout).visibility = if (UserSession.ableToDoPunch) View.VISIBLE else View.GONE
        layout.findViewById<View>(R.id.punch_info_group_layout).visibility = if (UserSession.ableToDoPunch) View.VISIBLE else View.GONE
        // Only an explicit true shows the location info row. A null tracking setting counts as
        // off.
        layout.findViewById<View>(R.id.location_info_group_layout).visibility = if (GhModelEmployee.is_continuous_tracking_enabled == true) View.VISIBLE else View.GONE
        layout.findViewById<View>(R.id.schedule_layout).visibility = if (UserSession.ableToViewSchedule) View.VISIBLE else View.GONE
        layout.findViewById<View>(R.id.timesheets_layout).visibility = if (UserSession.ableToViewSheet) View.VISIBLE else View.GONE
        layout.findViewById<View>(R.id.timeoff_layout).visibility = if (UserSession.ableToViewTimeoff) View.VISIBLE else View.GONE
        layout.findViewById<View>(R.id.benefits_menu).visibility = if (UserSession.ableToViewBenefit) View.VISIBLE else View.GONE
        layout.findViewById<View>(R.id.help_group_layout).visibility = View.VISIBLE
        // Shown when either section has at least one permission. A user whose only right is
        // benefits, chat or debug does not see it.
        layout.findViewById<View>(R.id.time_and_attendance_layout).visibility = if (hasEmployeeSection() || hasTeamSection()) View.VISIBLE else View.GONE
        layout.findViewById<View>(R.id.chat_room_divider).visibility = if (UserSession.ableToViewChat) View.VISIBLE else View.GONE
        layout.findViewById<View>(R.id.chat_room_layout).visibility = if (UserSession.ableToViewChat) View.VISIBLE else View.GONE
        layout.findViewById<View>(R.id.feedback_group_layout).visibility = if (UserSession.ableToDebug) View.VISIBLE else View.GONE

        // Each row hands its destination id to navigateTo. The same id later decides which row
        // highlightMenuItem colours.
        layout.findViewById<View>(R.id.clock_inout_layout).setOnSafeClickListener { navigateTo(R.id.clockinout) }
        layout.findViewById<View>(R.id.schedule_layout).setOnSafeClickListener { navigateTo(R.id.schedule) }
        layout.findViewById<View>(R.id.timesheets_layout).setOnSafeClickListener { navigateTo(R.id.timesheet) }
        layout.findViewById<View>(R.id.timeoff_layout).setOnSafeClickListener { navigateTo(R.id.timeoff) }
        layout.findViewById<View>(R.id.benefits_layout).setOnSafeClickListener { navigateTo(R.id.benefits) }
        layout.findViewById<View>(R.id.documents_layout).setOnSafeClickListener { navigateTo(R.id.documentsForms) }

        // Only dashboard users get their team rows configured here. In the employee layout, the
        // team rows keep whatever visibility the layout file gives them and get no click
        // listeners.
        if (UserSession.ableToViewDashboard) {
            layout.findViewById<View>(R.id.mydata_group_layout).visibility = if (hasEmployeeSection()) View.VISIBLE else View.GONE
            layout.findViewById<View>(R.id.team_group_layout).visibility = if (hasTeamSection()) View.VISIBLE else View.GONE
            layout.findViewById<View>(R.id.team_management_divider).visibility = if (hasEmployeeSection()) View.VISIBLE else View.GONE
            layout.findViewById<View>(R.id.team_dashboard_layout).visibility = if (UserSession.ableToViewDashboard) View.VISIBLE else View.GONE
            layout.findViewById<View>(R.id.team_schedule_layout).visibility = if (UserSession.ableToManageSchedule) View.VISIBLE else View.GONE
            layout.findViewById<View>(R.id.team_timesheets_layout).visibility = if (UserSession.ableToManageSheet) View.VISIBLE else View.GONE
            layout.findViewById<View>(R.id.team_crisis_management_layout).visibility = if (UserSession.ableToManageCrisis) View.VISIBLE else View.GONE
            layout.findViewById<View>(R.id.team_timeoff_layout).visibility = if (UserSession.ableToManageTimeoff) View.VISIBLE else View.GONE

            layout.findViewById<View>(R.id.team_dashboard_layout).setOnSafeClickListener { navigateTo(R.id.dashboard) }
            layout.findViewById<View>(R.id.team_schedule_layout).setOnSafeClickListener { navigateTo(R.id.team_schedule) }
            layout.findViewById<View>(R.id.team_timesheets_layout).setOnSafeClickListener { navigateTo(R.id.team_timesheet) }
            layout.findViewById<View>(R.id.team_timeoff_layout).setOnSafeClickListener { navigateTo(R.id.team_timeoff) }
            layout.findViewById<View>(R.id.team_crisis_management_layout).setOnSafeClickListener { navigateTo(R.id.crisisManagement) }
        }

        layout.findViewById<View>(R.id.switch_account_layout).setOnSafeClickListener { navigateTo(R.id.selectCompanyFragment) }
        layout.findViewById<View>(R.id.terms_layout).setOnSafeClickListener { navigateTo(R.id.termsFragment) }
        layout.findViewById<View>(R.id.privacy_policy_group_layout).setOnSafeClickListener { navigateTo(R.id.privacyFragment) }
        layout.findViewById<View>(R.id.punch_info_group_layout).setOnSafeClickListener { navigateTo(R.id.punchInfoFragment) }
        layout.findViewById<View>(R.id.location_info_group_layout).setOnSafeClickListener { navigateTo(R.id.locationInfoFragment) }
        layout.findViewById<View>(R.id.help_group_layout).setOnSafeClickListener { navigateTo(R.id.help_center) }
        layout.findViewById<View>(R.id.chat_room_layout).setOnSafeClickListener { navigateTo(R.id.chatroom) }
        layout.findViewById<View>(R.id.feedback_group_layout).setOnSafeClickListener { navigateTo(R.id.feedback) }
        layout.findViewById<View>(R.id.help_group_layout).setOnSafeClickListener { navigateTo(R.id.help_center) }
        layout.findViewById<View>(R.id.logout_group_layout).setOnSafeClickListener { confirmLogout() }

        // Fills the drawer header from the current session before any photo LiveData value
        // arrives.
        updateProfileHeader()

        AppUtils.logEvent(getString(R.string.category_ui), getString(R.string.oncreate), getString(R.string.navigationactivity), 5L)

        // Events go to ActivityEventObserver and errors to TypeErrorNotifier. Under Rx rules, an
        // error ends the subscription, so no events after it are delivered.
        disposable = MyApplication.instance.eventBus.asObservable().subscribe(ActivityEventObserver(), TypeErrorNotifier())

        // A sync request from the punch screen opens punch info, which syncs as it opens.
        viewModel?.syncRequest?.observe(this, PunchInfoNavigationObserver())

        // The dashboard and clock in/out buttons post 0 (dashboard) or 1 (clock in/out).
        viewModel?.navigationState?.observe(this, NavigationStateObserver(this))

        AppUtils.logEvent(getString(R.string.category_ui), getString(R.string.oncreate), getString(R.string.navigationactivity), 6L)

        // Extras are assumed to carry fcm_data, a JSON object of strings. Its click_action picks
        // the destination, and its data value is passed on as fcm_parameters.
        val extras = intent.extras
        if (extras != null) {
            val fcmData = extras.getString("fcm_data")
            val mappedValues: Map<String, String> = GsonBuilder().create().fromJson(fcmData, object : TypeToken<Map<String, String>>() {}.type)
            var clickAction = AppUtils.destinationFor(AppUtils.parseClickAction(mappedValues["click_action"]))
            // A notification that points at clock in/out for a user who cannot punch goes to the
            // first permitted screen instead. That call also re-highlights the row and sets
            // currentMenuId.
            if (clickAction == R.id.clockinout && !UserSession.ableToDoPunch) {
                clickAction = navigationOptionsForStart().second
            }
            navigateTo(clickAction, mappedValues["data"])
        }

        AppUtils.logEvent(getString(R.string.category_ui), getString(R.string.oncreate), getString(R.string.navigationactivity), 7L)

        // Shows the saved unread count straight away, before any chat event arrives.
        updateMessageCount(UserSession.unreadMessageCount)

        AppUtils.logEvent(getString(R.string.category_ui), getString(R.string.oncreate), getString(R.string.navigationactivity), 8L)
    }


    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Closes the drawer, highlights the row and marks the chat room closed, which the chatroom
     * branch then reverses. Ids not matched below are only highlighted and logged. For example,
     * navigateTo(R.id.chatroom, json) opens the chat room with the JSON as fcm_parameters and a
     * title built from webview_title and the messages string.
     */
    fun navigateTo(menuId: Int, parameters: String? = null) {
        val currentDestinationId = findNavController(R.id.content_host).currentDestination?.id

        drawer_layout.closeDrawers()

        highlightMenuItem(menuId)

        MyApplication.instance.notificationHelper.setChatRoomOpen(false)

        when (menuId) {
            R.id.clockinout -> {
                // Navigates only when clock in/out is not already the current destination. Before
                // moving, it cancels outstanding ApiClient requests and refreshes the session, so
                // results from the previous screen do not arrive after the switch.
                if (currentDestinationId == null || R.id.clockinout != currentDestinationId) {
                    ApiClient.cancelRequests()
                    if (viewModel != null) {
                        LocationViewModel.refreshSession()
                    }
                    findNavController(R.id.content_host).navigate(R.id.clockinout, null, null)
                    toolbarTitle?.text = getString(R.string.clockInOut)
                    currentMenuId = R.id.clockinout
                }
            }

            R.id.dashboard, R.id.schedule, R.id.timesheet, R.id.timeoff,
            R.id.team_schedule, R.id.team_timesheet, R.id.team_timeoff,
            R.id.benefits, R.id.documentsForms, R.id.crisisManagement,
            R.id.feedback, R.id.chatroom -> {
                // The title resource goes to navigateToFragment. Both lookups use !!, so a
                // web-content id without a menuPairs entry throws here.
                val titleRes = menuPairs!![menuId]?.first!!
                val webFragment = menuPairs!![menuId]?.second!!
                navigateToFragment(menuId, currentDestinationId, titleRes, parameters)
                if (menuId == R.id.chatroom) {
                    MyApplication.instance.notificationHelper.setChatRoomOpen(true)
                }
            }

            R.id.selectCompanyFragment -> {
                val bundle = Bundle()
                // The company picker receives titleBar=false in its arguments.
                bundle.putBoolean("titleBar", false)
                findNavController(R.id.content_host).navigate(menuId, bundle, null)
            }

            R.id.punchInfoFragment, R.id.locationInfoFragment, R.id.termsFragment,
            R.id.privacyFragment -> {
                findNavController(R.id.content_host).navigate(menuId, null, null)
            }

            R.id.help_center -> {
                // A null link becomes "", and openHelpCenter rejects it and shows the missing-link
                // message.
                val url = UserSession.helpCenterLink
                openHelpCenter(url ?: "")
            }
        }

        // Here title is the activity's own title property, not the text in toolbarTitle.
        AppUtils.logEvent(getString(R.string.category_ui), getString(R.string.goto_text) + ' ' + title, getString(R.string.navigationactivity), 0L)
    }

    private fun openHelpCenter(url: String) {
        // Both checks must pass before the browser opens. An empty string fails
        // URLUtil.isValidUrl, so it goes straight to the missing-link message without trying
        // startActivity.
        if (URLUtil.isValidUrl(url) && Patterns.WEB_URL.matcher(url).matches()) {
            val browserIntent = Intent(Intent.ACTION_VIEW)
            browserIntent.data = Uri.parse(url)
            try {
                startActivity(browserIntent)
                return
            } catch (e: ActivityNotFoundException) {
                // falls through to the message below
            }
        }
        // an invalid link or a missing browser ends up here
        val missingHelpCenterInfo = resources.getString(R.string.missing_help_center_link)
        showMessage(missingHelpCenterInfo)
    }

    /**
     * Every row is cleared first, then only the row for menuId is coloured. Ids without a row,
     * such as noNetworkFragment or profilePhotoFragment, leave nothing highlighted. Rows missing
     * from the chosen layout, such as team rows for a non-admin, give null and are skipped.
     */
    fun highlightMenuItem(menuId: Int) {
        val layout = if (UserSession.ableToViewDashboard) {
            findViewById<View>(R.id.nav_admin_menu_layout)
        } else {
            findViewById<View>(R.id.nav_employee_menu_layout)
        }

        clearMenuBackgrounds()

        val selectedColor = ContextCompat.getColor(this, R.color.menu_selected_item)

        val menuItem = when (menuId) {
            R.id.clockinout -> layout.findViewById<View>(R.id.clock_inout_layout)
            R.id.dashboard -> layout.findViewById<View>(R.id.team_dashboard_layout)
            R.id.schedule -> layout.findViewById<View>(R.id.schedule_layout)
            R.id.timesheet -> layout.findViewById<View>(R.id.timesheets_layout)
            R.id.timeoff -> layout.findViewById<View>(R.id.timeoff_layout)
            R.id.team_schedule -> layout.findViewById<View>(R.id.team_schedule_layout)
            R.id.team_timesheet -> layout.findViewById<View>(R.id.team_timesheets_layout)
            R.id.team_timeoff -> layout.findViewById<View>(R.id.team_timeoff_layout)
            R.id.crisisManagement -> layout.findViewById<View>(R.id.team_crisis_management_layout)
            R.id.benefits -> layout.findViewById<View>(R.id.benefits_layout)
            R.id.documentsForms -> layout.findViewById<View>(R.id.documents_layout)
            R.id.termsFragment -> layout.findViewById<View>(R.id.terms_layout)
            R.id.privacyFragment -> layout.findViewById<View>(R.id.privacy_policy_group_layout)
            R.id.punchInfoFragment -> layout.findViewById<View>(R.id.punch_info_group_layout)
            R.id.locationInfoFragment -> layout.findViewById<View>(R.id.location_info_group_layout)
            R.id.help_center -> layout.findViewById<View>(R.id.help_group_layout)
            R.id.chatroom -> layout.findViewById<View>(R.id.chat_room_layout)
            R.id.feedback -> layout.findViewById<View>(R.id.feedback_group_layout)
            R.id.selectCompanyFragment -> layout.findViewById<View>(R.id.switch_account_layout)
            R.id.logout_group_layout -> layout.findViewById<View>(R.id.logout_group_layout)

            else -> null
        }

        menuItem?.setBackgroundColor(selectedColor)
    }

    /**
     * Setting the background to null removes any drawable the row had, not just the highlight
     * colour. Ids missing from the visible layout are skipped through the safe call.
     */
    private fun clearMenuBackgrounds() {
        val layout = if (UserSession.ableToViewDashboard) {
            findViewById<View>(R.id.nav_admin_menu_layout)
        } else {
            findViewById<View>(R.id.nav_employee_menu_layout)
        }

        val menuItems = intArrayOf(
            R.id.clock_inout_layout,
            R.id.schedule_layout,
            R.id.timesheets_layout,
            R.id.timeoff_layout,
            R.id.team_dashboard_layout,
            R.id.team_schedule_layout,
            R.id.team_timesheets_layout,
            R.id.team_timeoff_layout,
            R.id.benefits_layout,
            R.id.documents_layout,
            R.id.terms_layout,
            R.id.privacy_policy_group_layout,
            R.id.punch_info_group_layout,
            R.id.location_info_group_layout,
            R.id.help_group_layout,
            R.id.chat_room_layout,
            R.id.team_crisis_management_layout,
            R.id.help_group_layout,
            R.id.feedback_group_layout,
            R.id.switch_account_layout,
        )

        for (id in menuItems) {
            layout.findViewById<View>(id)?.background = null
        }
    }

    /**
     * force=true logs out at once with no dialog. Otherwise Yes closes the drawer and then logs
     * out, No only dismisses, and touching outside also dismisses.
     */
    fun confirmLogout(force: Boolean = false) {
        AppUtils.logEvent(getString(R.string.category_ui), getString(R.string.logout), getString(R.string.navigationactivity), 0L)

        if (force) {
            logout()
            return
        }

        val builder = AlertDialog.Builder(this)

        with(builder) {
            setTitle(getString(R.string.app_name))
            setMessage(getString(R.string.logout_text))
            setPositiveButton(getString(R.string.yes)) { _, _ ->
                drawer_layout.closeDrawer(Gravity.LEFT)
                logout()
            }
            setNegativeButton(getString(R.string.no)) { dialog, _ ->
                dialog.dismiss()
            }
        }

        val dialog = builder.create()

        with(dialog) {
            setCanceledOnTouchOutside(true)
            show()
        }
    }

    /**
     * The timer, location tracking, session, periodic sync, notifications and AppUtils state are
     * all cleared before MainActivity starts. The token unregistration runs on an io thread, and
     * nothing waits for it or disposes it. CLEAR_TOP removes any activities above an existing
     * MainActivity, and finish closes this one.
     */
    fun logout() {
        val intent = Intent(this, MainActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        cancelRefreshTimer()
        MyApplication.instance.punchLocationManager.stopTracking()
        UserSession.clearSession()
        SyncScheduler.cancelPeriodicWork()
        MyApplication.instance.notificationHelper.cancelAllNotifications()
        AppUtils.reset()
        MyApplication.instance.serverApi.unregisterNotificationToken()
            .subscribeOn(Schedulers.io())
            .subscribe({
                AppUtils.logEvent(getString(R.string.category_ui), getString(R.string.unregistertoken), getString(R.string.ghmodelusersession), 0L)
            }, { e ->
                AppUtils.logEvent(getString(R.string.category_ui), getString(R.string.cannotregistertoken) + ' ' + e?.message, getString(R.string.ghmodelusersession), 0L)
            })
        startActivity(intent)
        finish()
    }

    override fun onBackPressed() {
        // An open drawer takes the back press on its own, so no page or fragment is affected.
        if (drawer_layout.isDrawerOpen(Gravity.LEFT)) {
            drawer_layout.closeDrawers()
            return
        }

        // Counts entries on the nav host's child back stack. The existing comment explains why the
        // root count differs. With punching allowed the root is 0, so a stack of 1 goes back.
        // Without punching the root is 1, so a stack of 1 falls to the exit branch.
        val fragmentStackSize = supportFragmentManager.findFragmentById(R.id.content_host)?.childFragmentManager?.backStackEntryCount as Int
        // the clock in/out screen stays below the other screens when punching is allowed
        val rootStackSize = if (UserSession.ableToDoPunch) 0 else 1

        val currentDestinationId = findNavController(R.id.content_host).currentDestination?.id

        // The action bar is hidden before going back from any screen except feedback. Feedback
        // brings back the bar and the toolbar's right_button.
        if (fragmentStackSize > rootStackSize) {
            if (currentDestinationId == R.id.feedback) {
                supportActionBar?.show()
                findViewById<Toolbar>(R.id.toolbar)?.findViewById<TextView>(R.id.right_button)?.let { it.isVisible = true }
            } else {
                supportActionBar?.hide()
            }
        }

        if (fragmentStackSize > rootStackSize) {
            // A web page that can go back takes the press, and the fragment stays. Otherwise the
            // fragment pops, and the row for the fragment that is then current is highlighted,
            // with clock in/out as the fallback.
            if (!goBackInWebPage()) {
                super.onBackPressed()

                val destinationId = when (currentFragment()) {
                    is ClockInOutFragment -> R.id.clockinout
                    is DashboardFragment -> R.id.dashboard
                    is ScheduleFragment -> R.id.schedule
                    is TimesheetFragment -> R.id.timesheet
                    is TimeoffFragment -> R.id.timeoff
                    is TeamScheduleFragment -> R.id.team_schedule
                    is TeamTimesheetFragment -> R.id.team_timesheet
                    is TeamTimeoffFragment -> R.id.team_timeoff
                    is BenefitsFragment -> R.id.benefits
                    is DocumentsFormsFragment -> R.id.documentsForms
                    is CrisisManagementFragment -> R.id.crisisManagement
                    is FeedbackFragment -> R.id.feedback
                    is ChatRoomFragment -> R.id.chatroom
                    is PunchInfoFragment -> R.id.punchInfoFragment
                    is LocationInfoFragment -> R.id.locationInfoFragment
                    is SelectCompanyFragment -> R.id.selectCompanyFragment
                    is TermsFragment -> R.id.termsFragment
                    is PrivacyFragment -> R.id.privacyFragment
                    else -> R.id.clockinout
                }

                highlightMenuItem(destinationId)
            }
        } else {
            // At the root, a web page may still go back within itself. Only when it cannot does
            // the exit confirmation appear, and Yes on it finishes the activity.
            if (currentFragment()!!.isWebContentFragment() && goBackInWebPage()) {
                return
            }

            val builder = AlertDialog.Builder(this)

            with(builder) {
                setTitle(getString(R.string.app_name))
                setMessage(getString(R.string.exit_application_text))
                setPositiveButton(getString(R.string.yes)) { _, _ ->
                    finish()
                }
                setNegativeButton(getString(R.string.no)) { dialog, _ ->
                    dialog.dismiss()
                }
            }

            val dialog = builder.create()

            with(dialog) {
                setCanceledOnTouchOutside(true)
                show()
            }
        }
    }

    /**
     * Returns true only when the current fragment is web content and its handleBackPressed reports
     * that it handled the press. The !! requires a primary navigation fragment to be present.
     */
    private fun goBackInWebPage(): Boolean {
        val fragment = currentFragment()!!
        return if (fragment.isWebContentFragment()) {
            (fragment as WebContentFragment).handleBackPressed()
        } else {
            false
        }
    }

    /**
     * Timer.cancel stops future runs, while a run that is already in progress finishes. Clearing
     * the field lets the next onStart create a new timer.
     */
    private fun cancelRefreshTimer() {
        refreshTimer?.let {
            refreshTimer?.cancel()
            refreshTimer = null
        }
    }

    /**
     * The location service is bound on every start and unbound in onStop only while isServiceBound is
     * set.
     */
    override fun onStart() {
        super.onStart()
        // BIND_AUTO_CREATE creates the service if it is not running. The connection object belongs
        // to punchLocationManager and is shared with onStop's unbind.
        val serviceIntent = Intent(this, GhLocationUpdatesService::class.java)
        bindService(serviceIntent, MyApplication.instance.punchLocationManager.serviceConnection, BIND_AUTO_CREATE)

        if (GhModelEmployee.doCaptureLocation()) {
            // Activity.requestPermissions exists only from API 23, hence the version check. The
            // answer arrives in onRequestPermissionsResult under locationPermissionRequestCode.
            // The request repeats on each onStart while fine location is still missing.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(
                    arrayOf(
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_NOTIFICATION_POLICY
                    ), locationPermissionRequestCode)
            }

            // The requesting flag keeps repeated onStart calls from registering the
            // same callback twice. Updates are delivered on this thread's looper.
            if (ContextCompat.checkSelfPermission(MyApplication.instance.applicationContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                val service = MyApplication.instance.punchLocationManager.locationService
                if (service != null && !service.requesting) {
                    try {
                        // onStart runs on the main thread, so Looper.myLooper() here is the main
                        // looper. If a SecurityException is thrown it is swallowed and requesting
                        // stays false, so the next onStart tries again.
                        service.fusedClient!!.requestLocationUpdates(service.foregroundRequest, service.updatesCallback, Looper.myLooper())
                        service.requesting = true
                    } catch (e: SecurityException) {
                    }
                }
            }
        }

        if (refreshTimer == null) {
            refreshTimer = Timer()
            // The first run starts at once (delay 0), then one every 300000 ms, which is five
            // minutes. Runs happen on the Timer's own thread and keep going after onStop. Each one
            // is a non-forced syncIfDue.
            refreshTimer?.schedule(object : TimerTask() {
                override fun run() {
                    syncIfDue(this@NavigationActivity, false)
                }
            }, 0L, 300000L)
        }

        // Returning to an open chat room clears every notification, not only chat ones.
        if (currentFragment() is ChatRoomFragment) {
            MyApplication.instance.notificationHelper.cancelAllNotifications()
        }
    }

    override fun onStop() {
        // Clearing the flag after unbinding stops a later onStop from unbinding an unbound
        // connection, which would throw IllegalArgumentException.
        if (MyApplication.instance.punchLocationManager.isServiceBound) {
            unbindService(MyApplication.instance.punchLocationManager.serviceConnection)
            MyApplication.instance.punchLocationManager.isServiceBound = false
        }
        super.onStop()
    }

    override fun onResume() {
        super.onResume()
        // Only broadcasts with the com.norvinia.time_attendance.broadcast action reach the
        // location receiver. The two registrations here must stay paired with the two
        // unregistrations in onPause.
        LocalBroadcastManager.getInstance(this)
            .registerReceiver(locationReceiver!!, IntentFilter("com.norvinia.time_attendance.broadcast"))
        registerReceiver(connectivityReceiver, connectivityFilter)
    }

    override fun onPause() {
        // Unregistering a receiver that was never registered throws, so this relies on onResume
        // having registered both receivers.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(locationReceiver!!)
        unregisterReceiver(connectivityReceiver)
        super.onPause()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Disposing first stops new bus events from reaching this activity. Handler posts already
        // queued by ActivityEventObserver can still run up to 100 ms later.
        disposable?.dispose()
        cancelRefreshTimer()
        UserSession.resetFlags()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // grantResults[0] is the coarse location result, because the request in onStart lists
        // coarse first. When it is granted, the location service starts its updates.
        if (requestCode == locationPermissionRequestCode) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                MyApplication.instance.punchLocationManager.locationService?.startLocationUpdates()
                return
            }
            // When permission is denied and tracking is continuous, a clock-out is prepared
            // locally: punch type clock_out, reset live data, clock_out custom field values (an
            // empty map when none are configured), then ClockedOutEvent and an explanation dialog.
            // When tracking is not continuous, a denial does nothing.
            if (GhModelEmployee.isContinuousTracking()) {
                PunchManager.setCurrentPunchType("clock_out")
                PunchManager.resetLiveData()
                val customFieldValues: Map<String, CustomFieldValue>? = GhModelEmployee.currentCustomFieldValuesMap["clock_out"]
                PunchManager.setCustomFieldValues(customFieldValues ?: emptyMap())
                MyApplication.instance.eventBus.post(ClockedOutEvent())
                showDialog(getString(R.string.app_name), getString(R.string.location_permission_off_clocked_out), null)
            }
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        // Hides the keyboard before navigating so it does not stay over the next screen. On a
        // top-level destination, navigateUp opens the drawer instead.
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        if (currentFocus != null) {
            imm.hideSoftInputFromWindow(currentFocus?.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
        }
        return findNavController(R.id.content_host).navigateUp(appBarConfiguration)
    }

    override fun showDrawerMenu() {
        // The drawer opens on the UI thread, so a web page callback on another thread can ask for
        // it.
        runOnUiThread {
            drawer_layout.openDrawer(Gravity.LEFT)
        }
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        val fragment = supportFragmentManager.findFragmentById(R.id.content_host)?.childFragmentManager?.primaryNavigationFragment
        // While a web-content fragment is primary, both the down and the up events of Enter are
        // consumed and only close the keyboard, so the page never receives Enter. Every other key
        // and every other fragment goes through the normal dispatch.
        return if (fragment?.isWebContentFragment() == true) {
            if (event.keyCode == KeyEvent.KEYCODE_ENTER) {
                val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(currentFocus?.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
                true
            } else {
                super.dispatchKeyEvent(event)
            }
        } else {
            super.dispatchKeyEvent(event)
        }
    }

    /**
     * Returns the nav host's primary child, which is the visible destination. It is null when the
     * nav host is missing or has no primary fragment. Many callers use !! on the result.
     */
    fun currentFragment(): Fragment? {
        return supportFragmentManager.findFragmentById(R.id.content_host)?.childFragmentManager?.primaryNavigationFragment
    }

    /**
     * Mirrors the photo observer in onCreate, then fills in the name and company.
     */
    fun updateProfileHeader() {
        if (UserSession.getProfileBitmap() != null) {
            val profileImageView = drawer_layout?.findViewById<CircleImageView>(R.id.profile_image_view)
            profileImageView?.setImageBitmap(UserSession.getProfileBitmap())
            drawer_layout?.findViewById<TextView>(R.id.profile_initials)?.text = ""
        } else {
            drawer_layout?.findViewById<CircleImageView>(R.id.profile_image_view)?.setImageBitmap(null)
            drawer_layout?.findViewById<CircleImageView>(R.id.profile_image_view)?.setImageResource(R.color.profile_image)
            drawer_layout?.findViewById<TextView>(R.id.profile_initials)?.text = GhModelEmployee.getInitials().uppercase()
        }

        // Name and company are refreshed on every call, whichever photo branch ran.
        drawer_layout?.findViewById<TextView>(R.id.profile_title)?.text = GhModelEmployee.getName()
        drawer_layout?.findViewById<TextView>(R.id.profile_location)?.text = UserSession.companyName
    }

    /**
     * The first permission in this order wins: dashboard, punch, schedule, timesheet, time off,
     * then the manage rights, crisis, benefits, chat, debug. For example, no dashboard or punch
     * right but schedule viewing gives schedule with popUpTo schedule inclusive. With no flags at
     * all it keeps the dashboard default. As side effects it highlights the row and sets
     * currentMenuId.
     */
    private fun navigationOptionsForStart(): Pair<NavOptions, Int> {
        // Landing page default
        var navOptions = NavOptions.Builder()
            .setPopUpTo(R.id.dashboard, true)
            .build()
        var selectedMenuId = R.id.dashboard

        // First page the user is allowed to see
        if (UserSession.ableToViewDashboard) {
            navOptions = NavOptions.Builder()
                .setPopUpTo(R.id.dashboard, true)
                .build()
            selectedMenuId = R.id.dashboard
        } else if (UserSession.ableToDoPunch) {
            navOptions = NavOptions.Builder()
                .setPopUpTo(R.id.clockinout, true)
                .build()
            selectedMenuId = R.id.clockinout
        } else if (UserSession.ableToViewSchedule) {
            navOptions = NavOptions.Builder()
                .setPopUpTo(R.id.schedule, true)
                .build()
            selectedMenuId = R.id.schedule
        } else if (UserSession.ableToViewSheet) {
            navOptions = NavOptions.Builder()
                .setPopUpTo(R.id.timesheet, true)
                .build()
            selectedMenuId = R.id.timesheet
        } else if (UserSession.ableToViewTimeoff) {
            navOptions = NavOptions.Builder()
                .setPopUpTo(R.id.timeoff, true)
                .build()
            selectedMenuId = R.id.timeoff
        } else if (UserSession.ableToManageSchedule) {
            navOptions = NavOptions.Builder()
                .setPopUpTo(R.id.team_schedule, true)
                .build()
            selectedMenuId = R.id.team_schedule
        } else if (UserSession.ableToManageSheet) {
            navOptions = NavOptions.Builder()
                .setPopUpTo(R.id.team_timesheet, true)
                .build()
            selectedMenuId = R.id.team_timesheet
        } else if (UserSession.ableToManageTimeoff) {
            navOptions = NavOptions.Builder()
                .setPopUpTo(R.id.team_timeoff, true)
                .build()
            selectedMenuId = R.id.team_timeoff
        } else if (UserSession.ableToManageCrisis) {
            navOptions = NavOptions.Builder()
                .setPopUpTo(R.id.crisisManagement, true)
                .build()
            selectedMenuId = R.id.crisisManagement
        } else if (UserSession.ableToViewBenefit) {
            navOptions = NavOptions.Builder()
                .setPopUpTo(R.id.benefits, true)
                .build()
            selectedMenuId = R.id.benefits
        } else if (UserSession.ableToViewChat) {
            navOptions = NavOptions.Builder()
                .setPopUpTo(R.id.chatroom, true)
                .build()
            selectedMenuId = R.id.chatroom
        } else if (UserSession.ableToDebug) {
            navOptions = NavOptions.Builder()
                .setPopUpTo(R.id.feedback, true)
                .build()
            selectedMenuId = R.id.feedback
        }

        highlightMenuItem(selectedMenuId)
        currentMenuId = selectedMenuId

        return Pair(navOptions, selectedMenuId)
    }

    /**
     * currentMenuId changes even when no navigation happens. A request for the destination already
     * shown changes nothing else, so any parameters are not delivered. New parameters reach the
     * fragment as the fcm_parameters string argument, and the title is built from webview_title
     * around the menu name.
     */
    fun navigateToFragment(menuId: Int, currentDestinationId: Int?, titleRes: Int, parameters: String? = null) {
        currentMenuId = menuId
        if (currentDestinationId == null || menuId != currentDestinationId) {
            if (parameters != null) {
                val bundle = bundleOf("fcm_parameters" to parameters)
                findNavController(R.id.content_host).navigate(menuId, bundle, null)
            } else {
                findNavController(R.id.content_host).navigate(menuId, null, null)
            }
            toolbarTitle?.text = getString(R.string.webview_title, getString(titleRes))
        }
    }

    /**
     * The message is "pageName,show" or "pageName,hide", and any second part other than show means
     * hidden. A message without a comma throws IndexOutOfBoundsException. setPageVisibility runs
     * on the calling thread. Only the dashboard title update is moved to the UI thread, for
     * example for "TaMobileDashboardPage,show".
     */
    override fun onPageShown(message: String) {
        val parts = message.split(",")
        val fragment = currentFragment()!!
        if (fragment.isWebContentFragment()) {
            (fragment as WebContentFragment).setPageVisibility(parts[0], parts[1].compareTo("show") == 0)

            if (fragment is DashboardFragment && parts[0].compareTo("TaMobileDashboardPage") == 0) {
                runOnUiThread {
                    fragment.updateTitle()
                }
            }
        }
    }

    /**
     * The message is "startTimestamp,filter". It becomes a JSON object with starttimestamp and
     * filter, passed to the team schedule as fcm_parameters. The destination id is read on the
     * calling thread, and the navigation runs on the UI thread.
     */
    override fun showTeamSchedule(message: String) {
        val parts = message.split(",")
        val currentDestinationId = findNavController(R.id.content_host).currentDestination?.id
        val args = mutableMapOf<String, Any>()
        args["starttimestamp"] = parts[0]
        args["filter"] = parts[1]
        runOnUiThread {
            navigateToFragment(R.id.team_schedule, currentDestinationId, R.string.team_schedule, GsonBuilder().create().toJson(args))
            highlightMenuItem(R.id.team_schedule)
        }
    }

    override fun chatMessageCount(count: String, decrement: Boolean) {
        runOnUiThread {
            // Only a non-empty run of digits counts, so "-2" or "" is ignored. For example, "3"
            // with decrement true subtracts 3. A digit string beyond Int range, such as eleven
            // digits, makes toInt throw NumberFormatException on the UI thread.
            if (count.isNotEmpty() && TextUtils.isDigitsOnly(count)) {
                if (decrement) {
                    adjustMessageCount(this, -count.toInt())
                    return@runOnUiThread
                }
                adjustMessageCount(this, count.toInt())
            }
        }
    }

    override fun gotoModule(message: String) {
        val currentDestinationId = findNavController(R.id.content_host).currentDestination?.id
        // The message must be a JSON object whose values are all strings, or Gson throws. The
        // "key" entry is removed, and the rest is serialised again as the chat room's
        // fcm_parameters.
        val jsonArgs: Map<String, String> = GsonBuilder().create().fromJson(message, object : TypeToken<Map<String, String>>() {}.type)
        val argsMap = jsonArgs.toMutableMap()
        argsMap.remove("key")

        runOnUiThread {
            navigateToFragment(R.id.chatroom, currentDestinationId, R.string.messages, GsonBuilder().create().toJson(argsMap))
            highlightMenuItem(R.id.chatroom)
        }
    }

    /**
     * Counts of zero or below hide the badge. Counts from 1 to 99 show the number, and anything
     * above 99 shows the max_unread_messages text. For example, 150 shows that text.
     */
    private fun updateMessageCount(count: Int) {
        val layout = if (UserSession.ableToViewDashboard) {
            findViewById<View>(R.id.nav_admin_menu_layout)
        } else {
            findViewById<View>(R.id.nav_employee_menu_layout)
        }

        val messageCount = layout.findViewById<TextView>(R.id.message_count)

        if (count > 0) {
            messageCount.visibility = View.VISIBLE
            if (count > 99) {
                messageCount.text = getString(R.string.max_unread_messages)
            } else {
                messageCount.text = count.toString()
            }
        } else {
            messageCount.visibility = View.GONE
        }
    }

    /**
     * Web-content fragments receive the raw result pair through PickerCallbacks. Every other
     * current fragment must implement IntentResultCallback, or the cast throws ClassCastException,
     * and it receives pendingTag with the pair.
     */
    private fun deliverActivityResult(resultCode: Int, intent: Intent?) {
        val fragment = currentFragment()!!
        if (fragment.isWebContentFragment()) {
            (fragment as PickerCallbacks).onActivityResult(Pair(resultCode, intent))
            return
        }
        (fragment as IntentResultCallback).onIntentResult(pendingTag, Pair(resultCode, intent))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Camera path: the "data" thumbnail is compressed to JPEG at quality 100 and written to a
        // new temp file. Any exception on the way is swallowed, such as a result with no extras,
        // which fails the !!, or a missing Pictures directory. After that the code falls through
        // to a cancel delivery.
        if (requestCode == imageCaptureRequestCode && resultCode != RESULT_CANCELED) {
            try {
                val extras = data?.extras!!
                val imageBitmap = extras.get("data") as Bitmap?
                val imageBytes = ByteArrayOutputStream()
                imageBitmap?.compress(Bitmap.CompressFormat.JPEG, 100, imageBytes)

                // createTempFile adds a random part between "Camera_" and ".jpeg" in the public
                // Pictures directory. Uri.fromFile then gives a file Uri for that path.
                val imageFile = File.createTempFile("Camera_", ".jpeg", Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES))
                val outputStream = FileOutputStream(imageFile)
                outputStream.write(imageBytes.toByteArray())
                outputStream.close()

                // A web page receives the saved file through onFilesPicked and gets no activity
                // result. Any other fragment gets the file Uri set on the original result intent
                // through deliverActivityResult.
                val fragment = currentFragment()!!
                if (fragment.isWebContentFragment()) {
                    (fragment as PickerCallbacks).onFilesPicked(arrayOf(Uri.fromFile(imageFile)))
                    return
                }
                deliverActivityResult(requestCode, data.setData(Uri.fromFile(imageFile)))
                return
            } catch (exception: Exception) {
            }
        } else if (requestCode == pickFileRequestCode && resultCode != RESULT_CANCELED) {
            // A picked file is forwarded unchanged. A cancelled request, an unknown request code
            // or a camera failure all end in the RESULT_CANCELED, null delivery below, so the
            // waiting fragment always hears something.
            deliverActivityResult(resultCode, data)
            return
        }
        deliverActivityResult(RESULT_CANCELED, null)
    }

    /**
     * A notification tapped while this screen runs: its click_action picks the destination and
     * its data is passed on as fcm_parameters, as in onCreate.
     */
    override fun onNotificationData(data: Map<String, Any>) {
        // Here data may have a missing or non-string click_action. The safe cast turns it into
        // null before AppUtils parses it.
        var clickAction = AppUtils.destinationFor(AppUtils.parseClickAction(data["click_action"] as? String))
        if (clickAction == R.id.clockinout && !UserSession.ableToDoPunch) {
            clickAction = navigationOptionsForStart().second
        }
        // handleIntent stores a missing "data" extra as "": no parameters, as in onCreate.
        navigateTo(clickAction, data["data"]?.toString()?.ifEmpty { null })
    }

    override fun onNavigationItemSelected(menuItem: MenuItem): Boolean {
        // Reports every item as handled without acting on it. Navigation from the drawer runs
        // through the row click listeners set in onCreate.
        return true
    }

    /**
     * A "show_source" request from a web page or a custom field: camera or file, the answer goes
     * back to the asking fragment (pendingTag names the field).
     */
    fun showSourceView() {
        showPhotoOptions(this)
    }

    /**
     * Any other action type: no source choice, the file picker opens at once.
     */
    fun hideSourceView() {
        pickFile(this)
    }

    /**
     * A named token for the same Map<String, String> type that onCreate and gotoModule describe
     * with anonymous tokens.
     */
    class StringMapTypeToken : TypeToken<Map<String, String>>()


    // Handles app events on the main thread after a short delay.
    inner class ActivityEventObserver : Consumer<Any> {

        /**
         * Each event is re-posted with a new main-looper Handler after 100 ms, whatever thread
         * emitted it. Events are therefore handled in arrival order on the UI thread. Types not
         * matched below are only logged.
         */
        override fun accept(event: Any) {
            Handler(Looper.getMainLooper()).postDelayed({

                AppUtils.logEvent(
                    getString(R.string.category_ui),
                    getString(R.string.ghevents).plus(" ")
                        .plus(
                            event.toString()
                        ), getString(R.string.navigationactivity), 0L
                )
                when (event) {
                    is MessageError -> {
                        // The max-time flag is set only once, and only when the last punch's
                        // elapsed time is zero or more. The clock in/out screen then redraws for
                        // the current punch status.
                        if (!AppUtils.isMaxTimeExceeded() && GhModelEmployee.last_punch_elapsed_time!! >= 0) {
                            AppUtils.setMaxTimeExceeded(true)
                        }
                        val fragment: Fragment? =
                            currentFragment()
                        if (fragment is ClockInOutFragment) {
                            fragment.showFragmentForPunchStatus()
                            fragment.refreshStatusViews()
                        }
                    }
                    is StopTimerEvent, is ShiftStartPassedError -> {
                        // Stopping the shift-start timer comes before the refresh, so the redrawn
                        // punch view no longer counts down.
                        PunchTimerManager.stopShiftStartTimer()
                        refreshClockInOut(this@NavigationActivity)
                    }
                    is InvalidAuthTokenEvent -> {
                        val appName = getString(R.string.app_name)
                        val message = getString(R.string.invalid_auth_token)
                        // The OnCancelListener given to showDialog cancels the dialog and then
                        // logs out. The user is sent to MainActivity from there.
                        showDialog(
                            appName,
                            message,
                            DialogInterface.OnCancelListener {
                                it?.cancel()
                                logout()
                            })
                    }
                    is ProfileImageChangedEvent, is ProfileImageUpdatedEvent -> {
                        val fragment: Fragment? =
                            currentFragment()
                        if (fragment is ClockInOutFragment) {
                            // Each child is refreshed only when it is added. The header is
                            // refreshed even when the current fragment is not a
                            // ClockInOutFragment.
                            if (fragment.workViewFragment.isAdded)
                                fragment.workViewFragment.refreshProfileImage()
                            if (fragment.breakViewFragment.isAdded)
                                fragment.breakViewFragment.refreshProfileImage()
                        }
                        updateProfileHeader()
                    }
                    is RefreshHeaderEvent -> {
                        updateProfileHeader()
                    }
                    is PunchNotificationEvent, is PunchSavedEvent -> {
                        // The punch dialog appears only on the clock in/out screen. Its border
                        // colour and action text come from last_punch_status, and statuses not
                        // matched keep the on-break colour and an empty action text. The time
                        // shown is the current time in 12-hour "hh:mm aa" form, for example "09:05
                        // PM", not the punch's own time.
                        val fragment: Fragment? =
                            currentFragment()
                        var color: Int
                        var text: String = ""
                        if (fragment is ClockInOutFragment) {
                            fragment.isFirstShow = true
                            fragment.showFragmentForPunchStatus()
                            // The dialog is built only when fragment.activity is non-null.
                            // refreshStatusViews below runs either way.
                            val activity = fragment.activity
                            if (activity != null) {
                                val dialogHolder = fragment.punchNotificationDialog
                                val inflater =
                                    activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                                val layout = inflater.inflate(
                                    R.layout.gh_punch_notification_dialog,
                                    null
                                )
                                color = ContextCompat.getColor(
                                    activity,
                                    R.color.COLOR_ONBREAK
                                )
                                val imageView =
                                    layout.findViewById<CircleImageView>(R.id.profile_image_view)
                                imageView.setImageBitmap(GhModelEmployee.getPunchImage())
                                layout.findViewById<TextView>(R.id.employee_name)
                                    .text = GhModelEmployee.fname + " " + GhModelEmployee.lname

                                when (GhModelEmployee.last_punch_status) {
                                    "transfer" -> {
                                        color = ContextCompat.getColor(
                                            activity,
                                            R.color.COLOR_CLOCKEDIN
                                        )
                                        text =
                                            MyApplication.instance
                                                .getString(
                                                    R.string.transferred_at_text
                                                )
                                    }
                                    "break" -> {
                                        color = ContextCompat.getColor(
                                            activity,
                                            R.color.COLOR_ONBREAK
                                        )
                                        text =
                                            MyApplication.instance
                                                .getString(
                                                    R.string.breaked_at_text
                                                )
                                    }
                                    "clock_in" -> {
                                        color = ContextCompat.getColor(
                                            activity,
                                            R.color.COLOR_CLOCKEDIN
                                        )
                                        text =
                                            MyApplication.instance
                                                .getString(
                                                    R.string.clocked_in_at_text
                                                )
                                    }
                                    "resume_work" -> {
                                        color = ContextCompat.getColor(
                                            activity,
                                            R.color.COLOR_CLOCKEDIN
                                        )
                                        text =
                                            MyApplication.instance
                                                .getString(
                                                    R.string.resumed_work_at_text
                                                )
                                    }
                                    "clock_out" -> {
                                        color = ContextCompat.getColor(
                                            activity,
                                            R.color.COLOR_CLOCKEDOUT
                                        )
                                        text =
                                            MyApplication.instance
                                                .getString(
                                                    R.string.clocked_out_at_text
                                                )
                                    }
                                }
                                imageView.setBorderColor(color)
                                layout.findViewById<TextView>(R.id.action_text).text = text
                                val date =
                                    DateTime()
                                text = date.toString("hh:mm aa")
                                layout.findViewById<TextView>(R.id.time_text).text = text
                                dialogHolder.countdownView =
                                    layout.findViewById(R.id.time_to_disappear_text)
                                // The dialog is full-screen and cannot be cancelled. The close
                                // timer starts only after show, and it works through the holder's
                                // dialog and countdownView fields, which are set just before it.
                                val closeTimer = DialogHolder.DialogCloseTimer(dialogHolder)
                                dialogHolder.dialog = Dialog(activity, R.style.NewDialog)
                                dialogHolder.dialog?.setOwnerActivity(activity)
                                dialogHolder.dialog?.setContentView(layout)
                                dialogHolder.dialog?.setCancelable(false)
                                dialogHolder.dialog?.window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
                                dialogHolder.dialog?.show()
                                closeTimer.start()
                            }
                            fragment.refreshStatusViews()
                        }
                    }
                    is PunchStatusUpdateEvent, is EmployeeUpdatedEvent -> {
                        val fragment: Fragment? =
                            currentFragment()
                        if (fragment is ClockInOutFragment) {
                            fragment.showFragmentForPunchStatus()
                            // The clock-out layouts are refreshed only when the last status is
                            // exactly "clock_out". The drawer header is refreshed for every such
                            // event, on any screen.
                            if ((GhModelEmployee.last_punch_status == "clock_out")) {
                                val clockOutFragment: ClockOutFragment? =
                                    fragment.clockOutFragment
                                clockOutFragment?.updateLayouts()
                            }
                        }
                        updateProfileHeader()
                    }
                    is LogoutEvent, is LogoutTimeoutError -> {
                        logout()
                    }
                    is NotificationCountEvent, is ChatRoomMessageEvent -> {
                        // Each event adds exactly one unread message, whatever it carries.
                        adjustMessageCount(this@NavigationActivity, 1)
                    }
                    is UnreadMessagesEvent -> {
                        // Redraws the badge from the saved count without changing it.
                        updateMessageCount(UserSession.unreadMessageCount)
                    }
                    is PunchListReloadEvent -> {
                        // The list is reloaded before refreshClockInOut so the refresh sees the
                        // reloaded punches.
                        PunchManager.loadRepoPunchList()
                        refreshClockInOut(this@NavigationActivity)
                    }
                    is PunchListUpdateEvent -> {
                        // Same steps as PunchListReloadEvent: reload the list from the repository,
                        // then refresh the punch view.
                        PunchManager.loadRepoPunchList()
                        refreshClockInOut(this@NavigationActivity)
                    }
                    is RefreshContentEvent -> {
                        refreshClockInOut(this@NavigationActivity)
                    }
                    is ReloadContentEvent -> {
                        refreshClockInOut(this@NavigationActivity)
                    }
                    is LocationUpdateEvent -> {
                        // The last location comes from PunchLocationManager's LiveData and is
                        // passed to the static LocationViewModel.updateLocation.
                        val location: Location? =
                            PunchLocationManager.getLocationLiveData().value
                        if ((viewModel != null))
                            // Skipped when viewModel is null. Otherwise the live-data
                            // value must be non-null or the `!!` throws.
                            LocationViewModel.updateLocation(location!!)

                    }
                    is OnlineEvent, is NetworkConnectedEvent -> {
                        // Only sets online to true here. A disconnect goes to noNetworkFragment
                        // unless that is already the current destination.
                        viewModel?.online?.setValue(true)
                    }
                    is com.norvinia.time_and_attendance.events.errors.NetworkDisconnectedEvent -> if (findNavController(R.id.content_host).currentDestination?.id != R.id.noNetworkFragment) findNavController(R.id.content_host).navigate(R.id.noNetworkFragment)
                    is SyncStateEvent -> {
                        // Only sets syncing to true. Nothing in this observer sets it back.
                        viewModel?.syncing?.setValue(true)
                    }
                    is ErrorMessageEvent -> {
                        // A null message is shown as an empty string.
                        showMessage(event.message ?: "")
                    }
                    is InfoMessageEvent -> {
                        showMessage(event.message ?: "")
                    }
                    // A web page's alert() or confirm(): its answer goes back to the page (PickerCallbacks)
                    is JsAlertError -> AlertDialog.Builder(this@NavigationActivity).setMessage(event.message).setCancelable(false).setPositiveButton(R.string.ok, TakeActionClickListener(this@NavigationActivity)).show()
                    is JsConfirmError -> AlertDialog.Builder(this@NavigationActivity).setMessage(event.message).setCancelable(false).setPositiveButton(R.string.ok, ShowOptionsClickListener(this@NavigationActivity)).setNegativeButton(R.string.cancel, HideOptionsClickListener(this@NavigationActivity)).show()
                    is ShowSourceError, is FileChooserError -> {
                        // The same request as below, posted by a custom field (data names the
                        // field) or a web page; message is the action type.
                        pendingTag = (event as ErrorBase).data?.toString() ?: ""
                        // Only a message of exactly "show_source" offers camera or file. Any other
                        // message, including null, opens the file picker directly. The cast
                        // assumes both event types extend ErrorBase.
                        if ((event.message ?: "").compareTo("show_source") == 0) showSourceView() else hideSourceView()
                    }
                    is NotificationActionEvent -> {
                        // Both notificationTag and actionType are cast to String, so a null or
                        // non-String value throws ClassCastException or NullPointerException.
                        pendingTag = event.notificationTag as String
                        val actionType: String = event.actionType as String
                        if ((actionType.compareTo("show_source") == 0))
                            showSourceView()
                        else
                            hideSourceView()
                    }
                }

            }, 100)


        }
    }

    /**
     * Logs a fixed text for any bus error. The Throwable itself is not included in the log.
     */
    inner class TypeErrorNotifier : Consumer<Throwable> {
        override fun accept(error: Throwable) {
            AppUtils.logEvent(
                getString(R.string.category_ui),
                getString(R.string.ghevents).plus(" ")
                    .plus(getString(R.string.type_error)),
                getString(R.string.navigationactivity), 0L
            )
        }
    }

    /**
     * On success the token is saved with commit, which writes synchronously, and only then
     * registered with the server on an io thread. A null token through putString removes the key,
     * so the next onCreate requests a token again.
     */
    inner class TokenRegistrationCallback(private val prefs: SharedPreferences) :

        OnCompleteListener<InstanceIdResult> {

        override fun onComplete(task: Task<InstanceIdResult>) {

            // On failure only task.exception is logged. Nothing is stored and no registration is
            // attempted.
            if (!task.isSuccessful) {
                AppUtils.logEvent(
                    getString(R.string.category_data),
                    getString(R.string.getfcminstanceid).plus(" ").plus(task.exception),
                    getString(
                        R.string.navigationactivity
                    ), 0L
                )
                return
            } else {
                val token = task.result?.token
                val editor = prefs.edit()
                editor.putString("fcm_instance_id", token)
                editor.commit()
                ServerApi.registerNotificationToken(token)
                    .subscribeOn(Schedulers.io())
                    .subscribe(Consumer<Any?> {
                        AppUtils.logEvent(
                            getString(R.string.category_ui),
                            getString(R.string.checkfcminstanceid).plus(
                                " "
                            ).plus(getString(R.string.registertoken)),
                            getString(
                                R.string.navigationactivity
                            ), 0L
                        )
                    }, Consumer<Throwable?> {
                        AppUtils.logEvent(
                            getString(R.string.category_ui),
                            getString(R.string.checkfcminstanceid).plus(
                                " "
                            ).plus(getString(R.string.cannotregistertoken)).plus(" ").plus(it?.message),

                            getString(
                                R.string.navigationactivity
                            ), 0L
                        )
                    })

            }


        }
    }

    /**
     * list[1] must be the String "show" or something else, and only "show" makes the button
     * visible. fragmentHost must be a DashboardFragment or the cast throws. The button changes
     * only for users who have both dashboard and punch rights and when the button exists.
     */
    class ShowButtonRunnable(
        private val fragmentHost: Fragment,
        private val list: List<*>
    ) : Runnable {
        override fun run() {
            val dashboard = fragmentHost as DashboardFragment
            val showButton = (list[1] as String).compareTo("show") == 0
            if (UserSession.ableToViewDashboard && UserSession.ableToDoPunch && dashboard.clockInOutButton != null) dashboard.clockInOutButton!!.isVisible =
                showButton
            
        }
    }


    /**
     * Navigates each time syncRequest changes. LiveData also delivers the latest value again to a
     * new observer, so a recreated activity opens punch info again if a value was set before.
     */
    inner class PunchInfoNavigationObserver : Observer<Any?> {
        override fun onChanged(value: Any?) {
            val args = Bundle()
            args.putBoolean("autoSyncPunches", true)
            // Opens punch info with autoSyncPunches true. The value is not used.
            Navigation.findNavController(this@NavigationActivity, R.id.content_host)
                .navigate(R.id.punchInfoFragment, args, null)
            toolbarTitle?.text = getString(R.string.punch_info)
            currentMenuId = R.id.punchInfoFragment
            highlightMenuItem(R.id.punchInfoFragment)
        }
    }

    /**
     * A Function0 whose invoke always returns false.
     */
    object FalseSupplier : Function0<Boolean> {
        override fun invoke(): Boolean {
            return false
        }
    }
}
