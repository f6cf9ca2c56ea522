/*
 * Drives the service's background jobs over HTTP: a timed slideshow, an update download into a
 * package-installer session, and phone-home posts to a configured URL. Local servers built with
 * server { } answer the download and collect the phone-home posts. The idle helper advances the
 * clock so that timed slideshow steps can be checked.
 */
package bot.clawd.display

import fi.iki.elonen.NanoHTTPD
import fi.iki.elonen.NanoHTTPD.Response.Status
import java.io.DataInputStream
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ServiceJobsTest : AppHarness() {

    private fun slideshow(body: String) = post("/slideshow", body)

    /**
     * Each slideshow answer carries its state under "status", which is decoded into
     * SlideshowStatus.
     */
    private fun status(answer: kotlinx.serialization.json.JsonObject) =
        Json.decodeFromJsonElement(SlideshowStatus.serializer(), answer["status"]!!)

    @Test
    fun slideshowCyclesItemsOnScreen() {
        launch()
        val items = (1..3).joinToString { """{"type": "html", "content": "slide $it"}""" }
        val started = slideshow("""{"action": "start", "items": [$items], "intervalMs": 2000}""")
        // Starting shows the first item at once, at index 0 of 3, with the 2000 ms interval.
        assertEquals(SlideshowStatus(true, 0, 3, 2000), status(started))
        assertEquals("slide 1", html)
        // One interval of 2000 ms advances the screen to the second slide.
        idle(2000)
        assertEquals("slide 2", html)
        assertEquals(2, status(slideshow("""{"action": "next"}""")).currentIndex)
        assertEquals("slide 3", html)
        assertEquals(1, status(slideshow("""{"action": "prev"}""")).currentIndex)
        assertFalse(status(slideshow("""{"action": "stop"}""")).running)
        // After stop, 5000 ms is more than two intervals, yet the screen stays on slide 2, so the
        // timer no longer advances it.
        idle(5000)
        assertEquals("slide 2", html)
        assertEquals(1, status(slideshow("""{"action": "status"}""")).currentIndex)

        // An empty item list and an unknown action are both refused.
        assertFalse(slideshow("""{"action": "start", "items": []}""").ok)
        assertFalse(slideshow("""{"action": "shuffle"}""").ok)
    }

    @Test
    fun updateDownloadsIntoInstallSessionAndIsListed() {
        launch()
        val apk = ByteArray(1000) { it.toByte() }
        val host = server {
            if (it.uri == "/app.apk") NanoHTTPD.newFixedLengthResponse(Status.OK, "application/octet-stream", apk.inputStream(), apk.size.toLong())
            else NanoHTTPD.newFixedLengthResponse(Status.NOT_FOUND, "text/plain", "none")
        }
        // A 404 from the host makes the route answer 400 and must leave no install session behind.
        val failed = call("POST", "/update", """{"url": "$host/missing.apk"}""")
        assertEquals(400, failed.first)
        assertTrue(activity.packageManager.packageInstaller.allSessions.isEmpty())

        assertTrue(post("/update", """{"url": "$host/app.apk"}""").ok)
        assertEquals(1, activity.packageManager.packageInstaller.allSessions.size)
        val files = call("GET", "/files").second["files"]!!.jsonArray.map { it.jsonObject }
        val update = files.single { it["name"]!!.jsonPrimitive.content == "update.apk" }
        // The download is kept as update.apk in the files listing, at its full 1000 bytes.
        assertEquals("1000", update["size"]!!.jsonPrimitive.content)
    }

    @Test
    fun phoneHomePostsPayloadUntilCleared() {
        launch()
        val received = LinkedBlockingQueue<PhoneHomePayload>()
        val host = server {
            // The body is read to exactly its content-length with readFully, since a single read
            // may return fewer bytes. The queue hands each payload from the server thread over to
            // the test.
            val body = ByteArray(it.headers["content-length"]!!.toInt())
            DataInputStream(it.inputStream).readFully(body)
            received += Json.decodeFromString(PhoneHomePayload.serializer(), String(body))
            NanoHTTPD.newFixedLengthResponse("ok")
        }
        assertTrue(post("/phonehome", """{"url": "$host/home"}""").ok)
        // Setting a URL posts a "configured" event at once, carrying the port and the app version.
        val configured = received.poll(5, TimeUnit.SECONDS)!!
        assertEquals("configured", configured.event)
        assertEquals(8080, configured.port)
        assertEquals("1.6.4", configured.appVersion)

        // The URL is kept: the next start reports too
        service!!.destroy()
        service = null
        relaunch()
        assertEquals("startup", received.poll(5, TimeUnit.SECONDS)!!.event)

        assertTrue(post("/phonehome", """{"url": null}""").ok)
        service!!.destroy()
        service = null
        relaunch()
        // With the URL set to null, a restart posts nothing within one second.
        assertNull(received.poll(1, TimeUnit.SECONDS))
    }
}
