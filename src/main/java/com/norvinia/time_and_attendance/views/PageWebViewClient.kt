/*
 * Tracks whether the current page load hit an error and reports that flag to the listener when
 * loading finishes. onPageStarted clears the flag for each new load whose URL is not a data: URL,
 * and the HTTP-error callback and the four-argument error callback set it. The four-argument
 * callback also replaces the failed page with a blank data page, so the flag it set survives that
 * page's start. On finish, injected script hands the page markup to window.Android.getHTML, and
 * then onPageLoaded receives the flag.
 */
package com.norvinia.time_and_attendance.views

import android.graphics.Bitmap
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

import com.norvinia.time_and_attendance.callbacks.BooleanCallback

class PageWebViewClient(webContentListener: BooleanCallback) :WebViewClient() {
    private var pageErrored=false
    private val listener: BooleanCallback? = webContentListener

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        // Each new load starts with no error, so an earlier failure does not carry over; the blank
        // page loaded in place of a failed one keeps that failure.
        if (url?.startsWith("data:") != true) pageErrored=false
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        // innerHTML leaves out the root element itself, so the script wraps the markup in html
        // tags again before passing it to the JavaScript interface.
        view?.loadUrl("javascript:window.Android.getHTML('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>');")
        // This also runs when the blank replacement page finishes, and then it reports true
        // because the flag was kept.
        listener?.onPageLoaded(pageErrored)
        super.onPageFinished(view, url)
    }

    override fun onReceivedError(
        view: WebView?,
        request: WebResourceRequest?,
        error: WebResourceError?
    ) {
        super.onReceivedError(view, request, error)

    }

    override fun onReceivedHttpError(
        view: WebView?,
        request: WebResourceRequest?,
        response: WebResourceResponse?
    ) {
        super.onReceivedHttpError(view, request, response)
        pageErrored=true
    }

    /**
     * Stops the failed load and shows an empty HTML page instead. The flag is set first, so it is
     * already true when that page starts and finishes.
     */
    override fun onReceivedError(view: WebView, errorCode: Int, description: String, failingUrl: String) {
        pageErrored=true
        view.stopLoading()
        view.loadData("", "text/html", "utf-8")
    }
}
