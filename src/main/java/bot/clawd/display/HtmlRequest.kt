/*
 * Serializable payload carrying a single HTML string for kotlinx.serialization encoding and
 * decoding.
 */
package bot.clawd.display

import kotlinx.serialization.Serializable

@Serializable
data class HtmlRequest(val html: String)
