/*
 * Tests the app end to end. Content goes in through HTTP routes and FCM messages, and the checks
 * read the web view, the image view, the window's keep-screen-on flag, the history and the
 * service's notification. Some tests relaunch the activity to check that content survives. The
 * image_url tests run a local server, and a latch controls when each of its answers arrives.
 */
package bot.clawd.display

import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.view.WindowManager
import com.google.firebase.messaging.RemoteMessage
import fi.iki.elonen.NanoHTTPD
import java.util.Base64
import java.util.concurrent.CountDownLatch
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import kotlinx.serialization.json.JsonNull

class DisplayTest : AppHarness() {

    private val bitmap get() = (imageView.drawable as? BitmapDrawable)?.bitmap
    /**
     * This reads whether the activity's window currently holds FLAG_KEEP_SCREEN_ON.
     */
    private val keepsScreenOn
        get() = activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0

    @Test
    fun firstLaunchShowsStatusPageInForegroundService() {
        launch()
        assertTrue(html!!.contains("Server Running on Port 8080"))
        assertNotNull(shadowOf(service!!.get()).lastForegroundNotification)
    }

    @Test
    fun nextLaunchRestoresLastContent() {
        launch()
        post("/url", """{"url": "https://example.com/a"}""")
        relaunch()
        assertEquals("https://example.com/a", shadowOf(webView).lastLoadedUrl)
        // The content survives as a URL load, so no HTML is present.
        assertEquals(null, html)
        post("/image", """{"image": "$PNG"}""")
        relaunch()
        assertEquals(View.VISIBLE, imageView.visibility)
        assertEquals(3, bitmap!!.width)
    }

    @Test
    fun statusDescribesDeviceAndFcmToken() {
        launch()
        val device = call("GET", "/status").second["device"]!!.jsonObject
        assertEquals("1.6.4", device["appVersion"]!!.jsonPrimitive.content)
        assertEquals(JsonNull, device["fcmToken"])
        // A new token given to the messaging service shows up on the next /status call.
        Robolectric.buildService(ClawdMessagingService::class.java).create().get().onNewToken("token-1")
        assertEquals("token-1", call("GET", "/status").second["device"]!!.jsonObject["fcmToken"]!!.jsonPrimitive.content)
    }

    @Test
    fun routesPutContentOnScreen() {
        launch()
        assertTrue(post("/html", """{"html": "<p>one</p>"}""").ok)
        assertEquals("<p>one</p>", html)
        post("/url", """{"url": "https://example.com/"}""")
        assertEquals("https://example.com/", shadowOf(webView).lastLoadedUrl)
        post("/refresh")
        assertEquals(1, shadowOf(webView).reloadInvocations)
        post("/image", """{"image": "$PNG"}""")
        assertEquals(View.VISIBLE, imageView.visibility)
        assertEquals(2, bitmap!!.height)
        // Three entries result from html, url and image, because refresh adds none.
        assertEquals(3, HistoryManager.getInstance(activity).getRecent().size)

        // /screen/off clears keep-screen-on. /screen/on sets it again and also starts MainActivity
        // with wake_screen.
        post("/screen/off")
        assertFalse(keepsScreenOn)
        assertTrue(post("/screen/on").ok)
        assertTrue(keepsScreenOn)
        val wake = shadowOf(activity.application).nextStartedActivity
        assertEquals(MainActivity::class.java.name, wake.component!!.className)
        assertTrue(wake.getBooleanExtra("wake_screen", false))
    }

    @Test
    fun badRequestsAnswerErrorsAndLeaveScreen() {
        launch()
        post("/html", """{"html": "<p>kept</p>"}""")
        // The four cases are an empty body, an object without html, an array instead of an object,
        // and base64 that will not decode. Each must answer 400 with an error.
        for ((path, body) in listOf("/html" to "", "/html" to "{}", "/url" to "[1]", "/image" to """{"image": "A"}""")) {
            val (code, answer) = call("POST", path, body)
            assertEquals(path + body, 400, code)
            assertFalse(answer.ok)
            assertNotNull(answer["error"])
        }
        assertEquals(404, call("GET", "/nothing").first)
        // The failed requests left the earlier HTML in place and the image view hidden.
        assertEquals("<p>kept</p>", html)
        assertEquals(View.GONE, imageView.visibility)
    }

    @Test
    fun fcmMessagesReachScreen() {
        launch()
        val fcm = Robolectric.buildService(ClawdMessagingService::class.java).create().get()
        fun send(vararg data: Pair<String, String>) =
            fcm.onMessageReceived(RemoteMessage.Builder("display").setData(mapOf(*data)).build()).also { idle() }

        send("type" to "html", "html" to "<p>fcm</p>")
        assertEquals("<p>fcm</p>", html)
        send("type" to "url", "url" to "https://example.com/fcm")
        assertEquals("https://example.com/fcm", shadowOf(webView).lastLoadedUrl)
        send("type" to "refresh")
        assertEquals(1, shadowOf(webView).reloadInvocations)
        send("type" to "image_base64", "image" to PNG)
        assertEquals(3, bitmap!!.width)

        val png = Base64.getDecoder().decode(PNG)
        // A 5x5 PNG, served slowly at /old.png
        val old = Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAUAAAAFCAIAAAACDbGyAAAAEUlEQVR42mP4z8CAjBgo5AMA/XwY6DI3DH0AAAAASUVORK5CYII=")
        val slow = CountDownLatch(1)
        var oldAsked = false
        // The server holds /old.png until the latch opens and answers every other path with the
        // 3x2 PNG.
        val host = server {
            val bytes = if (it.uri == "/old.png") old.also { oldAsked = true; slow.await() } else png
            NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, "image/png", bytes.inputStream(), bytes.size.toLong())
        }
        // The bitmap is cleared so that await can tell when the next image arrives.
        imageView.setImageBitmap(null)
        send("type" to "image_url", "url" to "$host/a.png")
        await { bitmap != null }
        assertEquals(2, bitmap!!.height)

        // An older fetch that ends after a newer one's is dropped
        send("type" to "image_url", "url" to "$host/old.png")
        // Waiting until /old.png has been asked for ensures that its fetch started before the
        // fetch of b.png.
        await { oldAsked }
        imageView.setImageBitmap(null)
        send("type" to "image_url", "url" to "$host/b.png")
        await { bitmap != null }
        // The older fetch is released only after the newer image is shown. The sleep gives it time
        // to finish and post its result.
        slow.countDown()
        Thread.sleep(500)
        idle()
        // Width 3 means the 3x2 image from b.png is still shown and the 5x5 one was dropped.
        assertEquals(3, bitmap!!.width)
    }
}
