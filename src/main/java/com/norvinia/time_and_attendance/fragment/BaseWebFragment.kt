package com.norvinia.time_and_attendance.fragment

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.JsResult
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.core.view.isVisible
import com.norvinia.time_and_attendance.R
import com.norvinia.time_and_attendance.activity.NavigationActivity
import com.norvinia.time_and_attendance.events.EventBus
import com.norvinia.time_and_attendance.events.errors.FileChooserError
import com.norvinia.time_and_attendance.events.errors.JsAlertError
import com.norvinia.time_and_attendance.events.errors.JsConfirmError
import com.norvinia.time_and_attendance.events.errors.NoConnectionError
import com.norvinia.time_and_attendance.network.NetworkUtils
import com.norvinia.time_and_attendance.util.AppUtils
import com.norvinia.time_and_attendance.util.WebAppInterface

/**
 * Shared setup for web pages: a JavaScript bridge, a file-chooser and dialog chrome client, and
 * loading and toolbar handling.
 */
abstract class BaseWebFragment : WebContentFragment()
{
    /**
     * Initialize the fragment
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Exit if already initialized
        if (getRootView() != null && isPageLoaded() && !hasFcmParameters())
        {
            // Show / hide the container
            checkContainerShown()

            // Update the toolbar state
            updateToolbar(getRootView())

            // Return the initialized view
            return getRootView()
        }
        // Reached when there is no cached view, when the page has not loaded, or when FCM parameters
        // are present, so the view is rebuilt.
        setPageLoaded(false)

        // Run the base method
        contentView = super.onCreateView(inflater, container, savedInstanceState)

        // Create the javascript interface
        val jsInterface = WebAppInterface(context!!)
        // The handlers below cast the host activity, so this fragment must be hosted by
        // NavigationActivity.
        jsInterface.externalLinkHandler = this
        spinnerLayout?.let { it.isVisible = false }

        // Allow it to show / hide the toolbar
        jsInterface.drawerHandler = activity as NavigationActivity

        // Allow it to display the page
        jsInterface.pageShownHandler = activity as NavigationActivity

        // Set the page type
        jsInterface.requestId = getPageType()

        // Page scripts reach jsInterface through the global name "Android".
        this.webView!!.addJavascriptInterface(jsInterface, "Android")

        AppUtils.logEvent(
            getString(R.string.category_ui),
            getString(R.string.oncreateview) + getUrl(),
            getString(R.string.baseschedulefragment),
            0L
        )

        // Called only after the bridge is registered, so content can use it.
        onContentReady(this.contentView!!)

        // Return the view
        return contentView
    }

    /**
     * Displays the web content based on the network
     * connection followed by displaying the toolbar
     */
    override fun onPageLoaded(errored : Boolean) {
        // Run the base method
        super.onPageLoaded(errored)

        // Show the toolbar when no network
        if (!NetworkUtils.isConnected()!!)
        {
            // Show the error message
            EventBus.post(NoConnectionError())

            // Not loaded
            setPageLoaded(false)
            // When offline, the error is posted, the page is marked not loaded and the toolbar is refreshed,
            // whatever the errored value.
            updateToolbar(this.contentView)
        }
        else if(!errored)
        {
            // Loaded without error while online: the container state is rechecked and the page
            // counts as loaded.
            checkContainerShown()
            setPageLoaded(true)
        }
    }

    /**
     * Listener when alert dismissed
     */
    override fun onJsAlertClosed()
    {
        // Allow the pending javascript alert to be confirmed
        if (pendingJsResult != null)
        {
            // The page's script waits until its JsResult is confirmed or cancelled.
            pendingJsResult?.confirm()
            pendingJsResult = null
        }
    }

    /**
     * Listener when a JavaScript confirm is answered
     */
    override fun onJsConfirmAnswered(confirmed: Boolean)
    {
        // Confirm or cancel current alert
        if (pendingJsResult != null)
        {
            // True confirms the pending dialog; false cancels it.
            if (confirmed)
            {
                // Confirm the pending alert
                pendingJsResult?.confirm()
            }
            else
            {
                // Cancel the pending alert
                pendingJsResult?.cancel()
            }
            pendingJsResult = null
        }
    }

    /**
     * Listener for when the activity returns a result,
     * which is passed on to the pending file chooser callback
     */
    override fun onActivityResult(result: Pair<Int, Intent?>) {
        // Pass the result to the file chooser
        if (filePathCallback != null)
        {
            // parseResult turns the result code and intent into the selected Uris, or null when
            // nothing was picked.
            filePathCallback?.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(result.first, result.second))
        }
        // Cleared on every result so each callback receives at most one value.
        filePathCallback = null
    }

    /**
     * Returns a FileChooseChromeClient for handling events
     */
    override fun createWebChromeClient(): WebChromeClient {
        return FileChooserChromeClient()
    }


    /**
     * Writes the companion fields, so only one pending alert and one file callback exist across
     * all instances.
     */
    class FileChooserChromeClient : WebChromeClient() {
        /**
         * Show the chooser of options to get a file attachment
         */
        override fun onShowFileChooser(webView: WebView?, filePathCallback: ValueCallback<Array<Uri>>?, fileChooserParams: WebChromeClient.FileChooserParams?): Boolean {

            // Cancel any pending callbacks
            if (BaseWebFragment.filePathCallback != null)
            {
                // An earlier chooser still waiting is answered with null before the new callback
                // replaces it.
                BaseWebFragment.filePathCallback?.onReceiveValue(null)
                BaseWebFragment.filePathCallback = null
            }

            // Save the current one
            BaseWebFragment.filePathCallback = filePathCallback


            // Show the selector
            EventBus.post(FileChooserError())
            // Returning true tells WebView the app will answer filePathCallback.
            return true
        }

        /**
         * Override the onJsAlert to perform the AlertBox instead
         */
        override fun onJsAlert(view: WebView?, url: String?, message: String?, result: JsResult?): Boolean {

            // Allow any attached result code to finish when the message is displayed; an earlier
            // one still waiting is cancelled first, so its page is not left blocked.
            pendingJsResult?.cancel()
            pendingJsResult = result

            // Display the alert
            val error = JsAlertError()
            error.message = message
            EventBus.post(error)

            // Returning true suppresses WebView's own dialog. The page waits on pendingJsResult.
            return true
        }

        /**
         * Override the onJsConfirm
         */
        override fun onJsConfirm(view: WebView?, url: String?, message: String?, result: JsResult?): Boolean {

            // Allow any attached result code to finish when the message is confirmed; an earlier
            // one still waiting is cancelled first.
            pendingJsResult?.cancel()
            pendingJsResult = result

            // Display the cancel / confirm dialog
            val error = JsConfirmError()
            error.message = message
            EventBus.post(error)
            // A newer dialog replaces pendingJsResult; only the most recent one is resolved by
            // onJsAlertClosed or onJsConfirmAnswered, once.
            return true
        }
    }

    override fun onDestroyView(){
        super.onDestroyView()
    }

    /**
     * Shared by every BaseWebFragment subclass and instance.
     */
    companion object
    {
        /**
         * Stores the javascript alert result callback to fire when the
         * OK button is pressed or when the interface is disappearing
         */
        private var pendingJsResult: JsResult? = null

        /**
         * Stores a reference to the file path to be returned on selection
         */
        private var filePathCallback: ValueCallback<Array<Uri>>? = null

    }
}
