/*
 * Serializable slideshow snapshot: running flag, current index, item total and interval in
 * milliseconds, all required.
 */
package bot.clawd.display

import kotlinx.serialization.Serializable

@Serializable
data class SlideshowStatus(
    val running: Boolean,
    val currentIndex: Int,
    val totalItems: Int,
    val intervalMs: Long,
)
