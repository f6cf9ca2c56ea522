package bot.clawd.display

import kotlinx.serialization.Serializable

/**
 * History list response
 */
@Serializable
data class HistoryListResponse(
    val ok: Boolean,
    val entries: List<HistoryEntryInfo>,
    val currentIndex: Int,
    val isLiveMode: Boolean
)
