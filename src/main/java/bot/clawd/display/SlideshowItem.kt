package bot.clawd.display

import kotlinx.serialization.Serializable

/** Represents one item in a slideshow sequence. */
@Serializable
data class SlideshowItem(
    val type: String,
    val content: String,
)
