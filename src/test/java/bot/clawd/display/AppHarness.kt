/*
 * Base class for Robolectric tests that run the app the way the start does and drive it over real
 * HTTP on port 8080. Tests call launch before call, because the service's server only exists once
 * launch has created it. The screen views are looked up afresh each time, so after relaunch they
 * refer to the new activity. After each test, the service, the activity and any helper servers are
 * stopped, which frees the ports for the next test.
 */
package bot.clawd.display

import android.os.Looper
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView
import fi.iki.elonen.NanoHTTPD
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController

/** A 3x2 PNG. */
const val PNG = "iVBORw0KGgoAAAANSUhEUgAAAAMAAAACCAIAAAASFvFNAAAAD0lEQVR4nGNgaPgPRXAWAFPeCPtx0iu3AAAAAElFTkSuQmCC"

/**
 * This throws if the answer has no ok field.
 */
val JsonObject.ok get() = this["ok"]!!.jsonPrimitive.boolean

/** Runs the app as the start does: MainActivity launched, DisplayService created from its intent. */
@RunWith(RobolectricTestRunner::class)
abstract class AppHarness {
    var app: ActivityController<MainActivity>? = null
    var service: ServiceController<DisplayService>? = null
    private val servers = mutableListOf<NanoHTTPD>()

    val activity get() = app!!.get()
    val webView get() = activity.screenViews()[0] as WebView
    val imageView get() = activity.screenViews()[1] as ImageView
    val indicator get() = activity.screenViews()[2] as TextView
    /**
     * This is null when the current web view has had no HTML loaded.
     */
    val html get() = shadowOf(webView).lastLoadDataWithBaseURL?.data

    @Before
    fun freshHistory() {
        // One HistoryManager per app: each test's app is new
        HistoryManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }

    @After
    fun stopApp() {
        // Destroying the service stops its server and frees port 8080.
        service?.destroy()
        app?.pause()?.stop()?.destroy()
        servers.forEach { it.stop() }
    }

    fun launch() {
        app = launchApp()
        // The service is created only on the first launch. A relaunch keeps it, and with it the
        // running server.
        if (service == null) {
            val intent = shadowOf(activity.application).nextStartedService
            service = Robolectric.buildService(DisplayService::class.java, intent).create()
        }
    }

    fun relaunch() {
        app!!.pause().stop().destroy()
        launch()
    }

    fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    fun call(method: String, path: String, body: String? = null): Pair<Int, JsonObject> {
        val connection = URL("http://127.0.0.1:8080$path").openConnection() as HttpURLConnection
        connection.requestMethod = method
        if (body != null) {
            connection.doOutput = true
            connection.outputStream.use { it.write(body.toByteArray()) }
        }
        val code = connection.responseCode
        // HttpURLConnection throws from inputStream for status codes of 400 and up, so their body
        // is read from errorStream.
        val text = (if (code < 400) connection.inputStream else connection.errorStream).reader().readText()
        // This runs whatever the request left queued on the main looper, so the caller sees the
        // screen after the change.
        idle()
        return code to Json.parseToJsonElement(text).jsonObject
    }

    fun post(path: String, body: String? = null) = call("POST", path, body).second

    /** An HTTP server on 127.0.0.1 that answers with [answer]; stopped after the test. */
    fun server(answer: (NanoHTTPD.IHTTPSession) -> NanoHTTPD.Response): String {
        // Port 0 lets the system pick a free port, which listeningPort reads back.
        val server = object : NanoHTTPD("127.0.0.1", 0) {
            override fun serve(session: IHTTPSession) = answer(session)
        }
        server.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true)
        servers += server
        return "http://127.0.0.1:${server.listeningPort}"
    }

    /** Turns the main looper until [done], for work that other threads post. */
    fun await(done: () -> Boolean) {
        // Gives up after 100 tries of about 50 ms each, roughly 5 s.
        repeat(100) {
            if (done()) return
            Thread.sleep(50)
            idle()
        }
        throw AssertionError("timed out")
    }
}
