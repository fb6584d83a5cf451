/*
 * Helpers that tests call to run the app against a stub server under Robolectric. start prepares
 * the device and points the saved server urls at the stub. login and mfaLogin drive LoginActivity
 * the way a user would. tap, the login helpers and waitUntil all advance the main looper, so
 * posted work and replies from other threads get handled.
 */
package com.norvinia.time_and_attendance

import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.EditText
import com.norvinia.time_and_attendance.activity.LoginActivity
import org.robolectric.Robolectric
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import com.norvinia.time_and_attendance.application.MyApplication
import com.norvinia.time_and_attendance.data.database.AppDataBase
import com.norvinia.time_and_attendance.network.ServerApi
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf
import stubbackend.StubBackend
import java.time.Duration

/** Test support: the stub backend on a free port with the app's server settings pointed at it, and waiting. */
object Backend {

    /** Starts the stub backend and saves it as the server, as the server select dialog does. */
    fun start(): StubBackend {
        device()
        // Port 0 lets the system choose a free port, which is read back through port().
        val backend = StubBackend.start(0)
        val url = "http://127.0.0.1:" + backend.port()
        // Both the main and the AI server url point at the same stub. commit writes synchronously,
        // so the values are stored before initServices runs.
        MyApplication.instance.getSharedPreferences("LoginInfo", 0).edit()
            .putString("server_url", url).putString("aiserver_url", url).commit()
        ServerApi.initServices()
        return backend
    }

    /** What a phone has before the app starts and Robolectric's device lacks. */
    fun device() {
        // the device's id, which a phone has and Robolectric's device leaves empty
        Settings.Secure.putString(MyApplication.instance.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718")
        // WorkManager's initializer, a content provider that the device runs before the app and Robolectric doesn't
        WorkManagerImpl.setDelegate(null)
        // Clearing the delegate lets initialize run again in every test. The executor runs each
        // task on the thread that hands it over, with no thread pool.
        WorkManager.initialize(MyApplication.instance, Configuration.Builder().setExecutor { it.run() }.build())
    }

    /** A new process starts without the open database that a test before it left in AppDataBase's static field. */
    fun freshDatabase() {
        // The private static field is read and written with null as the receiver.
        val instance = AppDataBase::class.java.getDeclaredField("instance").apply { isAccessible = true }
        (instance.get(null) as AppDataBase?)?.close()
        instance.set(null, null)
    }

    /** A user's tap: the app's safe-click buttons drop taps within a second of the last one (or of boot). */
    fun tap(view: View) {
        // idleFor moves the main looper clock forward 1100 ms, past the one-second window, and
        // runs whatever falls due in that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100))
        view.performClick()
    }

    /** The login as a user runs it: the login form, then the intent of the screen it opens (NavigationActivity). */
    fun login(username: String, password: String): Intent {
        val login = submitLoginForm(username, password)
        // peek leaves the intent queued, so nextStartedActivity below still returns it.
        waitUntil("the screen after login") { shadowOf(login).peekNextStartedActivity() != null }
        return shadowOf(login).nextStartedActivity
    }

    /** The MFA login as a user runs it: the login form, then the code the backend sent; the intent of the screen it opens. */
    fun mfaLogin(backend: StubBackend, username: String, password: String): Intent {
        val login = submitLoginForm(username, password)
        // Both must hold: the code field is on screen and the stub has recorded a code to type in.
        waitUntil("the code screen") { login.findViewById<View>(R.id.verification_code)?.isShown == true && backend.lastMfaCode() != null }
        login.findViewById<EditText>(R.id.verification_code).setText(backend.lastMfaCode())
        tap(login.findViewById(R.id.done_button))
        waitUntil("the screen after the code") { shadowOf(login).peekNextStartedActivity() != null }
        return shadowOf(login).nextStartedActivity
    }

    private fun submitLoginForm(username: String, password: String): LoginActivity {
        // setup drives the activity through create, start and resume, so its views exist before
        // the fields are filled.
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<EditText>(R.id.email_edittext_login).setText(username)
        login.findViewById<EditText>(R.id.password_edittext_login).setText(password)
        tap(login.findViewById<Button>(R.id.login_button_login))
        return login
    }

    /** The location service's binding as a phone makes it (Robolectric's bindService hands a null component and binder unless told). */
    fun locationService(): com.norvinia.time_attendance.location.GhLocationUpdatesService {
        val intent = Intent(MyApplication.instance, com.norvinia.time_attendance.location.GhLocationUpdatesService::class.java)
        val service = Robolectric.buildService(com.norvinia.time_attendance.location.GhLocationUpdatesService::class.java, intent).create().get()
        // Later bindService calls for this intent's component connect to this service's own
        // binder.
        shadowOf(MyApplication.instance).setComponentNameAndServiceForBindService(intent.component, service.onBind(intent))
        return service
    }

    /** Room refuses the main thread: DAO calls in a test run on a worker, as the app's tasks do. */
    fun <T> io(block: () -> T): T = java.util.concurrent.Executors.newSingleThreadExecutor().submit<T>(block).get()

    /** Runs the main looper until [done] holds: the app's network replies arrive on io threads. */
    fun waitUntil(what: String, timeoutMs: Long = 10000, done: () -> Boolean) {
        // Wall-clock deadline: with the default 10000 ms and 20 ms sleeps, the loop makes about
        // 500 rounds at most.
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(20)
        }
        // fail throws an AssertionError that names what was awaited.
        fail("timed out waiting for $what")
    }
}
