package com.norvinia.time_and_attendance.activity

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.SharedPreferences
import android.location.Location
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.widget.TextView

import androidx.fragment.app.d_2
import androidx.lifecycle.r

import com.norvinia.time_and_attendance.R
import com.norvinia.time_and_attendance.application.MyApplication
import com.norvinia.time_and_attendance.data.employee.GhModelEmployee
import com.norvinia.time_and_attendance.data.punch.PunchManager
import com.norvinia.time_and_attendance.data.session.UserSession
import com.norvinia.time_and_attendance.events.errors.ErrorMessageEvent
import com.norvinia.time_and_attendance.events.errors.InfoMessageEvent
import com.norvinia.time_and_attendance.events.errors.InvalidAuthTokenEvent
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
import com.norvinia.time_and_attendance.fragment.ClockInOutFragment
import com.norvinia.time_and_attendance.fragment.DashboardFragment
import com.norvinia.time_and_attendance.fragment.clockout.ClockOutFragment
import com.norvinia.time_and_attendance.network.ServerApi
import com.norvinia.time_and_attendance.punchlocation.PunchLocationManager
import com.norvinia.time_and_attendance.util.AppUtils
import com.norvinia.time_and_attendance.views.DialogHolder
import com.norvinia.time_attendance.timer.PunchTimerManager
import com.norvinia.time_attendance.viewmodels.LocationViewModel

import com.google.android.gms.g.c_2
import com.google.android.gms.g.h
import com.google.firebase.iid.w

import de.hdodenhof.circleimageview.CircleImageView

import b.a.c.e_2

class NavigationActivity : BaseActivity() {

    /**
     * Declared as a subclass so that Map<String, String> is kept in its generic superclass at
     * runtime.
     */
    class StringMapTypeToken : com.google.b.c.a_2<Map<String, String>>()


    // Handles app events on the main thread after a short delay.
    inner class ActivityEventObserver : e_2<Any> {

        override fun a(event: Any) {
            // Every event is handled on the main thread 100 ms after it arrives, so UI work here
            // is safe even when the event was posted from another thread. Events arriving close
            // together are still handled in arrival order. Each event is logged before dispatch,
            // and types not listed below are only logged.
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
                        // The flag is only ever set, never cleared, here. Because of the
                        // short-circuit, last_punch_elapsed_time is read only while the flag is
                        // still false. In that case it must be non-null, or the `!!` throws. A
                        // value of zero counts as reached.
                        if (!AppUtils.isMaxTimeExceeded() && GhModelEmployee.last_punch_elapsed_time!! >= 0) {
                            AppUtils.setMaxTimeExceeded(true)
                        }
                        val fragment: d_2? =
                            currentFragment
                        if (fragment is ClockInOutFragment) {
                            fragment.showFragmentForPunchStatus()
                            fragment.refreshStatusViews()
                        }
                    }
                    is StopTimerEvent -> {
                        MyApplication.instance
                        PunchTimerManager.stopShiftStartTimer()
                        refreshContent()
                    }
                    is InvalidAuthTokenEvent -> {
                        val appName = getString(R.string.app_name)
                        val message = getString(R.string.invalid_auth_token)
                        // Logout happens only when the dialog is cancelled. The listener cancels
                        // the dialog first.
                        showDialog(
                            appName,
                            message,
                            DialogInterface.OnCancelListener {
                                it?.cancel()
                                logoutNow()
                            })
                    }
                    is ProfileImageChangedEvent -> {
                        val fragment: d_2? =
                            currentFragment
                        if (fragment is ClockInOutFragment) {
                            // Each child is refreshed only when its p() check holds. The header is
                            // refreshed even when the current fragment is not a
                            // ClockInOutFragment.
                            if (fragment.getWorkViewFragment2().p())
                                fragment.getWorkViewFragment2().refreshProfileImage()
                            if (fragment.getBreakViewFragment2().p())
                                fragment.getBreakViewFragment2().refreshProfileImage()
                        }
                        refreshHeader()
                    }
                    is RefreshHeaderEvent -> {
                        refreshHeader()
                    }
                    is PunchNotificationEvent -> {
                        val fragment: d_2? =
                            currentFragment
                        // color starts as the on-break color and text starts blank. A
                        // last_punch_status outside the five cases below therefore shows an
                        // on-break border with no action text.
                        var color: Int
                        var text: String = ""
                        if (fragment is ClockInOutFragment) {
                            // Set before the call below, so showFragmentForPunchStatus runs with
                            // it true.
                            fragment.isFirstShow = true
                            fragment.showFragmentForPunchStatus()
                            // The dialog is built only when fragment.l() returns non-null.
                            // refreshStatusViews below runs either way.
                            val activity = fragment.l()
                            if (activity != null) {
                                val dialogHolder = fragment.punchNotificationDialog.value
                                val inflater =
                                    activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                                // Inflated without a parent because the dialog supplies the
                                // container through setContentView.
                                val layout = inflater.inflate(
                                    R.layout.gh_punch_notification_dialog,
                                    null
                                )
                                color = androidx.core.a.a_2.c(
                                    activity,
                                    R.color.COLOR_ONBREAK
                                )
                                val imageView =
                                    layout.findViewById<CircleImageView>(R.id.profile_image_view)
                                imageView.setImageBitmap(GhModelEmployee.punchImage)
                                layout.findViewById<TextView>(R.id.employee_name)
                                    .text = GhModelEmployee.fname + " " + GhModelEmployee.lname

                                // Statuses are matched by exact string. transfer, clock_in and
                                // resume_work all use the clocked-in color.
                                when (GhModelEmployee.last_punch_status) {
                                    "transfer" -> {
                                        color = androidx.core.a.a_2.c(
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
                                        color = androidx.core.a.a_2.c(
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
                                        color = androidx.core.a.a_2.c(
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
                                        color = androidx.core.a.a_2.c(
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
                                        color = androidx.core.a.a_2.c(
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
                                    org.a.a.b_2()
                                // text is reused here. action_text already got its value above, so
                                // reassigning text does not change it.
                                text = date.a("hh:mm aa")
                                layout.findViewById<TextView>(R.id.time_text).text = text
                                // The countdown view is attached before the timer is created from
                                // dialogHolder. The timer starts only after show(), so its
                                // countdown runs while the dialog is visible.
                                dialogHolder.countdownView =
                                    layout.findViewById(R.id.time_to_disappear_text)
                                val cdt = DialogHolder.DialogCloseTimer(dialogHolder)
                                dialogHolder.dialog = Dialog(activity, R.style.NewDialog)
                                dialogHolder.dialog?.setOwnerActivity(activity as androidx.appcompat.app.d_2)
                                dialogHolder.dialog?.setContentView(layout)
                                // Back press and outside touches cannot close this dialog.
                                dialogHolder.dialog?.setCancelable(false)
                                // -1 is MATCH_PARENT for both width and height, so the dialog
                                // fills the window.
                                dialogHolder.dialog?.window?.setLayout(-1, -1)
                                dialogHolder.dialog?.show()
                                cdt.start()
                            }
                            fragment.refreshStatusViews()
                        }
                    }
                    is PunchStatusUpdateEvent -> {
                        val fragment: d_2? =
                            currentFragment
                        if (fragment is ClockInOutFragment) {
                            fragment.showFragmentForPunchStatus()
                            // ClockOutFragment layouts are updated only after a clock-out. A
                            // missing child is ignored.
                            if ((GhModelEmployee.last_punch_status == "clock_out")) {
                                val clockOutFragment: ClockOutFragment? =
                                    fragment.getClockOutFragment2()
                                clockOutFragment?.updateLayouts()
                            }
                        }
                        refreshHeader()
                    }
                    is LogoutEvent -> {
                        logoutNow()
                    }
                    is NotificationCountEvent -> {
                        // Always passes 1, whatever the event carries.
                        setNotificationCount(1)
                    }
                    is UnreadMessagesEvent -> {
                        setUnreadMessageCount(UserSession.getUnreadMessageCount())
                    }
                    is PunchListReloadEvent -> {
                        MyApplication.instance
                        // The list is reloaded before refreshContent so the refresh sees the
                        // reloaded punches.
                        PunchManager.loadRepoPunchList()
                        refreshContent()
                    }
                    is PunchListUpdateEvent -> {
                        MyApplication.instance
                        // Same order as for a reload: load first, then refresh.
                        PunchManager.loadRepoPunchList()
                        refreshContent()
                    }
                    is RefreshContentEvent -> {
                        refreshContent()
                    }
                    is ReloadContentEvent -> {
                        refreshContent()
                    }
                    is LocationUpdateEvent -> {
                        MyApplication.instance
                        val location: Location? =
                            PunchLocationManager.getLocationLiveData().a()
                        if ((locationViewModel != null))
                            // Skipped when locationViewModel is null. Otherwise the live-data
                            // value must be non-null or the `!!` throws.
                            LocationViewModel.updateLocation(location!!)

                    }
                    is OnlineEvent -> {
                        locationViewModel?.online?.b(true)
                    }
                    is SyncStateEvent -> {
                        updateSyncState(true)
                    }
                    is ErrorMessageEvent -> {
                        // A null message is shown blank rather than skipped.
                        showErrorMessage(event.message ?: "")
                    }
                    is InfoMessageEvent -> {
                        // A null message is shown blank rather than skipped.
                        showInfoMessage(event.message ?: "")
                    }
                    is NotificationActionEvent -> {
                        // Both casts throw if the value is null or not a String.
                        setPendingTag(event.notificationTag as String)
                        val actionType: String = event.actionType as String
                        // compareTo == 0 means an exact match. Every other action type hides the
                        // source view.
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
     * Logs only a fixed type-error message. The event itself is not included.
     */
    inner class TypeErrorNotifier : e_2<Any> {
        override fun a(event: Any) {
            AppUtils.logEvent(
                getString(R.string.category_ui),
                getString(R.string.ghevents).plus(" ")
                    .plus(getString(R.string.type_error)),
                getString(R.string.navigationactivity), 0L
            )
        }
    }

    inner class TokenRegistrationCallback(private val prefs: SharedPreferences) :

        c_2<w> {

        override fun a(task: h<w>) {

            // On failure only task.e() is logged. Nothing is stored and no registration is
            // attempted.
            if (!task.b()) {
                AppUtils.logEvent(
                    getString(R.string.category_data),
                    getString(R.string.getfcminstanceid).plus(" ").plus(task.e()),
                    getString(
                        R.string.navigationactivity
                    ), 0L
                )
                return
            } else {
                val token = task.d()?.b()
                val editor = prefs.edit()
                // The token is stored before registration is attempted, so it stays saved even if
                // registration fails. A null token passed to putString removes the key. commit()
                // writes synchronously.
                editor.putString("fcm_instance_id", token)
                editor.commit()
                MyApplication.instance
                ServerApi.registerNotificationToken(token)
                    .a(b.a.f.a_2.a())
                    .a(e_2<Any?> {
                        AppUtils.logEvent(
                            getString(R.string.category_ui),
                            getString(R.string.checkfcminstanceid).plus(
                                " "
                            ).plus(getString(R.string.registertoken)),
                            getString(
                                R.string.navigationactivity
                            ), 0L
                        )
                    }, e_2<Throwable?> {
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

    class ShowButtonRunnable(
        private val fragmentHost: d_2,
        private val list: List<*>
    ) : Runnable {
        override fun run() {
            // fragmentHost must be a DashboardFragment or this cast throws. list needs at least
            // two items, with a String at index 1.
            val f = fragmentHost as DashboardFragment
            // Only the exact string "show" passes true. Any other value passes false.
            val showButton = (list[1] as String).compareTo("show") == 0
            // Nothing happens unless the user may both view the dashboard and punch, and the
            // button exists.
            if (UserSession.isAbleToViewDashboard() && UserSession.isAbleToDoPunch() && f.clockInOutButton != null) androidx.core.h.v.a(
                f.clockInOutButton!!,
                showButton
            )
        }
    }


    inner class PunchInfoNavigationObserver : r<Any?> {
        override fun a(t: Any?) {
            val b = Bundle()
            b.putBoolean("autoSyncPunches", true)
            // Opens punch info with autoSyncPunches true. The argument t is not used.
            androidx.navigation.a_2.a(this@NavigationActivity, R.id.content_host)
                .a(R.id.punchInfoFragment, b, null)
            // Title, current menu id and highlighted item are updated together so the toolbar and
            // menu match the new destination.
            getToolbarTitle()?.text = getString(R.string.punch_info)
            currentMenuId = R.id.punchInfoFragment
            highlightMenuItem(R.id.punchInfoFragment)
        }
    }

    /**
     * Always returns false.
     */
    object FalseSupplier : Function0<Boolean> {
        override fun invoke(): Boolean {
            return false
        }
    }




}
