/*
 * Serializable reply with a required success flag; message and status default to null, so either
 * may be omitted.
 */
package bot.clawd.display

import kotlinx.serialization.Serializable

@Serializable
data class SlideshowResponse(
    val ok: Boolean,
    val message: String? = null,
    val status: SlideshowStatus? = null,
)
