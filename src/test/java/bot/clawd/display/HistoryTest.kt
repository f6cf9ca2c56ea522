/*
 * Exercises the screen's history of shown content three ways: through the HistoryManager singleton
 * directly, through the HTTP routes under /history, and through touches and the gallery activity.
 * Stepping with next moves from live mode (index -1) to index 0, which is the newest entry, and
 * then on toward older ones. Stepping with prev walks back and returns to live mode after index 0.
 * Each test reads state through the shared singleton and drives the screen with harness helpers
 * such as launch, post and idle.
 */
package bot.clawd.display

import android.app.Activity
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class HistoryTest : AppHarness() {

    private fun history() = HistoryManager.getInstance(RuntimeEnvironment.getApplication())

    /** Robolectric's web view measures 0x0, so the middle's touches are handed to it directly. */
    private fun touch(x: Float, action: Int, downTime: Long, view: View? = null) =
        (view ?: activity.window.decorView).dispatchTouchEvent(MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, 100f, 0))

    @Test
    fun stepsThroughEntriesAndPersists() {
        // The adds run in the order a, b, c, and getRecent lists them newest first, so c sits at
        // index 0.
        val (a, b, c) = listOf("a", "b", "c").map { history().add("html", it) }
        assertEquals(listOf(c, b, a), history().getRecent())
        assertTrue(history().isLiveMode())
        assertEquals(c, history().next())
        assertEquals(b, history().next())
        assertEquals(a, history().next())
        // Past the oldest entry, next returns null and the index stays at 2 rather than wrapping
        // round.
        assertNull(history().next())
        assertEquals(2, history().getCurrentIndex())
        assertEquals(b, history().prev())
        assertEquals(c, history().prev())
        // Calling prev from index 0 returns null and goes back to live mode instead of stopping at
        // c.
        assertNull(history().prev())
        assertTrue(history().isLiveMode())
        assertEquals(b, history().goTo(b.id))
        assertNull(history().goTo("missing"))
        // Any new entry ends browsing and drops back to live mode, which is index -1.
        history().add("url", "https://example.com/")
        assertEquals(-1, history().getCurrentIndex())

        history().updateThumbnail(a.id, "dGh1bWI=")
        // The four entries and the thumbnail must still be there after freshHistory, with a, the
        // first entry added, now oldest and so last.
        freshHistory()
        assertEquals(4, history().getRecent().size)
        assertEquals("dGh1bWI=", history().getRecent().last().thumbnail)
    }

    @Test
    fun httpRoutesNavigateScreen() {
        launch()
        listOf("one", "two", "three").forEach { post("/html", """{"html": "$it"}""") }
        history().updateThumbnail(history().getRecent()[1].id, "dGh1bWI=")
        val list = call("GET", "/history").second
        val entries = list["entries"]!!.jsonArray.map { it.jsonObject }
        assertEquals(3, entries.size)
        // Only the middle entry, "two", got a thumbnail, so only it reports hasThumbnail as true.
        assertEquals(listOf(false, true, false), entries.map { it["hasThumbnail"].toString() == "true" })

        assertEquals(0, post("/history/next")["currentIndex"]!!.jsonPrimitive.int)
        assertEquals(1, post("/history/next")["currentIndex"]!!.jsonPrimitive.int)
        assertEquals("two", html)
        assertEquals(0, post("/history/prev")["currentIndex"]!!.jsonPrimitive.int)
        assertEquals("three", html)
        // The indicator counts from one, so index 0 reads as 1 of 3.
        assertEquals("← 1 of 3 →", indicator.text.toString())
        post("/history/goto?id=${entries[2]["id"]!!.jsonPrimitive.content}")
        assertEquals("one", html)
        // After goto, the oldest entry sits at index 2, the last one, so next has nowhere to go
        // and fails.
        assertFalse(post("/history/next").ok)
        assertTrue(post("/history/live").ok)
        assertEquals("◉ LIVE", indicator.text.toString())
        val (code, unknown) = call("POST", "/history/goto?id=nope")
        assertEquals(404, code)
        assertFalse(unknown.ok)
    }

    @Test
    fun touchesStepShowIndicatorAndOpenGallery() {
        launch()
        post("/image", """{"image": "$PNG"}""")
        post("/html", """{"html": "two"}""")
        // Tap positions are fractions of the width of the web view's parent: 0.9 lands in the
        // right zone and 0.5 in the middle.
        val width = (webView.parent as View).width.toFloat()

        // A tap on the right zone steps once, though the web view lies under it
        val down = SystemClock.uptimeMillis()
        touch(width * 0.9f, MotionEvent.ACTION_DOWN, down)
        touch(width * 0.9f, MotionEvent.ACTION_UP, down)
        idle(500)
        assertEquals(0, history().getCurrentIndex())
        assertEquals("two", html)

        // Three seconds without touches hide the indicator, so the middle tap below must bring it
        // back.
        idle(3000)
        assertEquals(View.GONE, indicator.visibility)
        val tap = SystemClock.uptimeMillis()
        touch(width / 2, MotionEvent.ACTION_DOWN, tap, webView)
        touch(width / 2, MotionEvent.ACTION_UP, tap, webView)
        idle(500)
        assertEquals(View.VISIBLE, indicator.visibility)

        // A down with no up, held for a second, counts as a long press and starts the gallery for
        // a result.
        touch(width / 2, MotionEvent.ACTION_DOWN, SystemClock.uptimeMillis(), webView)
        idle(1000)
        val opened = shadowOf(activity).nextStartedActivityForResult
        assertEquals(GalleryActivity::class.java.name, opened.intent.component!!.className)

        // The gallery lists the entries, newest first; picking the older one shows it
        val gallery = Robolectric.buildActivity(GalleryActivity::class.java, opened.intent).setup().get()
        val rows = (gallery.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ScrollView)
            .getChildAt(0) as LinearLayout
        assertEquals(2, rows.childCount)
        // Rows run newest first, so the second row is the image posted first, and its second child
        // holds the label.
        assertTrue(((rows.getChildAt(1) as ViewGroup).getChildAt(1) as TextView).text.startsWith("image · "))
        rows.getChildAt(1).performClick()
        val result = shadowOf(gallery).resultIntent
        assertEquals(Activity.RESULT_OK, shadowOf(gallery).resultCode)
        // The gallery's result is handed back to the display by hand, which then shows the image
        // and sets the index to 1.
        shadowOf(activity).receiveResult(opened.intent, Activity.RESULT_OK, result)
        assertEquals(View.VISIBLE, imageView.visibility)
        assertEquals(1, history().getCurrentIndex())

        // The middle of a shown image answers taps too
        idle(3000)
        val imageTap = SystemClock.uptimeMillis()
        touch(width / 2, MotionEvent.ACTION_DOWN, imageTap, imageView)
        touch(width / 2, MotionEvent.ACTION_UP, imageTap, imageView)
        idle(500)
        assertEquals(View.VISIBLE, indicator.visibility)
    }
}
