/*
 * Serializable request carrying one url string; with no default value, decoding fails when it is
 * absent.
 */
package bot.clawd.display

import kotlinx.serialization.Serializable

@Serializable
data class UpdateRequest(
    val url: String,
)
