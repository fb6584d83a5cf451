/*
 * Runs a feedback screen where the user types a message, may include diagnostic data and one
 * picked image, and sends it all to the server as a single text. onCreate connects repository
 * LiveData to the activity-scoped view model, and onViewCreated starts the loads that fill it and
 * wires every click handler. The toolbar's right button builds the text and calls sendFeedback on
 * an io thread. Two Consumer classes handle the result on the UI thread. System info, screenshot
 * preview and web pages open as child fragments stacked in feedback_view, with the toolbar button
 * hidden until onClick pops them.
 */
package com.norvinia.time_and_attendance.fragment

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.fragment.app.FragmentTransaction
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import com.norvinia.time_and_attendance.R
import com.norvinia.time_and_attendance.application.MyApplication
import com.norvinia.time_and_attendance.data.punch.PunchManager
import com.norvinia.time_and_attendance.links.setClickableLinks
import com.norvinia.time_and_attendance.network.NetworkUtils
import com.norvinia.time_and_attendance.punchlocation.PunchLocationManager
import com.norvinia.time_and_attendance.util.AppUtils
import com.norvinia.time_attendance.util.setOnSafeClickListener
import com.norvinia.time_attendance.viewmodels.AttendanceViewModel

class FeedbackFragment : BaseFragment(), View.OnClickListener {
    /**
     * Scoped to the activity through ViewModelProviders.of(activity), so every fragment of that
     * activity making the same call gets this instance.
     */
    private lateinit var viewModel: AttendanceViewModel
    /**
     * Uri of the picked image, where null means nothing is attached; it picks which branch the
     * send handler takes and is cleared by delete, by a successful send and on each view creation.
     */
    private var attachmentUri: Uri? = null
    /**
     * Display name from AppUtils.getFileName for the last picked image; it is written into the
     * attachment label whenever the view is created.
     */
    private var attachmentName = ""
    /**
     * Passed to startActivityForResult and matched again in onActivityResult, so unrelated results
     * are ignored.
     */
    private val pickImageRequestCode = 101
    /**
     * Set just before the image picker opens, so the onPause it causes leaves the toolbar button
     * visible; onPause resets it so later pauses hide the button again.
     */
    private var pickingImage = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProviders.of(activity!!).get(
            AttendanceViewModel::class.java
        )
        // These observers copy repository updates into the view model while this fragment is
        // started, and are removed when it is destroyed.
        PunchManager.getRepoPunchesLiveData().observe(this, Observer {
            viewModel.pendingRecords.value = it
        })

        PunchLocationManager.unsyncedLocationsLiveData.observe(this, Observer {
            viewModel.pendingLocations.value = it
        })

        PunchManager.getLast50PunchesLiveData().observe(this, Observer {
            viewModel.history.value = it
        })
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(
            R.layout.fragment_feedback,
            container,
            false
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The span starts at the first "%" of the raw template, where the placeholder sits, and
        // covers the inserted text; with template "See %1$s here" and systemInfo "Info", start is
        // 4 and the span is 4 to 8 of "See Info here", which holds only if no "%" comes before the
        // placeholder.
        val systemInfo = getString(R.string.account_system_info)
        val disclaimer = getString(R.string.feedback_disclaimer)
        val disclaimerString = getString(
            R.string.feedback_disclaimer,
            systemInfo
        )
        val start = disclaimer.indexOf("%", 0)
        val disclaimerSpannable = SpannableString(disclaimerString)

        disclaimerSpannable.setSpan(
            ForegroundColorSpan(
                ContextCompat.getColor(
                    requireContext(),
                    R.color.view_color
                )
            ),
            start,
            start + systemInfo.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )

        val disclaimerText =
            view.findViewById<TextView>(R.id.privacy_terms_info_text)
        disclaimerText.text = disclaimerSpannable;

        // Set on the activity's window, so the layout is not resized or moved for the keyboard on
        // this screen and wherever the window is shared.
        activity?.window?.setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING
        )
        // These loads feed the LiveData observed in onCreate, so the view model holds pending
        // punches, unsynced locations and history before the user sends.
        MyApplication.instance.punchManager.loadRepoPunchList()
        MyApplication.instance.punchManager.loadLast50Punches()
        MyApplication.instance.punchLocationManager.loadUnsyncedLocations()

        val viewSystemInfoText =
            view.findViewById<TextView>(R.id.view_system_info_text)
        // The system info page is added over feedback_view with a back-stack entry; its back
        // listener is this fragment, so its back action reaches onClick, which pops it and shows
        // the toolbar button again.
        viewSystemInfoText.setOnSafeClickListener {
            val systemInfoFragment =
                SystemInfoFragment()
            val fm = childFragmentManager.beginTransaction()
            systemInfoFragment.onBackClickListener = this
            setToolbarButtonVisible(false)
            fm.add(R.id.feedback_view, systemInfoFragment)
                .addToBackStack(getString(R.string.system_information))
            fm.commit()
        }

        val attachmentNameText =
            view.findViewById<TextView>(R.id.attachment_name_text)
        attachmentNameText.setOnSafeClickListener {
            showScreenshotFragment(attachmentUri)
        }

        val deleteAttachmentButton =
            view.findViewById<Button>(R.id.delete_attachment_btn)
        deleteAttachmentButton.setOnSafeClickListener {
            // The first lambda runs on Delete and clears the label, the uri and the attachment
            // row; the second, for Cancel, does nothing.
            showConfirm(
                "", getString(R.string.are_you_sure_to_delete_screenshot),
                getString(R.string.delete),
                getString(R.string.cancel),
                {
                    attachmentNameText.text =
                        getString(R.string.attachment, "")
                    attachmentUri = null
                    view.findViewById<ConstraintLayout>(R.id.attachment_layout).visibility =
                        View.INVISIBLE
                },
                {

                })
        }

        val attachScreenshotLayout =
            view.findViewById<ConstraintLayout>(R.id.attach_screenshot_layout)
        attachScreenshotLayout.setOnSafeClickListener {
            pickingImage = true
            val intent = Intent(Intent.ACTION_PICK)
            intent.type = "image/*"
            startActivityForResult(intent, pickImageRequestCode)
        }

        // The send button lives in the activity's toolbar, not in this fragment's layout, so if no
        // toolbar is found no send handler is set.
        val toolbar = activity?.findViewById<Toolbar>(R.id.toolbar)
        val rightBtn = toolbar?.findViewById<TextView>(R.id.right_button)
        rightBtn?.setOnSafeClickListener {
            // Any result other than true, including null, takes the offline alert branch and
            // nothing is sent.
            if (NetworkUtils.isConnected() == true) {
                // Body is the prefix, ". " and the typed text; prefix "Feedback" and input "Clock
                // is late" give "Feedback. Clock is late".
                var feedbackText =
                    getString(R.string.feedback_text) + ". "
                val editText =
                    view.findViewById<EditText>(R.id.feedback_text)
                feedbackText += editText.text?.toString()
                val includeSystemInfoSwitch =
                    view.findViewById<SwitchCompat>(R.id.include_system_info_switch)
                // Diagnostics use the values the observers last put into the view model, so a list
                // whose load has not yet emitted passes as null to the serializers.
                if (includeSystemInfoSwitch.isChecked) {
                    feedbackText += AppUtils.buildDebugReport()
                    feedbackText += "\nUnsynced Punches: \n" + AppUtils.serializeTimeEntries(
                        viewModel.pendingRecords.value
                    )

                    feedbackText += "\nUnsynced Locations: \n" + AppUtils.serializeLocations(
                        viewModel.pendingLocations.value
                    )

                    feedbackText += "\nSynced Punches: \n" + AppUtils.serializeTimeEntries(
                        viewModel.history.value
                    )
                }

                // Size is checked before decoding; above 2500 KB an alert is shown and nothing is
                // sent, so a 3000 KB image stops here.
                if (attachmentUri != null) {
                    val fileSizeKb = AppUtils.getFileSizeKb(attachmentUri!!)

                    if ((fileSizeKb) > 2500) {
                        showAlert(
                            getString(R.string.app_name),
                            getString(R.string.image_size_too_big)
                        )
                    } else {
                        var screenshot = ""
                        if (attachmentUri != null) {
                            // The image is scaled to exactly 720 by 1280 whatever its aspect
                            // ratio, without filtering, then turned into a JPEG string by AppUtils
                            // and embedded in the message text.
                            val bitmap = MediaStore.Images.Media.getBitmap(
                                activity!!.contentResolver,
                                attachmentUri
                            )
                            screenshot = AppUtils.encodeBitmapJpeg(
                                Bitmap.createScaledBitmap(
                                    bitmap,
                                    720,
                                    1280, false
                                )
                            )
                        }
                        // The encoded image goes after the screenshot label, with a blank line on
                        // each side.
                        if (screenshot.isNotEmpty()) {
                            feedbackText += getString(R.string.screenshot) + "\n" +
                                    "\n" + screenshot + "\n" + "\n"
                        }
                        // The progress message stays up until one of the callbacks calls
                        // hideSpinner.
                        showSpinner("", false)
                        // subscribeOn moves the request to an io thread and nothing moves the
                        // result back, so both callbacks start off the main thread and post their
                        // UI work with runOnUiThread.
                        MyApplication.instance.serverApi.sendFeedback(feedbackText)
                            .subscribeOn(Schedulers.io())
                            .subscribe(
                                FeedbackSentCallback(
                                    this
                                ), FeedbackErrorCallback(this)
                            )
                    }
                } else {
                    // With no attachment the same request is sent without the size check or image
                    // step.
                    showSpinner("", false)
                    MyApplication.instance.serverApi.sendFeedback(feedbackText)
                        .subscribeOn(Schedulers.io())
                        .subscribe(
                            FeedbackSentCallback(
                                this
                            ), FeedbackErrorCallback(this)
                        )
                }
            } else {
                showAlert(
                    getString(R.string.app_name),
                    getString(R.string.no_internet_connection)
                )
            }
        }

        val includeSystemInfoSwitch =
            view.findViewById<SwitchCompat>(R.id.include_system_info_switch)
        // INVISIBLE keeps the link's space in the layout, so the form does not shift when the
        // switch is toggled.
        includeSystemInfoSwitch.setOnCheckedChangeListener { _, _ ->
            if (view.findViewById<SwitchCompat>(R.id.include_system_info_switch).isChecked) {
                view.findViewById<TextView>(R.id.view_system_info_text).visibility =
                    View.VISIBLE
            } else {
                view.findViewById<TextView>(R.id.view_system_info_text).visibility =
                    View.INVISIBLE
            }
        }

        // Same view as attachmentNameText; the label is refilled from attachmentName, which
        // survives while this fragment instance does.
        val fileNameText =
            view.findViewById<TextView>(R.id.attachment_name_text)
        fileNameText.text =
            getString(R.string.attachment, attachmentName)

        // Server address comes from the "LoginInfo" preferences, with the SERVER_URL resource as
        // the default when no value is stored.
        val sp = MyApplication.instance.applicationContext.getSharedPreferences(
            "LoginInfo",
            Context.MODE_PRIVATE
        )
        val serverUrl = sp.getString(
            "server_url",
            MyApplication.instance.getString(R.string.SERVER_URL)
        )
        // A relative resource such as "/terms" is joined to the server address, and "?locale="
        // with AppUtils.getLocaleString() is added either way; the privacy URL below is built the
        // same way.
        var termsUrl = getString(R.string.TERMS_URL)
        if (!termsUrl.startsWith("http")) {
            termsUrl =
                serverUrl + getString(R.string.TERMS_URL)
        }
        termsUrl += "?locale=" + AppUtils.getLocaleString()
        var privacyUrl = getString(R.string.PRIVACY_URL)
        if (!privacyUrl.startsWith("http")) {
            privacyUrl =
                serverUrl + getString(R.string.PRIVACY_URL)
        }
        privacyUrl += "?locale=" + AppUtils.getLocaleString()

        val privacyTermsInfoText =
            view.findViewById<TextView>(R.id.privacy_terms_info_text)
        // Each link label in the disclaimer opens its page through the matching listener, which
        // calls showWebLinkFragment with the URL built above.
        privacyTermsInfoText.setClickableLinks(
            true,
            Pair(
                getString(R.string.terms_of_service_link),
                TermsLinkClickListener(
                    this,
                    termsUrl
                )
            ),
            Pair(
                getString(R.string.privacy_policy_link),
                PrivacyLinkClickListener(
                    this,
                    privacyUrl
                )
            )
        )

        setToolbarButtonVisible(true)
        val toolbarTitle = toolbar?.findViewById<TextView>(R.id.toolbar_title)
        toolbarTitle?.text = getString(R.string.send_feedback)
        // Any stored uri is dropped, so a recreated view starts with nothing to attach to the next
        // send.
        attachmentUri = null
        AppUtils.logEvent(
            getString(R.string.category_ui),
            getString(R.string.oncreateview),
            getString(R.string.feedbackfragment), 0L
        )
    }

    override fun onResume() {
        super.onResume()
        val toolbar = activity?.findViewById<Toolbar>(R.id.toolbar)
        val rightBtn = toolbar?.findViewById<TextView>(R.id.right_button)
        // Undoes the hiding done by onPause when the fragment returns to the foreground.
        rightBtn?.let { it.isVisible = true }
    }

    override fun onPause() {
        super.onPause()

        // The toolbar belongs to the activity, so the button is hidden when leaving this screen,
        // except while the image picker is open.
        if (!pickingImage) {
            val toolbar = activity?.findViewById<Toolbar>(R.id.toolbar)
            val rightBtn = toolbar?.findViewById<TextView>(R.id.right_button)
            rightBtn?.let { it.isVisible = false }
        }
        pickingImage = false
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // A cancelled pick or another request code leaves the current attachment unchanged; when
        // data is null, attachmentUri becomes null and showScreenshotFragment returns early.
        if (resultCode == Activity.RESULT_OK && requestCode == pickImageRequestCode) {
            attachmentUri = data?.data
            attachmentName = AppUtils.getFileName(attachmentUri)
            val attachmentNameText =
                view!!.findViewById<TextView>(R.id.attachment_name_text)
            attachmentNameText.text = getString(
                R.string.attachment,
                attachmentName
            )
            view!!.findViewById<ConstraintLayout>(R.id.attachment_layout).visibility =
                View.VISIBLE
            showScreenshotFragment(attachmentUri)
        }
    }

    /**
     * Success handler for sendFeedback; it ignores the response value and holds the fragment, so
     * nothing runs if the fragment is no longer attached to an activity.
     */
    private class FeedbackSentCallback(private val fragment: FeedbackFragment) :
        Consumer<Any?> {
        override fun accept(t: Any?) {
            fragment.activity?.runOnUiThread {
                fragment.hideSpinner()
                // The form is reset only while its view exists; after navigating away it is gone.
                if (fragment.view != null) {
                    val editText =
                        fragment.requireView()
                            .findViewById<EditText>(R.id.feedback_text)
                    // After a send the form goes back to an empty message, the system info switch
                    // turned on and no attachment.
                    editText.text.clear()
                    fragment.requireView()
                        .findViewById<SwitchCompat>(R.id.include_system_info_switch)
                        .isChecked = true
                    clearAttachment(fragment)
                }
                fragment.showAlert(
                    "",
                    fragment.requireContext().resources.getString(R.string.thanks_for_your_feedback)
                )
            }
        }
    }

    /**
     * Every error, of any cause, hides the spinner and shows the no-connection message.
     */
    private class FeedbackErrorCallback(private val fragment: FeedbackFragment) :
        Consumer<Any?> {
        override fun accept(t: Any?) {
            fragment.activity?.runOnUiThread {
                fragment.hideSpinner()
                fragment.showAlert(
                    "",
                    fragment.requireContext()
                        .resources.getString(R.string.no_internet_connection)
                )
            }
        }
    }

    /**
     * Opens the privacy page; the title resource is also used as the back-stack name in
     * showWebLinkFragment.
     */
    private class PrivacyLinkClickListener(private val fragment: FeedbackFragment, private val url: String?) :
        View.OnClickListener {
        override fun onClick(v: View?) {
            val title = fragment.getString(R.string.privacy_policy_link)
            showWebLinkFragment(fragment, url, title)
        }
    }

    /**
     * Same as PrivacyLinkClickListener, but with the terms URL and title.
     */
    private class TermsLinkClickListener(private val fragment: FeedbackFragment, private val url: String?) :
        View.OnClickListener {
        override fun onClick(v: View?) {
            val title = fragment.getString(R.string.terms_of_service_link)
            showWebLinkFragment(fragment, url, title)
        }
    }

    /**
     * A null uri does nothing, so tapping the label with no attachment opens no preview.
     */
    private fun showScreenshotFragment(uri: Uri?) {
        if (uri == null) {
            return
        }
        val fragment =
            ScreenshotFragment()
        val fm: FragmentTransaction =
            childFragmentManager.beginTransaction()
        // The preview's click goes to onClick, which closes it and shows the toolbar button again.
        fragment.clickListener = this
        fragment.imageUri = uri
        setToolbarButtonVisible(false)

        fm.add(R.id.feedback_view, fragment)
            .addToBackStack(getString(R.string.screenshotfragment))
        fm.commit()
    }

    /**
     * Shared back action for all three child pages: pops the top back-stack entry and shows the
     * toolbar and send button again.
     */
    override fun onClick(v: View?) {
        childFragmentManager.popBackStack()
        setToolbarButtonVisible(true)
    }

    /**
     * Calls setActionBarVisible and sets the send button to the same state, so a child page shows
     * neither.
     */
    private fun setToolbarButtonVisible(visible: Boolean) {
        setActionBarVisible(visible)
        val toolbar = activity?.findViewById<Toolbar>(R.id.toolbar)
        val rightBtn = toolbar?.findViewById<TextView>(R.id.right_button)
        rightBtn?.let { it.isVisible = visible }
    }

    companion object {
        /**
         * Logs the URL before opening it; a null url is passed on as an empty string, and the page
         * is stacked over feedback_view with its title as the back-stack name.
         */
        private fun showWebLinkFragment(fragment: FeedbackFragment, url: String?, title: String) {
            AppUtils.logEvent(
                fragment.getString(R.string.category_ui),
                fragment.getString(R.string.showurl) + " " + url,
                fragment.getString(R.string.feedbackfragment), 0L
            );
            val viewUrlFragment = ViewUrlFragment()
            val fm: FragmentTransaction =
                fragment.childFragmentManager.beginTransaction()
            viewUrlFragment.url = url ?: ""
            viewUrlFragment.title = title
            viewUrlFragment.onBackClickListener = fragment
            fragment.setToolbarButtonVisible(false)

            fm.add(R.id.feedback_view, viewUrlFragment)
                .addToBackStack(title)
            fm.commit()
        }

        /**
         * Does the same as the delete confirmation; it uses requireView, so the caller must check
         * that the view exists, as FeedbackSentCallback does.
         */
        private fun clearAttachment(fragment: FeedbackFragment) {
            val attachmentNameText =
                fragment.requireView().findViewById<TextView>(R.id.attachment_name_text)
            attachmentNameText.text =
                fragment.getString(R.string.attachment, "")
            fragment.attachmentUri = null
            fragment.requireView()
                .findViewById<ConstraintLayout>(R.id.attachment_layout).visibility =
                View.INVISIBLE
        }
    }
}
