/*
 * Runs a full-screen display that shows web pages, HTML strings and images pushed through
 * DisplayService callbacks, and lets the user browse earlier items. onCreate wakes and unlocks the
 * screen and stacks a WebView, an ImageView, two transparent side touch zones and a position label
 * in one FrameLayout. It then registers the service callbacks before starting the service. Each
 * pushed item is shown, saved to shared preferences as the last content and added to
 * HistoryManager. On the next launch that saved item is restored, or a status page is shown when
 * there is none. Taps step through history, long presses open GalleryActivity, and onDestroy
 * clears every callback registered here.
 */
package bot.clawd.display

import android.app.KeyguardManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.util.Base64
import android.view.GestureDetector
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import java.io.ByteArrayOutputStream

class MainActivity : AppCompatActivity() {
    
    private lateinit var webView: WebView
    private lateinit var imageView: ImageView
    private lateinit var container: FrameLayout
    private lateinit var positionIndicator: TextView
    private lateinit var historyManager: HistoryManager
    
    private var gestureDetector: GestureDetector? = null
    /**
     * Bound to the main looper, so the delayed thumbnail capture and the indicator hide tasks run
     * on the UI thread and may touch views.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Keeps the last posted hide task so a newer indicator call can cancel it, leaving at most one
     * pending hide at a time.
     */
    private var hideIndicatorRunnable: Runnable? = null
    
    companion object {
        /**
         * One preferences file holds a single last-displayed item, one type key and one data key,
         * and each push overwrites both.
         */
        private const val PREFS_NAME = "clawd_display_content"
        private const val KEY_CONTENT_TYPE = "content_type"
        private const val KEY_CONTENT_DATA = "content_data"
        
        private const val TYPE_URL = "url"
        private const val TYPE_HTML = "html"
        private const val TYPE_IMAGE = "image"
        private const val TYPE_STATUS = "status"
        
        private const val GALLERY_REQUEST_CODE = 1001
        /**
         * These are fractions of screen width: taps left of 30% go back and taps right of 70% go
         * forward. On a 1080 px wide screen the zones are 0–324 px and 756–1080 px.
         */
        private const val TOUCH_ZONE_PREV = 0.3f
        private const val TOUCH_ZONE_NEXT = 0.7f
        private const val INDICATOR_HIDE_DELAY_MS = 2000L
    }
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // These flags let the window appear over the lock screen, turn the screen on and keep it
        // on while the activity is in front.
        window.addFlags(
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or
            WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
            WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON or
            WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
        )
        
        // From API 27 the activity-level calls are used as well. requestDismissKeyguard with a
        // null callback asks the system to drop the keyguard without reporting the outcome.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
            val keyguardManager = getSystemService(KEYGUARD_SERVICE) as KeyguardManager
            keyguardManager.requestDismissKeyguard(this, null)
        }
        
        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility = (
            View.SYSTEM_UI_FLAG_FULLSCREEN or
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        )
        
        // Handles the wake extra on the launching intent; intents delivered to an already running
        // instance go through onNewIntent instead.
        handleWakeIntent(intent)
        
        container = FrameLayout(this).apply {
            setBackgroundColor(Color.WHITE)
        }
        
        webView = WebView(this).apply {
            settings.apply {
                javaScriptEnabled = true
                domStorageEnabled = true
                useWideViewPort = true
                loadWithOverviewMode = true
                setSupportZoom(false)
                builtInZoomControls = false
                displayZoomControls = false
                // Fixing textZoom at 100 keeps page text from following the system font-size
                // setting.
                textZoom = 100
            }
            webViewClient = object : WebViewClient() {
                // Only http, https and data URLs are loaded inside the WebView
                override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                    // For "mailto:x" the scheme is "mailto", which is not in the list, so true is
                    // returned and the navigation is cancelled. A null url yields a null scheme
                    // and is cancelled too.
                    val scheme = url?.substringBefore(":")?.lowercase()
                    return scheme !in listOf("http", "https", "data")
                }
            }
            setInitialScale(100)
            visibility = View.VISIBLE
        }
        
        imageView = ImageView(this).apply {
            scaleType = ImageView.ScaleType.FIT_CENTER
            setBackgroundColor(Color.WHITE)
            visibility = View.GONE
        }
        
        positionIndicator = TextView(this).apply {
            setBackgroundColor(Color.argb(180, 0, 0, 0))
            setTextColor(Color.WHITE)
            textSize = 18f
            typeface = Typeface.DEFAULT_BOLD
            gravity = Gravity.CENTER
            setPadding(32, 16, 32, 16)
            visibility = View.GONE
        }
        
        val indicatorParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        ).apply {
            gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
            bottomMargin = 48
        }
        
        val screenWidth = resources.displayMetrics.widthPixels
        // Computed once here from the current width, e.g. 1080 × 0.3 = 324 px for each side zone.
        val sideZoneWidth = (screenWidth * TOUCH_ZONE_PREV).toInt()
        
        val leftTouchZone = View(this).apply {
            setBackgroundColor(Color.TRANSPARENT)
            isClickable = true
            setOnClickListener { navigatePrev() }
            // A long press on either side zone opens the gallery, the same action as a long press
            // in the middle through the gesture detector.
            setOnLongClickListener { openGallery(); true }
        }
        
        val leftParams = FrameLayout.LayoutParams(
            sideZoneWidth,
            FrameLayout.LayoutParams.MATCH_PARENT
        ).apply {
            gravity = Gravity.START
        }
        
        val rightTouchZone = View(this).apply {
            setBackgroundColor(Color.TRANSPARENT)
            isClickable = true
            setOnClickListener { navigateNext() }
            setOnLongClickListener { openGallery(); true }
        }
        
        val rightParams = FrameLayout.LayoutParams(
            sideZoneWidth,
            FrameLayout.LayoutParams.MATCH_PARENT
        ).apply {
            gravity = Gravity.END
        }
        
        // Children added later are drawn on top, so the touch zones and label lie above both
        // content views and the zones get touches in their areas first.
        container.addView(webView, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        ))
        container.addView(imageView, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        ))
        container.addView(leftTouchZone, leftParams)
        container.addView(rightTouchZone, rightParams)
        container.addView(positionIndicator, indicatorParams)
        
        setContentView(container)
        
        // Must be assigned before the gesture setup, the callbacks and the restore step, since all
        // of them read historyManager.
        historyManager = HistoryManager.getInstance(this)
        setupGestureDetector()
        setupServiceCallbacks()
        
        // restoreLastContent returns false when nothing is saved, when the type is unknown or when
        // an exception occurs, and the status page is shown in those cases.
        if (!restoreLastContent()) {
            showStatusPage()
        }
        
        startDisplayService()
        
        DisplayService.setActivityAlive(true)
    }
    
    override fun onResume() {
        super.onResume()
        DisplayService.setActivityAlive(true)
    }
    
    override fun onPause() {
        super.onPause()
    }
    
    private fun setupServiceCallbacks() {
        // A local variable captured by the display callbacks and onPageFinished. Only URL and HTML
        // pushes set it, so only those get thumbnails. It is cleared after capture, so reloads and
        // history navigation don't capture again.
        var pendingHistoryEntry: HistoryEntry? = null
        
        // Once a page has rendered, capture a thumbnail for the entry that was just added
        webView.webViewClient = object : WebViewClient() {
            // Only http, https and data URLs are loaded inside the WebView
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                val scheme = url?.substringBefore(":")?.lowercase()
                return scheme !in listOf("http", "https", "data")
            }
            
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                // Waits 500 ms after the page reports finished before drawing. The variable is
                // read when the task runs, so if a newer push replaced it during the wait, the
                // newer entry gets the thumbnail.
                handler.postDelayed({
                    pendingHistoryEntry?.let { entry ->
                        captureThumbnailAndUpdate(entry.id)
                        pendingHistoryEntry = null
                    }
                }, 500)
            }
        }
        
        // runOnUiThread moves the work onto the main thread before any view is touched. The
        // content is shown and saved first, and only then added to history.
        DisplayService.setOnDisplayUrl { url ->
            runOnUiThread {
                showWebView()
                webView.loadUrl(url)
                saveContent(TYPE_URL, url)
                pendingHistoryEntry = historyManager.add(TYPE_URL, url)
            }
        }
        
        DisplayService.setOnDisplayHtml { html ->
            runOnUiThread {
                showWebView()
                webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null)
                saveContent(TYPE_HTML, html)
                pendingHistoryEntry = historyManager.add(TYPE_HTML, html)
            }
        }
        
        DisplayService.setOnDisplayImage { imageData ->
            runOnUiThread {
                showImageView()
                // BitmapFactory returns null for undecodable bytes, and setImageBitmap(null) then
                // leaves the image view empty.
                val bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.size)
                imageView.setImageBitmap(bitmap)
                // DEFAULT encoding may insert line breaks. restoreLastContent and
                // displayHistoryEntry decode the string with the same flag.
                val base64 = Base64.encodeToString(imageData, Base64.DEFAULT)
                saveContent(TYPE_IMAGE, base64)
                // The returned entry is not kept in pendingHistoryEntry, so pushed images get no
                // thumbnail from this activity.
                historyManager.add(TYPE_IMAGE, base64)
            }
        }
        
        DisplayService.setOnRefresh {
            runOnUiThread {
                // Refresh acts only while the web view is showing; a displayed image is left as it
                // is.
                if (webView.visibility == View.VISIBLE) {
                    webView.reload()
                }
            }
        }
        
        DisplayService.setOnScreenOn {
            runOnUiThread {
                window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            }
        }
        
        DisplayService.setOnScreenOff {
            runOnUiThread {
                window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            }
        }
        
        DisplayService.setOnShowHistoryEntry { entry ->
            runOnUiThread {
                // A null entry means the service is returning to live content, so the last saved
                // item is shown with the live label.
                if (entry != null) {
                    displayHistoryEntry(entry)
                    showPositionIndicator()
                } else {
                    restoreLastContent()
                    showLiveModeIndicator()
                }
            }
        }
    }
    
    private fun showWebView() {
        webView.visibility = View.VISIBLE
        imageView.visibility = View.GONE
    }
    
    private fun showImageView() {
        webView.visibility = View.GONE
        imageView.visibility = View.VISIBLE
    }
    
    private fun saveContent(type: String, data: String) {
        // apply() writes asynchronously, and any exception is printed so that a failed save
        // doesn't stop the content from being shown.
        try {
            val prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
            prefs.edit().apply {
                putString(KEY_CONTENT_TYPE, type)
                putString(KEY_CONTENT_DATA, data)
                apply()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
    
    private fun setupGestureDetector() {
        gestureDetector = GestureDetector(this, object : GestureDetector.SimpleOnGestureListener() {
            // Fires only once the double-tap timeout has passed, so it never runs for either tap
            // of a double tap.
            override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
                val screenWidth = resources.displayMetrics.widthPixels
                val x = e.x
                
                // With width 1080: x = 200 is below 324 and goes back, and x = 900 is above 756
                // and goes forward. At x = 540 the position label appears, but only while browsing
                // history.
                when {
                    x < screenWidth * TOUCH_ZONE_PREV -> navigatePrev()
                    x > screenWidth * TOUCH_ZONE_NEXT -> navigateNext()
                    else -> {
                        if (!historyManager.isLiveMode()) {
                            showPositionIndicator()
                        }
                    }
                }
                return true
            }
            
            override fun onLongPress(e: MotionEvent) {
                val screenWidth = resources.displayMetrics.widthPixels
                val x = e.x
                // The bounds are inclusive, so only a long press in the middle band (324–756 px on
                // a 1080 px screen) opens the gallery here.
                if (x >= screenWidth * TOUCH_ZONE_PREV && x <= screenWidth * TOUCH_ZONE_NEXT) {
                    openGallery()
                }
            }
        })
        
        // Consuming the web view's own long click keeps its default long-press handling from
        // running, so the detector's onLongPress decides.
        webView.isLongClickable = false
        webView.setOnLongClickListener { true }
        // The side zones lie over the web and image views and take their own touches, so only the middle's reach these
        webView.setOnTouchListener { _, event ->
            gestureDetector?.onTouchEvent(event)
            // Returning false passes the event on to the web view, so scrolling and links still
            // work while the detector watches for taps.
            false
        }
        // The image view handles no touches itself, so it keeps the gesture by consuming it
        imageView.setOnTouchListener { _, event ->
            gestureDetector?.onTouchEvent(event)
            true
        }
    }
    
    private fun navigateNext() {
        // A null result leaves the screen and the label unchanged.
        val entry = historyManager.next()
        if (entry != null) {
            displayHistoryEntry(entry)
            showPositionIndicator()
        }
    }
    
    private fun navigatePrev() {
        val entry = historyManager.prev()
        if (entry != null) {
            displayHistoryEntry(entry)
            showPositionIndicator()
        } else if (historyManager.isLiveMode()) {
            restoreLastContent()
            showLiveModeIndicator()
        }
    }
    
    private fun displayHistoryEntry(entry: HistoryEntry) {
        // Types other than the three handled, the status type included, leave the current view
        // untouched.
        when (entry.type) {
            TYPE_URL -> {
                showWebView()
                webView.loadUrl(entry.content)
            }
            TYPE_HTML -> {
                showWebView()
                webView.loadDataWithBaseURL(null, entry.content, "text/html", "UTF-8", null)
            }
            TYPE_IMAGE -> {
                showImageView()
                // Entry content for images is the Base64 text stored by the image callback.
                val imageData = Base64.decode(entry.content, Base64.DEFAULT)
                val bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.size)
                imageView.setImageBitmap(bitmap)
            }
        }
    }
    
    private fun showPositionIndicator() {
        val recent = historyManager.getRecent()
        val currentIndex = historyManager.getCurrentIndex()
        val total = recent.size
        
        // With an empty history no label is shown at all.
        if (total == 0) return
        
        // A negative index means live. Otherwise the index is shown 1-based, e.g. index 0 of 5
        // entries reads "← 1 of 5 →".
        val text = if (currentIndex < 0) {
            "LIVE"
        } else {
            val displayPos = currentIndex + 1
            "← $displayPos of $total →"
        }
        
        positionIndicator.text = text
        positionIndicator.visibility = View.VISIBLE
        
        // Cancelling the earlier hide task keeps the label up for the full 2000 ms after the
        // latest call rather than the first.
        hideIndicatorRunnable?.let { handler.removeCallbacks(it) }
        hideIndicatorRunnable = Runnable {
            positionIndicator.visibility = View.GONE
        }
        handler.postDelayed(hideIndicatorRunnable!!, INDICATOR_HIDE_DELAY_MS)
    }
    
    private fun showLiveModeIndicator() {
        // Uses the same hide scheme as showPositionIndicator but with fixed text, and shows even
        // when history is empty.
        positionIndicator.text = "◉ LIVE"
        positionIndicator.visibility = View.VISIBLE
        
        hideIndicatorRunnable?.let { handler.removeCallbacks(it) }
        hideIndicatorRunnable = Runnable {
            positionIndicator.visibility = View.GONE
        }
        handler.postDelayed(hideIndicatorRunnable!!, INDICATOR_HIDE_DELAY_MS)
    }
    
    private fun openGallery() {
        val intent = Intent(this, GalleryActivity::class.java)
        // The request code ties the chosen entry to onActivityResult.
        startActivityForResult(intent, GALLERY_REQUEST_CODE)
    }
    
    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only an OK result carrying a "selected_entry_id" extra is acted on, and an id that goTo
        // cannot resolve leaves the display unchanged.
        if (requestCode == GALLERY_REQUEST_CODE && resultCode == RESULT_OK) {
            val entryId = data?.getStringExtra("selected_entry_id")
            if (entryId != null) {
                val entry = historyManager.goTo(entryId)
                if (entry != null) {
                    displayHistoryEntry(entry)
                    showPositionIndicator()
                }
            }
        }
    }
    
    private fun captureThumbnailAndUpdate(entryId: String) {
        try {
            // Draws the web view at its current on-screen size. If the width or height is 0,
            // createBitmap throws and the catch skips the thumbnail.
            val width = webView.width
            val height = webView.height
            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            webView.draw(canvas)
            
            // Scaled to a fixed 200×267 (about 3:4), whatever the view's own aspect ratio.
            val thumbWidth = 200
            val thumbHeight = 267
            val thumbnail = Bitmap.createScaledBitmap(bitmap, thumbWidth, thumbHeight, true)
            
            val outputStream = ByteArrayOutputStream()
            // PNG is lossless, so the quality argument of 80 has no effect on the output.
            thumbnail.compress(Bitmap.CompressFormat.PNG, 80, outputStream)
            // NO_WRAP keeps the thumbnail string on a single line.
            val thumbBase64 = Base64.encodeToString(outputStream.toByteArray(), Base64.NO_WRAP)
            
            historyManager.updateThumbnail(entryId, thumbBase64)
            
            // Recycling happens only after compress has copied the pixels into the stream.
            bitmap.recycle()
            thumbnail.recycle()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
    
    /**
     * Adds an entry and then calls resetToLive on the manager.
     */
    fun recordToHistory(type: String, content: String, title: String? = null) {
        historyManager.add(type, content, title)
        historyManager.resetToLive()
    }
    
    private fun restoreLastContent(): Boolean {
        try {
            val prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
            // A missing type or data key returns false before any view changes.
            val type = prefs.getString(KEY_CONTENT_TYPE, null) ?: return false
            val data = prefs.getString(KEY_CONTENT_DATA, null) ?: return false
            
            // An unrecognised stored type falls through to the final return false.
            when (type) {
                TYPE_URL -> {
                    showWebView()
                    webView.loadUrl(data)
                    return true
                }
                TYPE_HTML -> {
                    showWebView()
                    webView.loadDataWithBaseURL(null, data, "text/html", "UTF-8", null)
                    return true
                }
                TYPE_IMAGE -> {
                    showImageView()
                    val imageData = Base64.decode(data, Base64.DEFAULT)
                    val bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.size)
                    imageView.setImageBitmap(bitmap)
                    return true
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return false
    }
    
    private fun startDisplayService() {
        val serviceIntent = Intent(this, DisplayService::class.java)
        // On API 26 and later ContextCompat uses startForegroundService, which requires the
        // service to call startForeground soon after it starts.
        ContextCompat.startForegroundService(this, serviceIntent)
    }
    
    private fun showStatusPage() {
        val version = "1.6.4"
        // The raw string fills in the version and DisplayService.PORT through templates, and
        // trimIndent strips the shared leading indent.
        val html = """
            <!DOCTYPE html>
            <html>
            <head>
                <meta charset="UTF-8">
                <meta name="viewport" content="width=device-width, initial-scale=1.0, minimum-scale=1.0, maximum-scale=1.0">
                <style>
                    * { margin: 0; padding: 0; box-sizing: border-box; }
                    body {
                        background: #fff;
                        color: #000;
                        font-family: system-ui, sans-serif;
                        display: flex;
                        flex-direction: column;
                        align-items: center;
                        justify-content: center;
                        min-height: 100vh;
                        padding: 2rem;
                        text-align: center;
                    }
                    h1 { font-size: 3rem; margin-bottom: 1.5rem; font-weight: 700; }
                    .status {
                        background: #000;
                        color: #fff;
                        padding: 1.25rem 2rem;
                        font-size: 1.5rem;
                        margin: 1.5rem 0;
                    }
                    .version {
                        background: #4a4a4a;
                        color: #fff;
                        padding: 0.5rem 1rem;
                        font-size: 1rem;
                        margin: 0.5rem 0;
                        font-family: monospace;
                    }
                    p { font-size: 1.25rem; line-height: 1.6; }
                </style>
            </head>
            <body>
                <h1>ClawdDisplay</h1>
                <div class="version">v$version</div>
                <div class="status">Server Running on Port ${DisplayService.PORT}</div>
                <p>Ready to receive content from Clawdbot.</p>
            </body>
            </html>
        """.trimIndent()
        webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null)
    }
    
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Handles the wake extra again when the running activity receives a new intent.
        intent?.let { handleWakeIntent(it) }
    }
    
    private fun handleWakeIntent(intent: Intent) {
        // Only an explicit true "wake_screen" extra wakes the screen; a missing extra defaults to
        // false.
        if (intent.getBooleanExtra("wake_screen", false)) {
            wakeUpScreen()
        }
    }
    
    private fun wakeUpScreen() {
        val powerManager = getSystemService(POWER_SERVICE) as PowerManager
        @Suppress("DEPRECATION")
        val wakeLock = powerManager.newWakeLock(
            PowerManager.FULL_WAKE_LOCK or
            PowerManager.ACQUIRE_CAUSES_WAKEUP or
            PowerManager.ON_AFTER_RELEASE,
            "ClawdDisplay::ActivityWake"
        )
        // ACQUIRE_CAUSES_WAKEUP turns the screen on as the lock is taken, and the 5000 ms timeout
        // caps how long it can be held.
        wakeLock.acquire(5000)
        
        window.addFlags(
            WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON or
            WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
        )
        
        window.decorView.requestFocus()
        
        // With ON_AFTER_RELEASE the screen stays on for a short while after release, and the
        // window flags keep it showing from then on.
        wakeLock.release()
    }
    
    override fun onDestroy() {
        // Every callback registered in setupServiceCallbacks is cleared before super.onDestroy, so
        // the service stops calling into this instance's views.
        DisplayService.setOnDisplayUrl(null)
        DisplayService.setOnDisplayHtml(null)
        DisplayService.setOnDisplayImage(null)
        DisplayService.setOnRefresh(null)
        DisplayService.setOnScreenOn(null)
        DisplayService.setOnScreenOff(null)
        DisplayService.setOnShowHistoryEntry(null)
        super.onDestroy()
    }
    
    /**
     * historyManager is lateinit, so calling this before onCreate throws
     * UninitializedPropertyAccessException.
     */
    fun getHistoryManager(): HistoryManager = historyManager
}
