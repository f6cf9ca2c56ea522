/*
 * Carries a slideshow command decoded by kotlinx.serialization: an action, with optional items and
 * interval.
 */
package bot.clawd.display

import kotlinx.serialization.Serializable

/**
 * Absent items or intervalMs decode to null through their defaults.
 */
@Serializable
data class SlideshowRequest(
  val action: String,
  val items: List<SlideshowItem>? = null,
  val intervalMs: Long? = null,
)
