package bot.clawd.display

import android.util.Base64
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Manages slideshow playback of multiple display items.
 * Cycles through HTML, URL, or images at configurable intervals.
 */
class SlideshowManager(
  private val onDisplayHtml: (String) -> Unit,
  private val onDisplayUrl: (String) -> Unit,
  private val onDisplayImage: (ByteArray) -> Unit,
) {
  /**
   * Callbacks run on the main thread; SupervisorJob stops one failed child from cancelling the
   * scope.
   */
  private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())
  private var slideshowJob: Job? = null
  
  private var items: List<SlideshowItem> = emptyList()
  private var currentIndex: Int = 0
  private var intervalMs: Long = 300_000L  // Default: 5 minutes
  
  val isRunning: Boolean
    get() = slideshowJob?.isActive == true

  /**
   * Start a slideshow with the given items.
   * @param newItems List of display items to cycle through
   * @param newIntervalMs Interval between items in milliseconds (null keeps the current interval)
   */
  fun start(newItems: List<SlideshowItem>, newIntervalMs: Long? = null) {
    // An empty list is ignored, so any running slideshow keeps going.
    if (newItems.isEmpty()) return
    
    // Cancel the old loop first so it cannot advance the new list.
    stop()
    items = newItems
    currentIndex = 0
    newIntervalMs?.let { intervalMs = it }
    
    // Show first item immediately
    showCurrentItem()
    
    // Start the slideshow loop if more than one item
    if (items.size > 1) {
      slideshowJob = scope.launch {
        while (isActive) {
          // Each item stays up for a full interval before advancing.
          delay(intervalMs)
          next()
        }
      }
    }
  }
  
  /**
   * Stop the current slideshow.
   */
  fun stop() {
    slideshowJob?.cancel()
    slideshowJob = null
  }
  
  /**
   * Advance to the next item.
   */
  fun next() {
    if (items.isEmpty()) return
    // Wraps forward, e.g. index 2 of 3 items goes to 0.
    currentIndex = (currentIndex + 1) % items.size
    showCurrentItem()
  }
  
  /**
   * Go back to the previous item.
   */
  fun prev() {
    if (items.isEmpty()) return
    // Wraps backward, e.g. index 0 of 3 items goes to 2.
    currentIndex = if (currentIndex <= 0) items.size - 1 else currentIndex - 1
    showCurrentItem()
  }
  
  /**
   * Get current slideshow status.
   */
  fun getStatus(): SlideshowStatus {
    return SlideshowStatus(
      isRunning,
      currentIndex,
      items.size,
      intervalMs,
    )
  }
  
  /**
   * Display the current item based on its type.
   */
  private fun showCurrentItem() {
    if (items.isEmpty()) return
    val item = items[currentIndex]
    
    // Unknown types show nothing but still take a slot in the rotation.
    when (item.type) {
      "html" -> onDisplayHtml(item.content)
      "url" -> onDisplayUrl(item.content)
      "image" -> {
        try {
          // Bad Base64 is logged and the previous display stays.
          val bytes = Base64.decode(item.content, Base64.DEFAULT)
          onDisplayImage(bytes)
        } catch (e: Exception) {
          // Log error but don't crash
          Log.e("SlideshowManager", "Failed to decode image: ${e.message}")
        }
      }
    }
  }
  
  /**
   * Clean up resources.
   */
  fun destroy() {
    stop()
    // After this, start still shows the first item but no loop runs.
    scope.cancel()
  }
}
