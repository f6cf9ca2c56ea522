/*
 * Serializable record of one entry with its full content; title and thumbnail may be null, and
 * pinned defaults to false.
 */
package bot.clawd.display

import kotlinx.serialization.Serializable

@Serializable
data class HistoryEntry(
    val id: String,
    val timestamp: Long,
    val type: String,
    val content: String,
    val title: String? = null,
    val thumbnail: String? = null,
    val pinned: Boolean = false,
)
