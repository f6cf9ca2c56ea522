/*
 * Receives Firebase Cloud Messaging pushes and hands their content to the display callbacks held
 * on DisplayService, choosing the callback from the "type" key of the data payload. Refreshed
 * tokens are saved through DisplayService. Image URLs are downloaded on an IO coroutine, and the
 * job handle kept in the companion lets each new image_url message cancel the fetch still running
 * from the previous one.
 */
package bot.clawd.display

import android.util.Base64
import android.util.Log
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

class ClawdMessagingService : FirebaseMessagingService() {
    companion object {
        private const val TAG = "ClawdFCM"

        // Cancellation handle for in-flight image fetches
        // If a newer image_url message arrives, we cancel the previous fetch
        @Volatile
        private var currentImageFetchJob: Job? = null
    }

    /**
     * SupervisorJob keeps one failed fetch from cancelling the scope for later fetches;
     * Dispatchers.IO suits the blocking URL read.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        // Only the first 20 characters of the token reach the log.
        DisplayService.saveFcmToken(this, token)
        Log.d(TAG, "FCM token refreshed: ${token.take(20)}...")
    }

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)

        Log.d(TAG, "FCM message received from: ${message.from}")

        val data = message.data
        // Payloads without data keys, such as notification-only messages, are dropped here.
        if (data.isEmpty()) {
            Log.w(TAG, "Empty data payload")
            return
        }

        // A missing type falls back to "html", so a payload carrying only an "html" key still
        // displays.
        val type = data["type"] ?: "html"
        Log.d(TAG, "Processing FCM message type: $type")

        when (type) {
            "html" -> {
                val html = data["html"]
                if (html != null) {
                    // If no listener is set, the safe call skips it but the line below still logs.
                    DisplayService.onDisplayHtml?.invoke(html)
                    Log.d(TAG, "Displayed HTML content (${html.length} chars)")
                }
            }

            "url" -> {
                val url = data["url"]
                if (url != null) {
                    DisplayService.onDisplayUrl?.invoke(url)
                    Log.d(TAG, "Displayed URL: $url")
                }
            }

            "image_base64" -> {
                val imageData = data["image"]
                if (imageData != null) {
                    try {
                        // Malformed Base64 throws, and the catch below logs it instead of crashing
                        // the service.
                        val imageBytes = Base64.decode(imageData, Base64.DEFAULT)
                        DisplayService.onDisplayImage?.invoke(imageBytes)
                        Log.d(TAG, "Displayed base64 image (${imageBytes.size} bytes)")
                    } catch (e: Exception) {
                        Log.e(TAG, "Failed to decode base64 image: ${e.message}")
                    }
                }
            }

            "image_url" -> {
                val url = data["url"]
                if (url != null) {
                    // Cancel any previous in-flight image fetch
                    currentImageFetchJob?.cancel()

                    // Display image from URL (with cancellation support)
                    currentImageFetchJob = scope.launch {
                        try {
                            val imageBytes = URL(url).readBytes()
                            // The read doesn't stop when cancelled: drop bytes a newer request replaced
                            ensureActive()
                            DisplayService.onDisplayImage?.invoke(imageBytes)
                            Log.d(TAG, "Displayed image from URL (${imageBytes.size} bytes)")
                        } catch (e: kotlinx.coroutines.CancellationException) {
                            Log.d(TAG, "Image fetch cancelled (newer request arrived)")
                        } catch (e: Exception) {
                            Log.e(TAG, "Failed to fetch image: ${e.message}")
                        }
                    }
                }
            }

            "refresh" -> {
                // Refresh needs no payload keys beyond the type.
                DisplayService.onRefresh?.invoke()
                Log.d(TAG, "Triggered display refresh")
            }

            else -> {
                Log.w(TAG, "Unknown message type: $type")
            }
        }
    }
}
