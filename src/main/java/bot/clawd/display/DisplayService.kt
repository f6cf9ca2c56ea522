/*
 * Runs an HTTP API as a foreground service and turns each request into a call on a screen
 * callback, a slideshow step, a history move, an APK install or a device report. A request's route
 * key is matched in handle, its body is decoded into a request type, and the decoded value goes to
 * a callback held in the companion. The activity sets and clears those callbacks from the main
 * thread while NanoHTTPD's threads read them. When a display route finds no callback it answers
 * 503. The FCM token and the phone-home URL live in one preferences file that deviceInfo and
 * phoneHome read back. An install reports its progress by starting this service again with
 * ACTION_INSTALL_STATUS.
 */
package bot.clawd.display

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.BatteryManager
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import android.provider.Settings
import android.util.Base64
import android.util.Log
import androidx.core.app.NotificationCompat
import fi.iki.elonen.NanoHTTPD
import fi.iki.elonen.NanoHTTPD.Response.Status
import java.io.DataInputStream
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.Inet4Address
import java.net.NetworkInterface
import java.net.URL
import kotlin.concurrent.thread
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Foreground service that runs the HTTP API on port 8080 and hands content to the screen through
 * the callbacks that MainActivity registers.
 */
class DisplayService : Service() {

    companion object {
        private const val TAG = "DisplayService"
        const val PORT = 8080
        private const val CHANNEL_ID = "display"
        private const val NOTIFICATION_ID = 1
        private const val PREFS_NAME = "clawd_display_service"
        private const val KEY_FCM_TOKEN = "fcm_token"
        private const val KEY_PHONE_HOME_URL = "phone_home_url"
        private const val UPDATE_FILE = "update.apk"
        private const val ACTION_INSTALL_STATUS = "bot.clawd.display.INSTALL_STATUS"

        /**
         * encodeDefaults puts default-valued fields into every response, and ignoreUnknownKeys
         * lets clients send extra fields without failing the decode.
         */
        private val json = Json { encodeDefaults = true; ignoreUnknownKeys = true }

        /**
         * Each callback is null until the activity registers it, and handle turns a null display
         * callback into a 503 answer.
         */
        @Volatile var onDisplayUrl: ((String) -> Unit)? = null
            private set
        @Volatile var onDisplayHtml: ((String) -> Unit)? = null
            private set
        @Volatile var onDisplayImage: ((ByteArray) -> Unit)? = null
            private set
        @Volatile var onRefresh: (() -> Unit)? = null
            private set
        @Volatile var onScreenOn: (() -> Unit)? = null
            private set
        @Volatile var onScreenOff: (() -> Unit)? = null
            private set
        /** Shows a history entry, or the live content for null. */
        @Volatile var onShowHistoryEntry: ((HistoryEntry?) -> Unit)? = null
            private set
        @Volatile private var activityAlive = false

        fun setOnDisplayUrl(callback: ((String) -> Unit)?) { onDisplayUrl = callback }
        fun setOnDisplayHtml(callback: ((String) -> Unit)?) { onDisplayHtml = callback }
        fun setOnDisplayImage(callback: ((ByteArray) -> Unit)?) { onDisplayImage = callback }
        fun setOnRefresh(callback: (() -> Unit)?) { onRefresh = callback }
        fun setOnScreenOn(callback: (() -> Unit)?) { onScreenOn = callback }
        fun setOnScreenOff(callback: (() -> Unit)?) { onScreenOff = callback }
        fun setOnShowHistoryEntry(callback: ((HistoryEntry?) -> Unit)?) { onShowHistoryEntry = callback }
        fun setActivityAlive(alive: Boolean) { activityAlive = alive }

        /**
         * deviceInfo reads the same preferences key, so a token saved here appears as fcmToken in
         * the /status answer.
         */
        fun saveFcmToken(context: Context, token: String) {
            context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit().putString(KEY_FCM_TOKEN, token).apply()
        }
    }

    private var server: NanoHTTPD? = null
    /**
     * The lambdas look up the callbacks each time they run. Passing onDisplayHtml itself would
     * capture its value at construction, which is still null.
     */
    private val slideshowManager = SlideshowManager(
        { onDisplayHtml?.invoke(it) },
        { onDisplayUrl?.invoke(it) },
        { onDisplayImage?.invoke(it) },
    )
    /**
     * This is lazy so that the service's context is used only after the service is attached, not
     * while its fields are first built.
     */
    private val historyManager by lazy { HistoryManager.getInstance(this) }

    private fun prefs() = getSharedPreferences(PREFS_NAME, MODE_PRIVATE)

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        // This comes first so that the service is in the foreground with its ongoing notification
        // before the server opens the port.
        startForeground(NOTIFICATION_ID, buildNotification())
        // NanoHTTPD calls serve on its own threads. Passing true makes those threads daemons, so
        // they don't keep the process alive.
        server = object : NanoHTTPD(PORT) {
            override fun serve(session: IHTTPSession): Response = handle(session)
        }.apply { start(NanoHTTPD.SOCKET_READ_TIMEOUT, true) }
        // This returns at once if no phone-home URL has been saved.
        phoneHome("startup")
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The package installer asks the user to confirm the update through the intent it sends back
        if (intent?.action == ACTION_INSTALL_STATUS &&
            intent.getIntExtra(PackageInstaller.EXTRA_STATUS, 0) == PackageInstaller.STATUS_PENDING_USER_ACTION
        ) {
            // The untyped getParcelableExtra is deprecated from API 33, but it still works on
            // every level.
            @Suppress("DEPRECATION")
            intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)?.let {
                // Starting an activity from a service context needs FLAG_ACTIVITY_NEW_TASK.
                startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
        }
        // With START_STICKY the system recreates the service after killing it, which brings the
        // server back.
        return START_STICKY
    }

    override fun onDestroy() {
        server?.stop()
        slideshowManager.destroy()
        super.onDestroy()
    }

    /**
     * The channel is created on every call, and creating a channel that already exists changes
     * nothing. IMPORTANCE_LOW keeps the notification silent.
     */
    private fun buildNotification(): Notification {
        val title = getString(R.string.app_name)
        (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(
            NotificationChannel(CHANNEL_ID, title, NotificationManager.IMPORTANCE_LOW)
        )
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle(title)
            .setContentText("Server running on port $PORT")
            .setSmallIcon(android.R.drawable.ic_menu_view)
            .setOngoing(true)
            .build()
    }

    private fun handle(session: NanoHTTPD.IHTTPSession): NanoHTTPD.Response {
        return try {
            // The key joins the method and the path with its trailing slash trimmed. For example,
            // GET /status/ becomes "GET /status". The query string is not part of session.uri.
            when ("${session.method} ${session.uri.trimEnd('/')}") {
                "GET /status" -> respond(ApiResponse(true, device = deviceInfo()))
                "POST /html" -> {
                    val html = json.decodeFromString<HtmlRequest>(body(session)).html
                    (onDisplayHtml ?: return notShown())(html)
                    displayed()
                }
                "POST /url" -> {
                    // jsonObject throws IllegalArgumentException when the body is not an object,
                    // as with [1]. A JSON null url gives null from contentOrNull and counts as
                    // missing. Both cases answer 400.
                    val url = json.parseToJsonElement(body(session)).jsonObject["url"]?.jsonPrimitive?.contentOrNull
                        ?: throw IllegalArgumentException("Missing field: url")
                    (onDisplayUrl ?: return notShown())(url)
                    displayed()
                }
                "POST /image" -> {
                    // Invalid base64 throws IllegalArgumentException and answers 400. Input that
                    // decodes to zero bytes is rejected by require.
                    val image = Base64.decode(json.decodeFromString<ImageRequest>(body(session)).image, Base64.DEFAULT)
                    require(image.isNotEmpty()) { "Empty image" }
                    (onDisplayImage ?: return notShown())(image)
                    displayed()
                }
                "POST /refresh" -> {
                    (onRefresh ?: return notShown())()
                    displayed()
                }
                "POST /screen/on" -> {
                    // The callback is optional here. Launching MainActivity with wake_screen works
                    // even when no activity has registered, so this route never answers 503.
                    onScreenOn?.invoke()
                    startActivity(
                        Intent(this, MainActivity::class.java)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            .putExtra("wake_screen", true)
                    )
                    respond(ApiResponse(true, "Screen on"))
                }
                "POST /screen/off" -> {
                    (onScreenOff ?: return notShown())()
                    displayed()
                }
                "POST /slideshow" -> slideshow(json.decodeFromString(body(session)))
                "GET /files" -> respond(SavedFilesResponse(true, filesDir.listFiles().orEmpty().filter { it.isFile }
                    .map { SavedFileInfo(it.name, it.absolutePath, it.length()) }))
                "POST /phonehome" -> {
                    // url may be null. Putting null into SharedPreferences removes the key, so
                    // phoneHome then sends nothing.
                    val url = json.decodeFromString<PhoneHomeConfigRequest>(body(session)).url
                    prefs().edit().putString(KEY_PHONE_HOME_URL, url).apply()
                    phoneHome("configured")
                    respond(ApiResponse(true, if (url == null) "Phone home cleared" else "Phone home set to $url"))
                }
                "POST /update" -> update(json.decodeFromString<UpdateRequest>(body(session)).url)
                "GET /history" -> respond(HistoryListResponse(true, historyManager.getRecent().map { it.info() },
                    historyManager.getCurrentIndex(), historyManager.isLiveMode()))
                "POST /history/next" -> navigate(historyManager.next(), "Already at the oldest entry")
                "POST /history/prev" -> navigate(historyManager.prev())
                "POST /history/live" -> {
                    historyManager.resetToLive()
                    navigate(null)
                }
                "POST /history/goto" -> navigate(
                    session.parameters["id"]?.firstOrNull()?.let { historyManager.goTo(it) }, "Unknown history id"
                )
                else -> fail("Not found: ${session.method} ${session.uri}", Status.NOT_FOUND)
            }
        } catch (e: IllegalArgumentException) {
            // Bad JSON, a missing field and bad base64 all land here
            fail(e.message ?: e.toString())
        } catch (e: Exception) {
            // Any other exception, such as an IOException while reading the body, is logged and
            // answers 500.
            Log.e(TAG, "Request failed", e)
            fail(e.toString(), Status.INTERNAL_ERROR)
        }
    }

    /**
     * Exactly content-length bytes are read. Without the header the body is an empty string, which
     * then fails to decode. If the stream ends early, readFully throws EOFException and the
     * request answers 500.
     */
    private fun body(session: NanoHTTPD.IHTTPSession): String {
        val bytes = ByteArray(session.headers["content-length"]?.toIntOrNull() ?: 0)
        DataInputStream(session.inputStream).readFully(bytes)
        return String(bytes, Charsets.UTF_8)
    }

    /**
     * reified lets encodeToString pick T's serializer at each call site.
     */
    private inline fun <reified T> respond(body: T, status: Status = Status.OK): NanoHTTPD.Response =
        NanoHTTPD.newFixedLengthResponse(status, "application/json", json.encodeToString(body))

    private fun fail(error: String, status: Status = Status.BAD_REQUEST) =
        respond(ApiResponse(false, error = error), status)

    private fun notShown() = fail("No display is active", Status.SERVICE_UNAVAILABLE)

    private fun displayed() = respond(ApiResponse(true, "Displayed"))

    /**
     * Every accepted action answers with the slideshow status as it stands after the step.
     * "status" only reports.
     */
    private fun slideshow(request: SlideshowRequest): NanoHTTPD.Response {
        when (request.action) {
            "start" -> {
                if (request.items.isNullOrEmpty()) {
                    return respond(SlideshowResponse(false, "No items"), Status.BAD_REQUEST)
                }
                slideshowManager.start(request.items, request.intervalMs)
            }
            "stop" -> slideshowManager.stop()
            "next" -> slideshowManager.next()
            "prev" -> slideshowManager.prev()
            "status" -> Unit
            else -> return respond(SlideshowResponse(false, "Unknown action: ${request.action}"), Status.BAD_REQUEST)
        }
        return respond(SlideshowResponse(true, request.action, slideshowManager.getStatus()))
    }

    /**
     * The summary leaves out the content and the thumbnail data and reports only whether a
     * thumbnail exists.
     */
    private fun HistoryEntry.info() = HistoryEntryInfo(id, timestamp, type, title, pinned, thumbnail != null)

    /** Shows what navigation reached (null: live content); a failure message makes null an error. */
    private fun navigate(entry: HistoryEntry?, failure: String? = null): NanoHTTPD.Response {
        // These are read after the HistoryManager call that moved the position, so the answer
        // shows the new place. For example, index 0 is reported as "Entry 1".
        val index = historyManager.getCurrentIndex()
        val live = historyManager.isLiveMode()
        if (entry == null && failure != null) {
            return respond(HistoryNavResponse(false, failure, index, live), Status.NOT_FOUND)
        }
        // null is passed on too, which tells the activity to show live content.
        onShowHistoryEntry?.invoke(entry)
        return respond(HistoryNavResponse(true, if (entry == null) "Live" else "Entry ${index + 1}", index, live,
            entry?.info()))
    }

    /**
     * The whole APK is downloaded into memory and a copy is written to update.apk. The bytes are
     * then written into a PackageInstaller session, and the result comes back to onStartCommand. A
     * failed download answers 400.
     */
    private fun update(url: String): NanoHTTPD.Response {
        val bytes = try {
            URL(url).readBytes()
        } catch (e: IOException) {
            return fail("Download failed: $e")
        }
        File(filesDir, UPDATE_FILE).writeBytes(bytes)
        val installer = packageManager.packageInstaller
        val sessionId = installer.createSession(
            PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
        )
        installer.openSession(sessionId).use { session ->
            session.openWrite(UPDATE_FILE, 0, bytes.size.toLong()).use { out ->
                out.write(bytes)
                // fsync flushes the written bytes to storage before the session is committed.
                session.fsync(out)
            }
            val status = Intent(this, DisplayService::class.java).setAction(ACTION_INSTALL_STATUS)
            session.commit(
                PendingIntent.getService(this, sessionId, status, PendingIntent.FLAG_MUTABLE).intentSender
            )
        }
        // This answers as soon as the commit is made, before the install has finished.
        return respond(ApiResponse(true, "Installing update (${bytes.size} bytes)"))
    }

    /**
     * These are the non-loopback IPv4 addresses from every interface. A null interface enumeration
     * gives an empty list.
     */
    private fun ipv4Addresses(): List<String> =
        NetworkInterface.getNetworkInterfaces()?.toList().orEmpty()
            .flatMap { it.inetAddresses.toList() }
            .filter { it is Inet4Address && !it.isLoopbackAddress }
            .mapNotNull { it.hostAddress }

    /** Tailscale hands out addresses in 100.64.0.0/10. */
    private fun isTailscale(ip: String): Boolean {
        val parts = ip.split(".")
        return parts[0] == "100" && parts[1].toInt() in 64..127
    }

    /**
     * phoneHome passes in its own list, so a single enumeration serves both ipAddress and the
     * Tailscale address. ipAddress is null when every address is a Tailscale one.
     */
    private fun deviceInfo(addresses: List<String> = ipv4Addresses()): DeviceInfo {
        val battery = getSystemService(BATTERY_SERVICE) as BatteryManager
        val metrics = resources.displayMetrics
        return DeviceInfo(
            deviceName = Settings.Global.getString(contentResolver, Settings.Global.DEVICE_NAME) ?: Build.MODEL,
            deviceModel = Build.MODEL,
            manufacturer = Build.MANUFACTURER,
            androidVersion = Build.VERSION.RELEASE,
            battery = battery.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY),
            isCharging = battery.isCharging,
            screenOn = (getSystemService(POWER_SERVICE) as PowerManager).isInteractive,
            displayWidth = metrics.widthPixels,
            displayHeight = metrics.heightPixels,
            ipAddress = addresses.firstOrNull { !isTailscale(it) },
            appVersion = packageManager.getPackageInfo(packageName, 0).versionName ?: "",
            fcmToken = prefs().getString(KEY_FCM_TOKEN, null),
        )
    }

    /** Posts a PhoneHomePayload to the configured URL, if any, off the calling thread. */
    private fun phoneHome(event: String) {
        val url = prefs().getString(KEY_PHONE_HOME_URL, null) ?: return
        // The post runs on a new thread because onCreate calls this on the main thread, where
        // network access throws.
        thread {
            try {
                val addresses = ipv4Addresses()
                val d = deviceInfo(addresses)
                val payload = PhoneHomePayload(
                    event, d.deviceName, d.deviceModel, d.manufacturer, d.androidVersion, d.appVersion,
                    d.battery, d.isCharging, d.ipAddress, addresses.firstOrNull { isTailscale(it) }, PORT,
                    System.currentTimeMillis(),
                )
                val connection = URL(url).openConnection() as HttpURLConnection
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                connection.outputStream.use { it.write(json.encodeToString(payload).toByteArray()) }
                // Reading responseCode sends the request and waits for the answer. A failure is
                // only logged, and the caller never sees it.
                Log.d(TAG, "Phone home ($event) answered ${connection.responseCode}")
                connection.disconnect()
            } catch (e: Exception) {
                Log.w(TAG, "Phone home to $url failed: $e")
            }
        }
    }
}
