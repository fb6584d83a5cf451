package com.norvinia.time_and_attendance.fragment

import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import com.norvinia.time_and_attendance.R
import com.norvinia.time_and_attendance.events.errors.CountError
import com.norvinia.time_and_attendance.events.errors.DefaultCountError
import com.norvinia.time_and_attendance.events.errors.NetworkError
import com.norvinia.time_and_attendance.events.errors.NoConnectionError
import com.norvinia.time_attendance.views.GhWebView

import io.reactivex.functions.Consumer

/**
 * Receives every event on the bus. The requestId must equal this fragment's page type, so only the
 * matching page reacts to the two error types.
 */
class WebContentEventListener(private val fragment: WebContentFragment):Consumer<Any> {

  override fun accept(event: Any?) {
    if (event is DefaultCountError && event.requestId == fragment.getPageType()) {
      fragment.activity?.runOnUiThread {
        WebContentFragment.showInvalidTokenError(fragment)
      }
    } else if (event is CountError && event.requestId == fragment.getPageType()) {
      fragment.activity?.runOnUiThread {
        WebContentFragment.showServerError(fragment)
      }
    } else if (event is NetworkError || event is NoConnectionError) fragment.activity?.runOnUiThread {//Network error
      // NetworkError is not filtered by page, so every subscribed fragment that shows a view shows
      // the no-network screen; one without a view (e.g. in the back stack) is skipped.
      val view = fragment.view ?: return@runOnUiThread
      view.findViewById<View>(R.id.no_network_layout).visibility =
        View.VISIBLE
      view.findViewById<GhWebView>(R.id.webview).visibility = View.GONE
      fragment.setPageLoaded(false)
      val activity = fragment.activity as? AppCompatActivity
      activity?.supportActionBar?.show()
      activity?.let {
        it.findViewById<Toolbar>(R.id.toolbar)?.findViewById<TextView>(R.id.toolbar_title)?.let { textView ->
          textView.text =
            fragment.getString(R.string.webview_title, fragment.getString(fragment.getPageType()))
        }
      }
    }
  }
}
