package ru.cynorel.omsk.client

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import ru.cynorel.omsk.core.Http
import stubs.StubServer

/** Starts the app from its manifest against an in-process stand-in server; finds and taps views by text. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTestBase {
    lateinit var server: StubServer
    lateinit var act: MainActivity

    @Before fun startServer() {
        server = StubServer().start()
        System.setProperty("api.base", server.url)
        System.setProperty("suggest.base", server.url)
    }

    @After fun stopServer() = server.stop()

    fun launch(): MainActivity {
        val app = RuntimeEnvironment.getApplication()
        act = Robolectric.buildActivity(MainActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)).setup().get()
        return act
    }

    /** Registers a user through the app's own Api; its session is kept as the app keeps it, unless signedIn is false. */
    fun signUp(email: String = "ivan@example.com", password: String = "secret1", signedIn: Boolean = true) = runBlocking {
        val http = Http(RuntimeEnvironment.getApplication())
        Api(http).sendCode(email, "register")
        Api(http).register(email, code(email), password)
        if (!signedIn) http.clearSession()
    }

    fun api() = Api(Http(RuntimeEnvironment.getApplication()))

    /** The code the stand-in "mailed" to email (printed to its log). */
    fun code(email: String) = Regex("\\d{6}").find(server.log.last { it.startsWith("mail to $email") })!!.value

    /** Runs the main looper (and its clock) until cond holds. */
    fun until(what: String = "", cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 8000
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (cond()) return
            if (System.currentTimeMillis() > end) fail("timed out waiting for $what; screen: ${texts()}")
            Thread.sleep(15)
        }
    }

    fun views(root: View = act.container): List<TextView> {
        val out = ArrayList<TextView>()
        fun walk(v: View) {
            if (!v.isShown) return
            if (v is TextView) out.add(v)
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(root)
        return out
    }

    fun texts() = views().map { it.text.toString() }

    fun shows(text: String) = texts().any { it.contains(text) }

    fun waitFor(text: String) = until(text) { shows(text) }

    fun view(text: String): TextView {
        waitFor(text)
        return views().firstOrNull { it.text.toString() == text } ?: views().first { it.text.toString().contains(text) }
    }

    /** Taps the view showing text, or its nearest clickable parent. */
    fun tap(text: String) = tap(view(text))

    fun tap(v: View) {
        var t: View = v
        while (!t.isClickable) t = t.parent as View
        t.performClick()
        until { true }
    }

    fun type(hint: String, s: String) {
        until(hint) { views().any { it is EditText && it.hint?.toString() == hint } }
        (views().first { it is EditText && it.hint?.toString() == hint } as EditText).setText(s)
        until { true }
    }

    fun toast(): String? = ShadowToast.getTextOfLatestToast()?.toString()
}
