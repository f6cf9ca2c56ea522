/*
 * Serializable payload carrying a single image string for kotlinx.serialization encoding and
 * decoding.
 */
package bot.clawd.display

import kotlinx.serialization.Serializable

@Serializable
data class ImageRequest(val image: String)
