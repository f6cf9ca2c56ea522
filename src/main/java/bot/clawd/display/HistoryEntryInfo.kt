/*
 * Serializable record with HistoryEntry's fields minus content, holding only a flag for whether a
 * thumbnail exists.
 */
package bot.clawd.display

import kotlinx.serialization.Serializable

@Serializable
data class HistoryEntryInfo(
    val id: String,
    val timestamp: Long,
    val type: String,
    val title: String?,
    val pinned: Boolean,
    val hasThumbnail: Boolean,
)
