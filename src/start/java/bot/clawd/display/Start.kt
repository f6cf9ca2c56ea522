package bot.clawd.display

import android.app.KeyguardManager
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.TextView
import java.io.File
import java.nio.file.Files
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf

/**
 * Launches MainActivity as Android does. The device stands locked: Robolectric's keyguard, unlocked,
 * answers requestDismissKeyguard by calling the null callback that MainActivity passes.
 */
fun launchApp(): ActivityController<MainActivity> {
    val keyguard = RuntimeEnvironment.getApplication().getSystemService(KeyguardManager::class.java)
    shadowOf(keyguard).setKeyguardLocked(true)
    return Robolectric.buildActivity(MainActivity::class.java).setup()
}

/** The app's views: web view, image view and position indicator, in MainActivity's order. */
fun MainActivity.screenViews(): List<View> {
    val container = requireViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
    return (0 until container.childCount).map { container.getChildAt(it) }
        .filter { it is WebView || it is ImageView || it is TextView }
}

/**
 * The start: runs the app under Robolectric, which stands in for the device. It launches MainActivity,
 * creates DisplayService from the intent that the activity starts, turns the main looper in real time
 * until stopped, and prints a line whenever what the screen shows changes. Run it with
 * `mvn -q test -Dtest=Start`.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun run() {
        // The device's storage outlives a run: the app's data folder is target/device
        val data = File(RuntimeEnvironment.getApplication().applicationInfo.dataDir)
        val device = File("target/device").absoluteFile.apply { mkdirs() }
        data.deleteRecursively()
        Files.createSymbolicLink(data.toPath(), device.toPath())
        val controller = launchApp()
        val activity = controller.get()
        val app = shadowOf(activity.application)
        Robolectric.buildService(DisplayService::class.java, app.nextStartedService).create().startCommand(0, 1)
        println("ClawdDisplay is running: curl http://127.0.0.1:${DisplayService.PORT}/status")
        val (webView, imageView, indicator) = activity.screenViews()
        val web = shadowOf(webView as WebView)
        // The web engine's part: every load completes, and its end is reported here
        web.performSuccessfulPageLoadClientCallbacks()
        fun page(url: String?) =
            url?.let { "url $it" } ?: "html ${web.lastLoadDataWithBaseURL.data.replace(Regex("\\s+"), " ").take(80)}"
        // Each finished load passes its URL (null for HTML) on to the app's client; a tick prints the last
        val appClient = web.webViewClient
        var finished = 0
        var lastUrl: String? = null
        webView.webViewClient = object : WebViewClient() {
            @Deprecated("Deprecated in Java")
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?) =
                @Suppress("DEPRECATION") appClient.shouldOverrideUrlLoading(view, url)

            override fun onPageFinished(view: WebView?, url: String?) {
                appClient.onPageFinished(view, url)
                finished++
                lastUrl = url
            }
        }
        if (webView.visibility == View.VISIBLE) println("screen: ${page(web.lastLoadedUrl)}")
        var shown = 0
        var image: Any? = null
        var reloads = 0
        var indicated = ""
        val installer = activity.packageManager.packageInstaller
        var installs = 0
        while (true) {
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            // Android hands the wake_screen intent to the running activity
            app.nextStartedActivity?.takeIf { it.component?.className == MainActivity::class.java.name }?.let {
                controller.newIntent(it)
                println("screen: woken")
            }
            val lines = mutableListOf<String>()
            if (finished != shown) {
                shown = finished
                lines += page(lastUrl)
            }
            if (web.reloadInvocations != reloads) {
                reloads = web.reloadInvocations
                lines += "reload"
            }
            val bitmap = ((imageView as ImageView).drawable as? BitmapDrawable)?.bitmap
            if (imageView.visibility == View.VISIBLE && bitmap !== image) {
                image = bitmap
                lines += if (bitmap == null) "image (none)" else "image ${bitmap.width}x${bitmap.height}"
            }
            val text = if (indicator.visibility == View.VISIBLE) (indicator as TextView).text.toString() else ""
            if (text != indicated) {
                indicated = text
                if (text.isNotEmpty()) lines += "indicator $text"
            }
            if (installer.allSessions.size != installs) {
                installs = installer.allSessions.size
                lines += "package installer, session ${installer.allSessions.last().sessionId}"
            }
            lines.forEach { println("screen: $it") }
        }
    }
}
