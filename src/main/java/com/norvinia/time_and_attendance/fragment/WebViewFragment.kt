/*
 * Hosts a web page in a fragment, attaching a JavaScript bridge, a custom WebChromeClient and an
 * image-saving context menu to the WebView from WebContentFragment. onCreateView either reuses an
 * already loaded root view or builds a new one and registers the bridge, and onPageLoaded uses
 * connectivity to decide whether the page counts as loaded. File chooser, alert and confirm
 * requests from the page are caught by WebChromeHandler, which stores the pending callback or
 * JsResult in companion fields and posts an event on EventBus. The answer later comes back through
 * onActivityResult, onFilesPicked, onJsAlertClosed or onJsConfirmAnswered, and because that state
 * lives in the companion, every instance shares it.
 */
package com.norvinia.time_and_attendance.fragment

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.view.ContextMenu
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.webkit.JsResult
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView

import androidx.core.content.ContextCompat
import androidx.core.view.isVisible

import com.norvinia.time_and_attendance.R
import com.norvinia.time_and_attendance.activity.NavigationActivity
import com.norvinia.time_and_attendance.events.EventBus
import com.norvinia.time_and_attendance.events.errors.FileChooserError
import com.norvinia.time_and_attendance.events.errors.JsAlertError
import com.norvinia.time_and_attendance.events.errors.JsConfirmError
import com.norvinia.time_and_attendance.events.errors.NoConnectionError
import com.norvinia.time_and_attendance.network.NetworkUtils
import com.norvinia.time_and_attendance.notification.NotificationHelper
import com.norvinia.time_and_attendance.util.AppUtils
import com.norvinia.time_and_attendance.util.WebAppInterface

import java.io.File
import java.io.FileOutputStream

abstract class WebViewFragment : WebContentFragment() {

    @JvmField
    val storagePermissionRequestCode = 108

    override fun onCreateView(
        inflater: LayoutInflater,
        group: ViewGroup?,
        bundle: Bundle?
    ): View? {
        val view = getRootView()
        // An existing root view is reused only when the page has finished loading and
        // hasFcmParameters() is false; that path skips inflating and bridge setup and only
        // refreshes the container, toolbar and notifications.
        if (view != null && isPageLoaded() && !hasFcmParameters()) {
            checkContainerShown()
            updateToolbar(view)
            NotificationHelper.cancelAllNotifications()
            return view
        }

        // Marks the page unloaded before inflating, so only a later successful onPageLoaded marks
        // it loaded again.
        setPageLoaded(false)
        contentView = super.onCreateView(inflater, group, bundle)

        val context = context!!
        val appInterface = WebAppInterface(context)
        
        spinnerLayout?.let { layout ->
            layout.isVisible = false
        }
        
        // The host activity must be a NavigationActivity, or each cast throws; that activity
        // receives the bridge's drawer, page-shown and chat-count calls.
        appInterface.drawerHandler = activity as NavigationActivity
        appInterface.pageShownHandler = activity as NavigationActivity
        appInterface.chatCountHandler = activity as NavigationActivity
        appInterface.requestId = getPageType()
        
        // Page scripts reach appInterface through the global name Android.
        webView!!.addJavascriptInterface(appInterface, "Android")
        // Long presses on the WebView now reach onCreateContextMenu below.
        webView!!.setOnCreateContextMenuListener(this)
        
        AppUtils.logEvent(
            getString(R.string.category_ui),
            getString(R.string.oncreateview) + " " + getUrl(),
            getString(R.string.basechatroomfragment),
            0L
        )
        
        // Runs last, once the bridge and menu listener are in place.
        onContentReady(contentView!!)
        
        return contentView
    }

    /**
     * Returns a fresh handler on each call; as a nested class it reaches fragment state only
     * through the companion fields.
     */
    override fun createWebChromeClient(): WebChromeClient = WebChromeHandler()
    
    override fun onPageLoaded(errored: Boolean) {
        super.onPageLoaded(errored)
        // Throws if isConnected() returns null. Being offline takes precedence over the errored
        // flag. When connected and errored, only the super call runs.
        val connected = NetworkUtils.isConnected()!!
        
        // Being offline also keeps the page marked unloaded, so the next onCreateView rebuilds the
        // view instead of reusing it.
        if (!connected) {
            EventBus.post(NoConnectionError())
            setPageLoaded(false)
            updateToolbar(contentView)
        } else if (!errored) {
            checkContainerShown()
            setPageLoaded(true)
            NotificationHelper.cancelAllNotifications()
        }
    }
    
    override fun onCreateContextMenu(menu: ContextMenu, view: View, menuInfo: ContextMenu.ContextMenuInfo?) {
        super.onCreateContextMenu(menu, view, menuInfo)

        val hitTestResult = webView?.hitTestResult
        
        // Options are added only for a plain image or an image inside a link; any other hit type
        // leaves the menu empty.
        if (hitTestResult != null && hitTestResult.type == WebView.HitTestResult.IMAGE_TYPE ||
            hitTestResult != null && hitTestResult.type == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE
        ) {
            menu.setHeaderTitle(getString(R.string.select_option))
            val hitTest = hitTestResult
            
            menu.add(0, 1, 0, R.string.save_image)
                .setOnMenuItemClickListener(object : MenuItem.OnMenuItemClickListener {
                    override fun onMenuItemClick(item: MenuItem): Boolean {
                        // Permission is checked when Save is chosen, not when the menu is built.
                        val hasPermission = ContextCompat.checkSelfPermission(
                            requireContext(),
                            "android.permission.WRITE_EXTERNAL_STORAGE"
                        )
                        
                        if (hasPermission == PackageManager.PERMISSION_GRANTED) {
                            val extra = hitTest.extra
                            // Drop the fixed-length prefix in front of the encoded image data
                            val base64Image = extra?.substring(23)
                            // A null extra becomes an empty string; the save goes ahead only if
                            // decodeBase64Image returns a bitmap.
                            val bitmap = AppUtils.decodeBase64Image(base64Image ?: "", false)
                            
                            if (bitmap != null) {
                                val ctx = requireContext()
                                // On Android 10 and later the MediaStore entry is inserted as
                                // pending, written, and then released by updating is_pending to
                                // false; if insert returns null, nothing is written.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                    val contentValues = AppUtils.buildImageContentValues()
                                    contentValues.put("relative_path", "Pictures/")
                                    contentValues.put("is_pending", true)
                                    val uri = ctx.contentResolver.insert(
                                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                        contentValues
                                    )
                                    if (uri != null) {
                                        val outputStream = ctx.contentResolver.openOutputStream(uri)
                                        AppUtils.saveBitmapAsPng(bitmap, outputStream)
                                        contentValues.put("is_pending", false)
                                        ctx.contentResolver.update(uri, contentValues, null, null)
                                    }
                                } else {
                                    // On older versions the PNG goes straight into the external
                                    // storage root, named with the current milliseconds plus
                                    // ".png", and is then registered with MediaStore through the
                                    // _data column.
                                    val dir = File(Environment.getExternalStorageDirectory().toString())
                                    if (!dir.exists()) {
                                        dir.mkdirs()
                                    }
                                    val fileName = System.currentTimeMillis().toString() + ".png"
                                    val outputFile = File(dir, fileName)
                                    val outputStream = FileOutputStream(outputFile)
                                    AppUtils.saveBitmapAsPng(bitmap, outputStream)
                                    val absolutePath = outputFile.absolutePath
                                    if (absolutePath != null) {
                                        val contentValues = AppUtils.buildImageContentValues()
                                        contentValues.put("_data", outputFile.absolutePath)
                                        ctx.contentResolver.insert(
                                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                            contentValues
                                        )
                                    }
                                }
                            }
                        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            // Asks for both storage permissions; this click saves nothing, so the
                            // user must choose Save again once permission is granted. Below M no
                            // request is made.
                            requestPermissions(
                                arrayOf(
                                    "android.permission.WRITE_EXTERNAL_STORAGE",
                                    "android.permission.READ_EXTERNAL_STORAGE"
                                ),
                                storagePermissionRequestCode
                            )
                        }
                        // Returns false whether or not anything was saved, so the click is never
                        // reported as consumed.
                        return false
                    }
                })
                
            // The cancel item's listener does nothing; choosing it only closes the menu.
            menu.add(0, 2, 0, R.string.cancel)
                .setOnMenuItemClickListener(NoOpMenuListener)
        }
    }
    
    override fun onJsAlertClosed() {
        // Releases the page's blocked alert(); nothing happens when no result is pending.
        jsResult?.confirm()
    }
    
    override fun onJsConfirmAnswered(confirmed: Boolean) {
        if (jsResult != null) {
            // The page's confirm() receives true on confirm and false on cancel.
            if (confirmed) {
                jsResult?.confirm()
            } else {
                jsResult?.cancel()
            }
        }
    }
    
    override fun onActivityResult(result: Pair<Int, Intent?>) {
        // Null data, such as from a cancelled picker, answers the chooser with null; otherwise
        // parseResult turns the result code and Intent into URIs. The callback is cleared in both
        // cases so each request is answered once.
        if (result.second != null) {
            fileCallback?.let { callback ->
                val params = WebChromeClient.FileChooserParams.parseResult(
                    result.first,
                    result.second
                )
                callback.onReceiveValue(params)
            }
        } else {
            fileCallback?.onReceiveValue(null)
        }
        fileCallback = null
    }

    override fun onFilesPicked(uris: Array<Uri>) {
        // Hands the picked URIs straight to the pending chooser, then clears it.
        fileCallback?.onReceiveValue(uris)
        fileCallback = null
    }

    class WebChromeHandler : WebChromeClient() {
        override fun onShowFileChooser(
            view: WebView?,
            callback: ValueCallback<Array<Uri>>?,
            params: FileChooserParams?
        ): Boolean {
            // Any earlier unanswered chooser gets null before it is replaced, so that request is
            // not left open.
            fileCallback?.let { previousCallback ->
                previousCallback.onReceiveValue(null)
                fileCallback = null
            }
            
            fileCallback = callback
            val event = FileChooserError()
            event.message = "show_source"
            EventBus.post(event)
            // Returning true tells WebView the app will answer the callback itself; picking is
            // left to whoever listens for the posted event.
            return true
        }
        
        override fun onJsAlert(
            view: WebView?,
            url: String?,
            message: String?,
            result: JsResult?
        ): Boolean {
            // Returning true stops WebView from drawing its own dialog, and the script waits until
            // the stored result is confirmed or cancelled.
            jsResult = result
            val event = JsAlertError()
            event.message = message
            EventBus.post(event)
            return true
        }
        
        override fun onJsConfirm(
            view: WebView?,
            url: String?,
            message: String?,
            result: JsResult?
        ): Boolean {
            // Alerts and confirms share one jsResult slot, so a newer request replaces an older
            // unanswered one.
            jsResult = result
            val event = JsConfirmError()
            event.message = message
            EventBus.post(event)
            return true
        }
    }

    private object NoOpMenuListener : MenuItem.OnMenuItemClickListener {
        override fun onMenuItemClick(item: MenuItem): Boolean = false
    }
    
    companion object {
        /**
         * Each field holds a single pending request for all instances; a new request overwrites
         * the old one.
         */
        private var fileCallback: ValueCallback<Array<Uri>>? = null
        private var jsResult: JsResult? = null
    }
}
