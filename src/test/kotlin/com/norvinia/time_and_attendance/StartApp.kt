/*
 * Runs the app from its launcher activity against a locally started stub backend and prints what
 * each screen shows. The start method owns the whole walk: each pass drains the main looper,
 * prints the current activity through show, then builds whatever activity the current one started,
 * and stops once none was started. show prints the visible fragment tree through fragments and the
 * visible texts through texts, both recursive over their children.
 */
package com.norvinia.time_and_attendance

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubbackend.StubBackend

/**
 * The README's start command (./build.sh start), not a test: starts the stub backend on localhost (port from the
 * system property stub.port, default 8080, the SERVER_URL setting) and the manifest's launcher under Robolectric as
 * a device would, follows the activities it starts, and prints each one's fragments and visible texts.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {

    @Test
    fun start() {
        Backend.device()
        val backend = StubBackend.start(Integer.getInteger("stub.port", 8080))
        try {
            var activity: Activity = Robolectric.buildActivity(com.zenrador.hcm.MainActivity::class.java).setup().get()
            while (true) {
                // Idling first lets posted work, such as a deferred startActivity, run before the
                // activity is printed and its next started intent is read.
                shadowOf(Looper.getMainLooper()).idle()
                show(activity)
                // Robolectric's nextStartedActivity removes the intent it returns, so each started
                // activity is followed once; null ends the walk.
                val next: Intent = shadowOf(activity).nextStartedActivity ?: break
                activity = Robolectric.buildActivity(Class.forName(next.component!!.className) as Class<Activity>, next).setup().get()
            }
        } finally {
            // Runs even when building an activity throws, so the stub's port is released.
            backend.stop()
        }
    }

    private fun show(activity: Activity) {
        println("Activity: " + activity.javaClass.name)
        if (activity is FragmentActivity) fragments(activity.supportFragmentManager.fragments, "  ")
        texts(activity.window.decorView, "  ")
    }

    private fun fragments(list: List<Fragment>, indent: String) {
        for (f in list) {
            // A hidden fragment is skipped together with all of its child fragments.
            if (!f.isVisible) continue
            println(indent + "Fragment: " + f.javaClass.name)
            fragments(f.childFragmentManager.fragments, "$indent  ")
        }
    }

    private fun texts(view: View, indent: String) {
        if (view.visibility != View.VISIBLE) return
        if (view is TextView) {
            // An empty text falls back to the hint in brackets, e.g. an empty field hinted Email
            // prints [Email]; with neither, the empty result is not printed.
            val text = view.text?.toString().orEmpty().ifEmpty { view.hint?.let { "[$it]" } ?: "" }
            if (text.isNotBlank()) println(indent + view.javaClass.simpleName + ": " + text)
        }
        // Children keep the same indent, so texts print flat under their activity while fragments
        // nest one level per child manager.
        if (view is ViewGroup) for (i in 0 until view.childCount) texts(view.getChildAt(i), indent)
    }
}
